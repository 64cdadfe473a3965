package com.braledex.nexus.client;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A {@code NexusQueue} instance, stores data (see {@link 
 * com.braledex.nexus.client.NexusQueueImpl NexusQueueImpl} for interface 
 * definition).
 * 
 * <p>For entry-key queue in a server's queue manager:<br><blockquote><pre>
 *     
 * {@code
 * NexusQueue nq = new NexusQueue("MyQueue");}
 *     
 * </pre></blockquote>
 * 
 * @see com.braledex.nexus.client.NexusQueueManager NexusQueueManager
 */
public final class NexusQueue implements NexusQueueImpl {

    private LinkedBlockingQueue<byte[]> que;
    
    private String name;
    
    /**
     * Constructs a {@code NexusQueue}.
     * @param name of queue
     */
    protected NexusQueue(String name) {
        this.name = name;
        que = new LinkedBlockingQueue<byte[]>(20000);
    }
    
    /**
     * Returns queue name.
     * @return name of queue
     */
    @Override
    public final String getName() {
    	return name;
    }    
    
    /**
     * Enqueues data.
     * @param dat data to be enqueued
     */
    @Override
    public final void put(byte[] dat) {
    	que.add(dat);
    }
    
    /**
     * Dequeues data.
     * @param wait time to wait for data in milliseconds
     * @return data from queue
     */
    @Override
    public final byte[] get(int wait) {
    	byte[] data = null;
    	try {
    		data = que.poll(wait, TimeUnit.MILLISECONDS);
    	} catch (InterruptedException e) {
 	    }
    	return data;
    }
    
    /**
     * Returns size of queue.
     * @return size of queue
     */
    @Override
    public final int size() {
    	return que.size();
    }    
    
    /**
     * Clears the queue.
     */
    @Override
    public final void reset() {
    	que.clear();
    }
    
    /**
     * Interrupts queue.
     */
    @Override
    public final void interrupt() {
    	try {
    		que.notifyAll();
    	} catch (IllegalMonitorStateException e) {
    	}
    }
    
}
