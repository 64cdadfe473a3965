/*
 * Holds one binary operation for Maths.calculate: an operator, its two operand strings and an
 * optional result. calculate creates one per operator in expression order and, after evaluating a
 * neighbour, writes that value into operand1 or operand2 here, or into result if this entry is
 * already solved.
 */
package com.braledex.crossroads.phoenix.rules;

public final class MathsOperand {
	private int index = 0;
	private char operator;
	private String operand1;
	private String operand2;
	private String result;
	
	protected MathsOperand(int index, String operand1, String operand2, char operator) {
		this.index = index;
		this.operand1 = operand1;
		this.operand2 = operand2;
		this.operator = operator;
	}
	
	protected int getIndex() {
		return index;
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
	
	protected char getOperator() {
		return operator;
	}
	
	protected void setResult(String result) {
		this.result = result;
	}
	
	protected String getResult() {
		return result;
	}
	
	/**
	 * An entry counts as solved only once setResult has stored a non-null value.
	 */
	protected boolean isSolved() {
		if(this.result != null) {
			return true;
		} else { 
			return false;
		}
	}
}
