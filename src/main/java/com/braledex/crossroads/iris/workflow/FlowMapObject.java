/*
 * A map step holding a target, a source, a value and three transpose settings, all strings kept as
 * passed, typed FLOW_OBJECT_TYPE_MAP.
 */
package com.braledex.crossroads.iris.workflow;

public class FlowMapObject extends FlowAbstractObject {
	
	private String target;
	private String source;
	private String value;
	private String transpose;
	private String transposeFrom;
	private String transposeTo;

	/**
	 * Argument order is target, source, value, transpose, transposeFrom, transposeTo; all are
	 * Strings, so a swapped pair still compiles.
	 */
	public FlowMapObject(String id, int sequence, String target, String source, String value, String transpose, String transposeFrom, String transposeTo) {
		super(FLOW_OBJECT_TYPE_MAP, id, sequence);
		
		this.target = target;
		this.source = source;
		this.value = value;
		this.transpose = transpose;
		this.transposeFrom = transposeFrom;
		this.transposeTo = transposeTo;
	}
	
	public final String getTarget() {
		return target;
	}

	public final String getSource() {
		return source;
	}

	/**
	 * Returns the value field, named as in FlowDeclareObject.
	 */
	public final String getDefaultValue() {
		return value;
	}
	
	public final String getTranspose() {
		return transpose;
	}
	
	public final String getTransposeFrom() {
		return transposeFrom;
	}
	
	public final String getTransposeTo() {
		return transposeTo;
	}

}
