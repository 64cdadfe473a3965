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
		
		for(int i=0;i<cseval.length;++i) {
			
		}
		
		eo = new EvalOperand("", "");
		
		return eo;
	}
	
}
