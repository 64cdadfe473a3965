/*
 * A declare step holding a variable name, a source and a value, typed FLOW_OBJECT_TYPE_DECLARE.
 */
package com.braledex.crossroads.iris.workflow;

public class FlowDeclareObject extends FlowAbstractObject {
	
	private String variable;
	private String source;
	private String value;

	public FlowDeclareObject(String id, int sequence, String variable, String source, String value) {
		super(FLOW_OBJECT_TYPE_DECLARE, id, sequence);
		
		this.variable = variable;
		this.source = source;
		this.value = value;
	}

	public final String getVariable() {
		return variable;
	}

	public final String getSource() {
		return source;
	}

	/**
	 * Exposes the value field under the name getDefaultValue.
	 */
	public final String getDefaultValue() {
		return value;
	}

}
