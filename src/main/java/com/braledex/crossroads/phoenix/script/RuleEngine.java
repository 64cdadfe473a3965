/*
 * Stores rules by id and runs them against a string variable map. Logic.solve evaluates a rule's
 * condition to choose its positive, negative or error result strings, which then act as commands:
 * @NEX: runs another rule recursively with the same map, and @SET passes its text to Eval.set.
 */
package com.braledex.crossroads.phoenix.script;

import com.braledex.crossroads.phoenix.rules.Eval;
import com.braledex.crossroads.phoenix.rules.Logic;

import java.util.HashMap;

public class RuleEngine {
	private HashMap<String, RuleItem> hrules = null;
	
	public RuleEngine() {
		hrules = new HashMap<String, RuleItem>();
	}
	
	public final void setRule(RuleItem ri) {
		this.hrules.put(ri.getId(), ri);
	}
	
	public final void setRule(String id, String rule, String[] resp, String[] resn, String[] rese) {
		this.hrules.put(id, new RuleItem(id, rule, resp, resn, rese));
	}
	
	public final HashMap<String, String> executeRule(String id, HashMap<String, String> hvars) throws Exception {
		// An unknown id leaves ri null, so executeNextRule fails with a NullPointerException.
		RuleItem ri = this.hrules.get(id);
		String[] results = executeNextRule(ri);
		if(results == null) {
			return hvars;
		}
		
		for(String result : results) {
			if(result.startsWith("@NEX:")) {
				hvars = executeRule(result.substring(5), hvars);
			} else if(result.startsWith("@SET")) {
				// substring(5) skips "@SET" plus one separator character, so "@SET:x" passes "x".
				hvars = Eval.set(result.substring(5), hvars);
			}
		}
		
		return hvars;
	}
	
	private final String[] executeNextRule(RuleItem ri) throws Exception {
		String[] results = null;
		try {
			if(Logic.solve(ri.getRule())) {
				results = ri.getPositiveResult();
			} else {
				results = ri.getNegativeResult();
			}
		} catch(Exception ex) {
			results = ri.getErrorResult();
			if(results == null) {
				throw(ex);
			}
		}
		
		return results;
	}
}
