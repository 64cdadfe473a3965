/*
 * Holds one process-wide map from a reference string to its WorkFlowState, reached through a
 * lazily created singleton, where states are stored, read and removed by reference.
 */
package com.braledex.crossroads.iris.servers.core.webservices.workflow;

import com.braledex.crossroads.iris.workflow.WorkFlowState;

import java.util.concurrent.ConcurrentHashMap;

public class ServerWSWorkflowState {

	/**
	 * Reads go directly to the concurrent map without locking, while writes and removals are
	 * synchronized on the instance.
	 */
	private volatile ConcurrentHashMap<String, WorkFlowState> hmap = new ConcurrentHashMap<String, WorkFlowState>();
	private static ServerWSWorkflowState INSTANCE = null;

	private ServerWSWorkflowState() {
		super();
	}
	public final synchronized void setWorkflowState(String ref, final WorkFlowState wfs) {
		hmap.put(ref, wfs);
	}
	public final WorkFlowState getWorkflowState(String ref) {
		return hmap.get(ref);
	}
	public final synchronized void removeWorkflowState(String ref) {
		hmap.remove(ref);
	}
	public final static ServerWSWorkflowState getInstance() {
		// Creates the instance on first call and returns the same object afterwards.
		if (INSTANCE == null) {
			INSTANCE = new ServerWSWorkflowState();
		}
		return INSTANCE;
	}

}
