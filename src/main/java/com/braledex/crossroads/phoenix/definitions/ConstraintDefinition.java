/*
 * Immutable map step that ties an engine id and a rule id to two paths, one returned as positive
 * and one as negative; as a MapDefinitionAbstract it can be listed inside a MapDefinition.
 */
package com.braledex.crossroads.phoenix.definitions;

public class ConstraintDefinition extends MapDefinitionAbstract {

	private String engine_id;
	private String rule_id;
	private String positive_path;	
	private String negative_path;
	
	public ConstraintDefinition(String engine_id, String rule_id, String positive_path, String negative_path) {
		this.engine_id = engine_id;
		this.rule_id = rule_id;
		this.positive_path = positive_path;
		this.negative_path = negative_path;
	}
	
	public final String getEngineId() {	
		return engine_id;
	}
	
	public final String getRuleId() {
		return rule_id;
	}

	public final String getPositivePath() {
		return positive_path;
	}
	
	public final String getNegativePath() {
		return negative_path;
	}	

}
