/*
 * Base of the workflow step objects: each step carries an integer type, an ID and a sequence
 * number, all fixed at construction. The Flow*Object subclasses each pass one of the
 * FLOW_OBJECT_TYPE constants, so callers can tell steps apart by getType().
 */
package com.braledex.crossroads.iris.workflow;

public abstract class FlowAbstractObject {
	
	private int type;		//Object type
	private String id;		//Object ID
	private int sequence;	//Object's sequence (1,2,3,4 etc)
	
	/**
	 * Type codes run from 1 to 10 with no gaps; a new step type needs a new constant and a
	 * subclass that passes it.
	 */
	public static final int FLOW_OBJECT_TYPE_DECLARE = 1;
	public static final int FLOW_OBJECT_TYPE_MAP = 2;
	public static final int FLOW_OBJECT_TYPE_RULE = 3;
	public static final int FLOW_OBJECT_TYPE_REST = 4;
	public static final int FLOW_OBJECT_TYPE_REST_REVERSE = 5;
	public static final int FLOW_OBJECT_TYPE_ON_TIMEOUT = 6;
	public static final int FLOW_OBJECT_TYPE_ON_REJECT = 7;
	public static final int FLOW_OBJECT_TYPE_ON_SUCCESS = 8;
	public static final int FLOW_OBJECT_TYPE_LEAVE = 9;
	public static final int FLOW_OBJECT_TYPE_LEAVE_ON = 10;
	
	public FlowAbstractObject(int type, String id, int sequence) {
		this.type = type;
		this.id = id;
		this.sequence = sequence;
	}

	public final int getType() {
		return type;
	}

	public final String getId() {
		return id;
	}

	public final int getSequence() {
		return sequence;
	}
	
}
