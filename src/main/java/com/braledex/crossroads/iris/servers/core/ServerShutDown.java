/*
 * Thread whose run calls shutdown on the given session and ignores any exception it throws.
 */
package com.braledex.crossroads.iris.servers.core;

import com.braledex.crossroads.iris.threads.ThreadIrisSessionImpl;

public class ServerShutDown extends Thread {

	private ThreadIrisSessionImpl ts;
	
	public ServerShutDown(ThreadIrisSessionImpl ts) {
		this.ts = ts;
	}
	
	@Override
	public void run() {
		try {
			this.ts.shutdown();
		} catch (Exception e) {
		}
	}

}
