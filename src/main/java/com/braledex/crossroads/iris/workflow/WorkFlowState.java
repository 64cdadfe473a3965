/*
 * Holds the mutable state of one workflow run, such as the incoming HTTP message, the web workflow
 * definition, the preferred response type and the named context maps. It also tracks the current
 * path ID and sequence, node count, end flag, summed host elapsed time, completion code, per-node
 * control records and captured host references. The constructor stores the initial values under
 * Input.Init. getLastInputContext looks up Input.<lastIndex> and getLastOutputContext looks up
 * Output.Final, so callers must set lastIndex and store those keys for the lookups to find
 * anything.
 */
package com.braledex.crossroads.iris.workflow;

import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkFlowState {
	private HTTPMessage ohttp;						//HTTP Message Headers
	private WebWorkflowObject wo;					//Web workflow definition
	/**
	 * Maps are stored by reference; setting the same name again replaces the earlier map.
	 */
	private HashMap<String, HashMap<String, String>> hcontext;		//Context values as passed through paths
	
	private String prefer;							//Preferred response type
	private ArrayList<String> ahostref;						//Captured host references
	
	private long startTime;
	private String lastId;							//PathID
	private int lastIndex;							//Path Sequence
	private int numberOfNodes;
	private boolean isEnd;
	private long hostElapsed;
	private String completionCode;
	
	private ArrayList<WorkFlowControl> acontrol;
	
	public WorkFlowState(HTTPMessage ohttp, WebWorkflowObject wo, HashMap<String, String> hvals, String prefer) {
		this.ohttp = ohttp;
		this.wo = wo;
		this.prefer = prefer;
		// startTime is the construction time in epoch milliseconds.
		startTime = System.currentTimeMillis();
		lastId = "";
		lastIndex = 0;
		numberOfNodes = 0;
		isEnd = false;
		
		hcontext = new HashMap<String, HashMap<String, String>>();
		setContext("Input.Init", hvals);
		
		acontrol = new ArrayList<WorkFlowControl>();
		
		ahostref = new ArrayList<String>();
	}
	
	public final String getPreferredResponse() {
		return prefer;
	}
	
	public final WebWorkflowObject getWebWorkflowObject() {
		return wo;
	}
	
	public final HTTPMessage getHTTPMessage() {
		return ohttp;
	}
	
	public final void setLastId(String lastId) {
		this.lastId = lastId;
	}
	
	public final String getLastId() {
		return lastId;
	}
	
	public final void setLastIndex(int lastIndex) {
		this.lastIndex = lastIndex;
	}
	
	public final int getLastIndex() {
		return lastIndex;
	}
	
	public final void setContext(String context, HashMap<String, String> hvals) {
		hcontext.put(context, hvals);
	}
	
	public final HashMap<String, String> getContext(String context) {
		return hcontext.get(context);
	}
	
	public final HashMap<String, String> getInitialInputContext() {
		return getContext("Input.Init");
	}
	
	public final HashMap<String, String> getLastInputContext() {
		// With lastIndex 3 the key is Input.3; a name never stored gives null.
		return getContext("Input." + Integer.toString(lastIndex));
	}
	
	public final HashMap<String, String> getLastOutputContext() {
		return getContext("Output.Final");
	}
	
	public final void setIsEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}
	
	public final boolean isEnd() {
		return isEnd;
	}
	
	public final long getStartTime() {
		return startTime;
	}
	
	public final void setCompletionCode(String completionCode) {
		//A "C" code never overrides an existing "A" code
		if (completionCode == null || !completionCode.equals("C") ||
				this.completionCode == null || !this.completionCode.equals("A")) {
			// Trace: stored A then incoming C keeps A; stored C then incoming A sets A; a null
			// input always replaces the stored code.
			this.completionCode = completionCode;
		}
	}
	
	public final String getCompletionCode() {
		return completionCode;
	}
	
	public final void addHostElapsedTime(long hostElapsed) {
		// hostElapsed starts at the long default of 0 and sums every call.
		this.hostElapsed += hostElapsed;
	}
	
	public final long getHostElapsedTime() {
		return hostElapsed;
	}
	
	public final void increaseNodeCount() {
		this.numberOfNodes++;
	}
	
	public final int getNodeCount() {
		return numberOfNodes;
	}
	
	public final void addControl(String hscomp, long hselps, String response, String hasmore, String recordcount, String searchmethod, String error) {
		// The record takes the node count at call time: after two increaseNodeCount calls it gets
		// node 2.
		acontrol.add(new WorkFlowControl(getNodeCount(), hscomp, hselps, response, hasmore, recordcount, searchmethod, error));
	}
	
	public final ArrayList<WorkFlowControl> getControl() {
		return acontrol;
	}
	
	public final void putHostReference(String hostref) {
		// Null references are skipped; duplicates are kept in arrival order.
		if (hostref != null) {
			ahostref.add(hostref);
		}
	}
	
	public final ArrayList<String> getHostReference() {
		return ahostref;
	}
	
}
