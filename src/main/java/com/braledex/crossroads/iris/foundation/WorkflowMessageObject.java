package com.braledex.crossroads.iris.foundation;

/**
 * The WorkFlow Message Object is used to distribute either request or response message
 * 
 */
public class WorkflowMessageObject {
	private ParseableObject reqs = null;
	private ResponseObject resp = null;
	/**
	 * Each constructor sets exactly one flag and leaves the other payload null. Check isRequest or
	 * isResponse before choosing a getter. A null argument still sets its constructor's flag.
	 */
	private boolean isRequest = false;
	private boolean isResponse = false;

	/**
	 * Constructor that builds a workflow message object for a request
	 * 
	 * @param reqs ParseableObject containing the data for this message object
	 */
	public WorkflowMessageObject(final ParseableObject reqs) {
		// A bare null argument, as in new WorkflowMessageObject(null), does not compile because
		// both constructors match. A cast picks which one is meant.
		this.reqs = reqs;
		isRequest = true;
		isResponse = false;
	}

	/**
	 * Constructor that builds a workflow message object for a response
	 * 
	 * @param resp ResponseObject containing the data for this message object
	 */
	public WorkflowMessageObject(final ResponseObject resp) {
		this.resp = resp;
		isRequest = false;
		isResponse = true;
	}

	/**
	 * Returns a the Parseable Object
	 * 
	 * @return ParseableObject that holds this requests information
	 */
	public final ParseableObject getRequestObject() {
		return reqs;
	}

	/**
	 * Returns a the ResponseObject
	 * 
	 * @return ResponseObject that holds this responses information
	 */
	public final ResponseObject getResponseObject() {
		return resp;
	}

	/**
	 * Returns a boolean whether this object contains a request
	 * 
	 * @return returns a boolean if this object actually contains a request
	 */
	public final boolean isRequest() {
		return isRequest;
	}

	/**
	 * Returns a boolean whether this object contains a response
	 * 
	 * @return returns a boolean if this object actually contains a response
	 */
	public final boolean isResponse() {
		return isResponse;
	}

}
