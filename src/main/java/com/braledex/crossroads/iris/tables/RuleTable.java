/*
 * Keeps RuleConstraintObjects by constraint name, plus a version number that callers set and read;
 * adding constraints does not change the number.
 */
package com.braledex.crossroads.iris.tables;

import java.util.ArrayList;
import java.util.HashMap;

public class RuleTable
implements RuleTableImpl
{
	private volatile HashMap<String,RuleConstraintObject> hmap_rules = new HashMap<String,RuleConstraintObject>();
	private volatile long version = 0;

	@Override
	public final synchronized RuleConstraintObject getRuleConstraint(String name)
	{
		return hmap_rules.get(name);
	}
	public final synchronized void setRuleContraint(
		String constraintName, String actionTrue, String actionFalse,
		ArrayList<RuleRulesObject> arules
	)
	{
		// A second constraint with the same name replaces the first.
		hmap_rules.put(
			constraintName, new RuleConstraintObject(constraintName, actionTrue, actionFalse, arules)
		);
	}
	@Override
	public final synchronized void updateRuleConstraints(RuleTableImpl wt)
	{
		// Takes the map wt returns, so for a RuleTable source both tables share one map
		// afterwards.
		hmap_rules = wt.getRuleConstraints();
	}
	@Override
	public final synchronized HashMap<String,RuleConstraintObject> getRuleConstraints()
	{
		return hmap_rules;
	}
	@Override
	public final synchronized void setVersion(long version)
	{
		this.version = version;
	}
	@Override
	public final synchronized long getVersion()
	{
		return this.version;
	}
}
