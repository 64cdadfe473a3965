/*
 * Builds two rules, runs Rule.1 against an empty variable map and prints every value left in it.
 */
package com.braledex.crossroads.phoenix.script;

import java.util.HashMap;
import java.util.Iterator;

public class TestRules {

	public static void main(String[] args) {
		try{
			RuleEngine re = new RuleEngine();
			// The true branch chains to Rule.2, whose own true branch issues a @SET command;
			// Rule.3 is never registered.
			RuleItem ri1 = new RuleItem("Rule.1", "(1 == 1)", "@NEX:Rule.2", "@NEX:Rule.3", null);
			RuleItem ri2 = new RuleItem("Rule.2", "(2 == 2)", "@SET:[1] == \"helloworld\"", null, null);
			re.setRule(ri1);
			re.setRule(ri2);
			HashMap<String, String> hvars = new HashMap<String, String>();
			hvars = re.executeRule("Rule.1", hvars);
			
			for(Iterator<String> ikeys = hvars.keySet().iterator(); ikeys.hasNext();) {
				String k = ikeys.next();
				System.out.println("k: "+hvars.get(k));
			}
			
			} catch(Exception ex) { ex.printStackTrace(); }
	}

}
