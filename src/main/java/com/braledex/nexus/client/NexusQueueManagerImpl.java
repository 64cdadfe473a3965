package com.braledex.nexus.client;

import java.util.Map;

/**
 * The implementation interface {@code NexusQueueManagerImpl} provides 
 * the required contract for interaction of the queue manager implemented 
 * through {@code NexusQueueManager}.
 */
public interface NexusQueueManagerImpl {
	
    /**
     * Enqueues data.
     * @param name queue to enqueue
     * @param data to be enqueued
     * @throws Exception failed enqueue request
     */	
	public void put(String name, byte[] data) throws Exception;

    /**
     * Dequeues data.
     * @param name queue to dequeue
     * @param wait time to wait for data in milliseconds
     * @return data from queue
     * @throws Exception failed dequeue request
     */
	public byte[] get(String name, int wait) throws Exception;
	
    /**
     * Returns size of queue.
     * @param name queue to get size
     * @return size of queue
     * @throws Exception failed request
     */		
	public int size(String name) throws Exception;
	
    /**
     * Lists queues in queue manager.
     * @return map of queues in queue manager
     * @throws Exception failed request
     */
	public Map<String, Integer> list() throws Exception;
	
    /**
     * Using returned interface, enqueues and/or dequeues data.
     * 
     * @param name of queue to enqueue and/or dequeue
     * @return an instance of a queue implemented in {@link 
     *             com.braledex.nexus.client.NexusQueue NexusQueue}.
     *              
     */	
	public NexusQueueImpl acquire(String name);
	
    /**
     * Clears the queue.
     * @param name queue to reset
     */	
	public void reset(String name);

}
