/*
 * A REST step holding a URI, a source and a wait value. It also holds the path IDs for success,
 * reject and timeout, and flags for whether a timeout or a reject counts as accepted. It is typed
 * FLOW_OBJECT_TYPE_REST.
 */
package com.braledex.crossroads.iris.workflow;

public class FlowRestObject extends FlowAbstractObject {
	
	private String uri;
	private String source;
	private int wait;
	private String success;
	private String reject;
	private String timeout;
	private boolean acceptTimeout;
	private boolean acceptReject;

	/**
	 * success, reject and timeout are adjacent Strings, so only argument order keeps them apart.
	 */
	public FlowRestObject(String id, int sequence, String uri, String source, int wait, String success, String reject, String timeout, boolean acceptTimeout, boolean acceptReject) {
		super(FLOW_OBJECT_TYPE_REST, id, sequence);
		
		this.uri = uri;
		this.source = source;
		this.wait = wait;
		this.success = success;
		this.reject = reject;
		this.timeout = timeout;
		this.acceptTimeout = acceptTimeout;
		this.acceptReject = acceptReject;
	}

	public final String getURI() {
		return uri;
	}
	
	public final String getSource() {
		return source;
	}
	
	/**
	 * getTimeout returns the int wait field, while getTimeoutPath returns the timeout String; the
	 * two are distinct.
	 */
	public final int getTimeout() {
		return wait;
	}
	
	public final String getSuccessPath() {
		return success;
	}
	
	public final String getRejectPath() {
		return reject;
	}
	
	public final String getTimeoutPath() {
		return timeout;
	}
	
	public final boolean isAcceptedOnTimeout() {
		return acceptTimeout;
	}
	
	public final boolean isAcceptedOnReject() {
		return acceptReject;
	}


}
