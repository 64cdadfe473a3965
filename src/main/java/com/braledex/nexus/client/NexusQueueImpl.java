package com.braledex.nexus.client;

/**
 * The implementation interface {@code NexusQueueImpl} provides the 
 * required contract for interaction of the queue implemented through {@code 
 * NexusQueue}.
 */
public interface NexusQueueImpl {

	/**
	 * Returns queue name.
	 * @return name of queue
	 */
	public String getName();	
	
	
    /**
     * Enqueues data.
     * @param dat data to be enqueued
     */
	public void put(byte[] dat);
	
    /**
     * Dequeues data.
     * @param wait time to wait for data in milliseconds
     * @return data from queue
     */
	public byte[] get(int wait);
	
    /**
     * Returns size of queue.
     * @return size of queue
     */	
	public int size();
	
    /**
     * Clears the queue.
     */
	public void reset();
	
    /**
     * Interrupts queue.
     */
	public void interrupt();
}
