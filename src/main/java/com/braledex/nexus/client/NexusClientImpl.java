package com.braledex.nexus.client;

/**
 * The implementation interface {@code NexusClientImpl} provides the 
 * required contract for client definition through {@code NexusClient}.
 */
public interface NexusClientImpl {
	
	/**
	 * Interrupts client.
	 */
	public void interrupt();

}
