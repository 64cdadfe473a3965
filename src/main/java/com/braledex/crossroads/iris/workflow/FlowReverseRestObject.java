package com.braledex.crossroads.iris.workflow;

//Marks the start of a flow's return path
public class FlowReverseRestObject extends FlowAbstractObject {
	
	/**
	 * Carries only id and sequence.
	 */
	public FlowReverseRestObject(String id, int sequence) {
		super(FLOW_OBJECT_TYPE_REST_REVERSE, id, sequence);
	}

}
