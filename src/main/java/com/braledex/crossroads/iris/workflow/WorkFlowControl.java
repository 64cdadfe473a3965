/*
 * A record of one node's outcome: node number, completion code, elapsed time, response, has-more
 * flag, record count, search method and error, set only in the constructor.
 */
package com.braledex.crossroads.iris.workflow;

public class WorkFlowControl {
	
	private int node;
	
	private String hscomp;
	private long hselps;
	private String response;
	private String hasmore;
	private String recordcount;
	private String searchmethod;
	
	private String error;
	
	/**
	 * WorkFlowState.addControl fills node from its node count at call time, so the number reflects
	 * how many increaseNodeCount calls came before.
	 */
	public WorkFlowControl(int node, String hscomp, long hselps, String response, String hasmore, String recordcount, String searchmethod, String error) {
		this.node = node;
		this.hscomp = hscomp;
		this.hselps = hselps;
		this.response = response;
		this.hasmore = hasmore;
		this.recordcount = recordcount;
		this.searchmethod = searchmethod;
		
		this.error = error;
	}

	public final int getNode() {
		return node;
	}

	public final String getCompletionCode() {
		return hscomp;
	}

	/**
	 * Elapsed time is kept as a long; the other outcomes, including has-more and record count, are
	 * kept as strings.
	 */
	public final long getElapsed() {
		return hselps;
	}
	
	public final String getResponse() {
		return response;
	}

	public final String getHasMore() {
		return hasmore;
	}

	public final String getRecordCount() {
		return recordcount;
	}
	
	public final String getSearchMethod() {
		return searchmethod;
	}

	public final String getError() {
		return error;
	}
	
}
