/*
 * Tree node for rules: one constructor sets an id and the other an expression, both with an
 * optional child list, so each node leaves either the id or the expression null.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.ArrayList;

public class RuleDefinition {

	private String id;
	private String exp;
	private ArrayList<RuleDefinition> rul;

	public RuleDefinition(String id, ArrayList<RuleDefinition> rul) {
		this.id = id;
		this.rul = rul;
	}
	
	public RuleDefinition(ArrayList<RuleDefinition> rul, String exp) {
		this.exp = exp;
		this.rul = rul;
	}

	public final String getId() {
		return id;
	}

	public final String getExpression() {
		return exp;
	}
	
	public final ArrayList<RuleDefinition> getRules() {
		return rul;
	}
	
	/**
	 * True for any non-null list, even an empty one.
	 */
	public final boolean hasSubRule() {
		if (rul != null) {
			return true;
		}
		return false;
	}
}
