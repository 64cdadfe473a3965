/*
 * Holds the variable name and value that Eval.parseEval splits out of an assignment string.
 */
package com.braledex.crossroads.phoenix.rules;

public class EvalOperand {
	
	private String var;
	private String val;
	
	protected EvalOperand(String var,String val) {
		this.var = var;
		this.val = val;
	}
	
	protected final String getVariable() {
		return var;
	}
	
	protected final String getValue() {
		return val;
	}
	
}
