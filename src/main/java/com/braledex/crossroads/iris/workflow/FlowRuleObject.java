/*
 * A rule step holding a condition string and the paths to follow when it is true or false, typed
 * FLOW_OBJECT_TYPE_RULE; getCondition returns the rule field.
 */
package com.braledex.crossroads.iris.workflow;

public class FlowRuleObject extends FlowAbstractObject {
	
	private String rule;
	private String ontrue;
	private String onfalse;

	public FlowRuleObject(String id, int sequence, String rule, String ontrue, String onfalse) {
		super(FLOW_OBJECT_TYPE_RULE, id, sequence);
		
		this.rule = rule;
		this.ontrue = ontrue;
		this.onfalse = onfalse;
	}

	public final String getCondition() {
		return rule;
	}
	
	public final String getTruePath() {
		return ontrue;
	}
	
	public final String getFalsePath() {
		return onfalse;
	}

}
