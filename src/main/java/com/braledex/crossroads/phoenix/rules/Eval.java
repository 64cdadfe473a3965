/*
 * Splits an assignment like name == "Bob" at its first "==" and stores the trimmed name and value
 * in the caller's map, which set also returns.
 */
package com.braledex.crossroads.phoenix.rules;

import java.util.HashMap;

public class Eval {

	public static final HashMap<String,String> set(String eval,HashMap<String,String> hvars) {
		System.out.println(eval);
		
		EvalOperand eo = parseEval(eval);
		hvars.put(eo.getVariable(), eo.getValue());
		
		return hvars;
	}
	
	private static final EvalOperand parseEval(String eval) {
		char cseval[] = eval.toCharArray();
		EvalOperand eo;
		int n = -1;
		
		for(int i=0;i<cseval.length;++i) {
			if(cseval[i] == '=' && i+1 < cseval.length && cseval[i+1] == '=') {
				n = i;
				break;
			}
		}
		
		// Text without "==" yields an empty name and an empty value, which set still stores.
		if(n < 0) {
			eo = new EvalOperand("", "");
		} else {
			String val = eval.substring(n+2).trim();
			// A value that is a single quote character is kept as it is.
			if(val.length() > 1 && val.startsWith("\"") && val.endsWith("\"")) {
				val = val.substring(1, val.length()-1);
			}
			eo = new EvalOperand(eval.substring(0, n).trim(), val);
		}
		
		return eo;
	}
	
}
