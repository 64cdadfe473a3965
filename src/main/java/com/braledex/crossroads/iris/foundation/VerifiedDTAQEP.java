package com.braledex.crossroads.iris.foundation;

/**
 * The VerifiedDTAQEP Object holds the number of verified queues together with a queue entry
 * 
 */
public class VerifiedDTAQEP {

	/**
	 * Both values are fixed at construction. verified is not range-checked, so a negative count
	 * passes through unchanged.
	 */
	private int verified = 0;
	private String queue = null;

	/**
	 * Builds the VerifiedDTAQEP Object instance
	 * 
	 * @param verified the number of verified uaqueues
	 * @param queue the String of the queue entry
	 * 
	 */
	public VerifiedDTAQEP(final int verified, final String queue) {
		this.verified = verified;
		this.queue = queue;
	}

	/**
	 * Returns the verified value (number of verified queues)
	 * 
	 * @return number of verified queues
	 */
	public final int getVerified() {
		return verified;
	}

	/**
	 * Returns the queue for this object
	 * 
	 * @return the queue as a string
	 */
	public final String getQueue() {
		return queue;
	}

}
