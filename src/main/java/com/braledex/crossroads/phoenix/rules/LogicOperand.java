/*
 * Holds one term found by Logic.calculate: either a comparison with its operator and two operand
 * strings, or, with a null operator, a true/false literal kept in trueValue. The condition field
 * holds the && or || that follows the term and stays null otherwise.
 */
package com.braledex.crossroads.phoenix.rules;

public final class LogicOperand {
	
	private int idx;
	private String operand1;
	private String operand2;
	private String op;
	private String co;
	private boolean trueValue;
	
	protected LogicOperand(int idx, String operand1,String operand2,String op,boolean trueValue) {
		this.idx = idx;
		this.operand1 = operand1;
		this.operand2 = operand2;
		this.op = op;
		this.trueValue = trueValue;
	}
	
	protected int getIndex() {
		return idx;
	}
	
	protected void setOperand1(String operand1) {
		this.operand1 = operand1;
	}
	
	protected String getOperand1() {
		return operand1;
	}
	
	protected void setOperand2(String operand2) {
		this.operand2 = operand2;
	}
	
	protected String getOperand2() {
		return operand2;
	}
	
	protected String getOperator() {
		return op;
	}
	
	protected void setCondition(String co) {
		this.co = co;
	}
	
	protected String getCondition() {
		return co;
	}
	
	protected boolean isTrue() {
		return trueValue;
	}
}
