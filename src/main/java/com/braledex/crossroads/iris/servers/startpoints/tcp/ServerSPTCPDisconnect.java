package com.braledex.crossroads.iris.servers.startpoints.tcp;

import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCPImpl;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

/**
 * The <code>ServerSPTCPDisconnect</code> class is the disconnector for client
 * socket connections.
 */
public class ServerSPTCPDisconnect extends ThreadChild {

	private StringQueueImpl q_disconnect;
	private SocketRegistryTCPImpl si;

	/**
	 * Constructor for <code>ServerSPTCPDisconnect</code>.
	 * 
	 * @param ti
	 *            which is the parent's thread implementation.
	 * @param name
	 *            which is the child's thread name.
	 * @param pi
	 *            which is the parent's name.
	 * @param q_disconnect
	 *            a <code>StringQueueImpl</code> that will be enqueued with the
	 *            client reference to disconnect.
	 * @param si
	 *            is the SocketRegistryTCPImpl where the client socket
	 *            connections are stored.
	 */
	public ServerSPTCPDisconnect(ThreadParentImpl ti, String name, String pi, StringQueueImpl q_disconnect,
			SocketRegistryTCPImpl si) {
		super(ti, name, pi);
		this.q_disconnect = q_disconnect;
		this.si = si;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		try {
			// A failure to raise the priority is only logged; the disconnector keeps running at
			// its current priority.
			setPriority(Thread.MAX_PRIORITY - 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName()
				+ ".");
		while (!isEnd) {
			// Declared outside the try so the reference being handled can be logged with any
			// exception, after which the loop moves on to the next request.
			String ref = null;
			// The dequeue is bounded by 120000 per call, so isEnd is rechecked even when no
			// requests arrive; a null result is skipped.
			try {
				// dequeue q_disconnect
				ref = q_disconnect.dequeue(120000);
				if (ref != null) {
					// remove for disconnect
					si.removeSocket(ref);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, ref);
			}
		}
		// Runs once isEnd ends the loop, taking the parent down with it.
		shutdownParent();
	}
}
