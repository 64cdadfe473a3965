/*
 * Contract for looking up rule constraints by name, adopting another table's constraint map, and
 * setting or reading a version number.
 */
package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

public interface RuleTableImpl
{
	public abstract RuleConstraintObject getRuleConstraint(String name);
	public abstract void updateRuleConstraints(RuleTableImpl rt);
	public abstract HashMap<String,RuleConstraintObject> getRuleConstraints();
	public abstract void setVersion(long version);
	public abstract long getVersion();

}
