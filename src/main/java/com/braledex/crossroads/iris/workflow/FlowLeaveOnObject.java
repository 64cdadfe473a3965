/*
 * A step with only ID and sequence, typed FLOW_OBJECT_TYPE_LEAVE_ON.
 */
package com.braledex.crossroads.iris.workflow;

public class FlowLeaveOnObject extends FlowAbstractObject {
	
	public FlowLeaveOnObject(String id, int sequence) {
		super(FLOW_OBJECT_TYPE_LEAVE_ON, id, sequence);
	}

}
