/*
 * Pairs a context name with a path string, both set only in the constructor and exposed through
 * getters.
 */
package com.braledex.crossroads.iris.workflow;

public class WorkFlowContext {
	
	private String context;
	private String path;
	
	public WorkFlowContext(String context, String path) {
		this.context = context;
		this.path = path;
	}

	public final String getContext() {
		return context;
	}

	public final String getPath() {
		return path;
	}

}
