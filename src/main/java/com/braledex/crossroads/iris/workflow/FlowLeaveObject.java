/*
 * A step with only ID and sequence, typed FLOW_OBJECT_TYPE_LEAVE.
 */
package com.braledex.crossroads.iris.workflow;

public class FlowLeaveObject extends FlowAbstractObject {
	
	public FlowLeaveObject(String id, int sequence) {
		super(FLOW_OBJECT_TYPE_LEAVE, id, sequence);
	}

}
