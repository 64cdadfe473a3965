package com.braledex.nexus.client;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * A {@code NexusQueueManager} instance, manages a {@code NexusQueue}.
 * 
 * <p>The {@code NexusQueueManager} instance creates, deletes and other such 
 * operations of {@code NexusQueue} instances on the server:<br><blockquote>
 * <pre>
 *     public NexusQueueManager();</pre></blockquote><br></p>
 * 
 * <p>For example:<br><blockquote><pre>
 * 
 * {@code
 * NexusQueueManager qmi = new NexusQueueManager();
 *     
 * qmi.create("MyQueue");
 * byte[] data = qmi.get("MyQueue", (60*1000));
 * }</pre></blockquote>   
 * 
 * @see com.braledex.nexus.client.NexusQueue NexusQueue
 */
public class NexusQueueManager implements NexusQueueManagerImpl {
	
    /**
     * Hashtable locks each call on its own. create and delete also lock the manager, so their
     * check-then-change is atomic with respect to each other.
     */
    private volatile Hashtable<String, NexusQueueImpl> mqi;	

	/** 
	 * Constructs a {@code NexusQueueManager}.
	 */
	public NexusQueueManager() {
		mqi = new Hashtable<String, NexusQueueImpl>();
	}
	
    /**
     * Using returned interface, enqueues and/or dequeues data.
     * 
     * @param name of queue to enqueue and/or dequeue
     * @return an instance of a queue implemented in {@link 
     *             com.braledex.nexus.client.NexusQueue NexusQueue}.
     *              
     */
	@Override
	public final NexusQueueImpl acquire(String name) {
		// Returns null when no queue has that name.
		return mqi.get(name);
	}

    /**
     * Enqueues data.
     * @param name queue to enqueue
     * @param data to be enqueued
     * @throws Exception failed enqueue request
     */
	@Override
	public final void put(String name, byte[] data) throws Exception {
		// For an unknown name, mqi.get returns null and this throws NullPointerException. The same
		// holds for get, size and reset.
		mqi.get(name).put(data);
	}

    /**
     * Dequeues data.
     * @param name queue to dequeue
     * @param wait time to wait for data in milliseconds
     * @return data from queue
     * @throws Exception failed dequeue request
     */
	@Override
	public final byte[] get(String name, int wait) throws Exception {
		return mqi.get(name).get(wait);
	}	
	
    /**
     * Returns size of queue.
     * @param name queue to get size
     * @return size of queue
     * @throws Exception failed request
     */	
	@Override
	public final int size(String name) throws Exception {
		return mqi.get(name).size();
	}
	
    /**
     * Clears the queue.
     * @param name queue to reset
     */
	@Override
	public final void reset(String name) {
		mqi.get(name).reset();
	}
	
    /**
     * Lists queues in queue manager.
     * @return map of queues in queue manager
     * @throws Exception failed request
     */
	@Override
	public final Map<String, Integer> list() throws Exception {
		// Sizes are read one queue at a time, so the map is not a single consistent snapshot.
		Map<String, Integer> mlist = new Hashtable<String, Integer>();
		Enumeration<String> ekeys = mqi.keys();
		while(ekeys.hasMoreElements()) {
			String nam = ekeys.nextElement();
			mlist.put(nam, size(nam));
		}
		return mlist;
	}	
	
    /**
     * Creates a queue.
     * @param name of queue to create
     * @return true if queue is created, false if queue exists
     * @throws Exception failed enqueue request
     */
	public final synchronized boolean create(String name) throws Exception {
		// An existing queue is kept with its data, and false is returned.
		if (!mqi.containsKey(name)) {
			NexusQueue mq = new NexusQueue(name);
			mqi.put(name, mq);
			return true;
		} else {
			return false;
		}
	}
	
    /**
     * Deletes a queue
     * @param name queue to delete
     * @return true if queue is deleted, false if queue doesn't exists
     * @throws Exception failed enqueue request
     */
	public final synchronized boolean delete(String name) throws Exception {
		if (mqi.containsKey(name)) {
			// Only the manager's entry is removed. A holder of a reference obtained from acquire
			// still has that reference.
			mqi.remove(name);
			return true;
		} else {
			return false;
		}
	}

    /**
     * Queue tester. Enqueues 20000 data and dequeues 20000 data, prints time 
     * taken for enqueue and dequeue both using manager and direct
     * @param args unused
     */
	public static void main(String[] args) {
		try {
			// The payload is 4096 bytes filled with 0x20.
			byte[] data = new byte[4096];
			Arrays.fill(data, (byte) 0x20);
			NexusQueueManager mqm = new NexusQueueManager();
			mqm.create("QTEST");
			long start = System.currentTimeMillis();
			for (int i=0;i<20000;i++) {
				mqm.put("QTEST", data);
			}
			System.out.println("Time taken to enqueue (manager): "+(System.currentTimeMillis()-start));
			start = System.currentTimeMillis();
			for (int i=0;i<20000;i++) {
				// Each get waits up to 60 seconds for data.
				data = mqm.get("QTEST", (60*1000));
			}
			System.out.println("Time taken to dequeue (manager): "+(System.currentTimeMillis()-start));
			mqm.reset("QTEST");
			// The direct run calls the queue without the per-call name lookup of the manager
			// methods.
			NexusQueueImpl qi = mqm.acquire("QTEST");
			start = System.currentTimeMillis();
			for (int i=0;i<20000;i++) {
				qi.put(data);
			}
			System.out.println("Time taken to enqueue (direct): "+(System.currentTimeMillis()-start));
			start = System.currentTimeMillis();
			for (int i=0;i<20000;i++) {
				data = qi.get((60*1000));
			}
			System.out.println("Time taken to dequeue (direct): "+(System.currentTimeMillis()-start));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
