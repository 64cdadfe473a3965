/*
 * Groups a named constraint with action strings for a true and a false outcome and the
 * RuleRulesObject list that makes it up. The list is kept and returned by reference, so later
 * changes the caller makes to it show through getRules.
 */
package com.braledex.crossroads.iris.tables;

import java.util.ArrayList;

public class RuleConstraintObject
{
	private String contraintName;
	private String actionTrue;
	private String actionFalse;
	private ArrayList<RuleRulesObject> arules;

	public RuleConstraintObject(
		String constraintName, String actionTrue, String actionFalse, ArrayList<RuleRulesObject> arules
	) {
		this.contraintName = constraintName;
		this.actionTrue    = actionTrue;
		this.actionFalse   = actionFalse;
		this.arules        = arules;
	}

	public final String getConstraintName() { return this.contraintName; }
	public final String getActionOnTrue()   { return this.actionTrue; }
	public final String getActionOnFalse()  { return this.actionFalse; }
	public final ArrayList<RuleRulesObject> getRules() { return this.arules; }
}
