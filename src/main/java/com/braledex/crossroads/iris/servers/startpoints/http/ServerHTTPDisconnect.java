/*
 * Consumes client references from the disconnect queue and removes each one from the socket
 * registry, which makes this thread the place where registry entries are dropped. Each dequeue
 * waits a bounded time, so the isEnd flag is rechecked even when no references arrive. An
 * exception is logged with the reference being handled, and the loop continues.
 */
package com.braledex.crossroads.iris.servers.startpoints.http;

import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

public class ServerHTTPDisconnect extends ThreadChild {

	private StringQueueImpl q_disconnect = null;

	private SocketRegistryHTTPImpl si = null;

	public ServerHTTPDisconnect(ThreadParentImpl ti, String name, String pi, StringQueueImpl q_disconnect,
			SocketRegistryHTTPImpl si) {
		super(ti, name, pi);

		this.q_disconnect = q_disconnect;
		this.si = si;
	}

	// ---------------------------------------------------------------------------------------

	@Override
	public void run() {
		try {
			setPriority(Thread.MAX_PRIORITY - 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName()
				+ ".");

		while (!isEnd) {
			String ref = null;

			try {
				ref = q_disconnect.dequeue(120000);

				// A null reference means nothing arrived within the wait and is skipped.
				if (ref != null) {
					si.removeSocket(ref);
				}
			} catch (Exception ex) {
				// ref is still null here when dequeue itself threw.
				ErrorLogger.log(ex.getMessage(), ex, ref);
			}
		}

		shutdownParent();
	}

}
