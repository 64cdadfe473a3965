package com.braledex.crossroads.phoenix.rules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class Maths {
	
	/**
	 * Evaluates numbers, quoted strings, parentheses and the operators + - * / %, and returns the
	 * result as text.
	 */
	public final static String solve(String exp) throws Exception {
		// Whitespace is removed first, so "98.7 / -2.5" is parsed as "98.7/-2.5".
		exp = exp.replaceAll("\\s", "");
		int beg = 0;
		int end = 0;
		int chk = 0;
		
		// Each pass reduces one parenthesised group to its value. Example "2*(3+4)" becomes "2*7"
		// before the final calculate.
		while( (beg = exp.indexOf("(", 0)) >= 0 ) {
			end = exp.indexOf(")", beg+1);
			// Searching back from the first ')' finds the '(' that pairs with it, so nested groups
			// are solved from the inside out.
			chk = exp.lastIndexOf("(", end-1);
			// When one pair wraps the whole remaining expression, only the outer brackets are
			// stripped and the rest is left to calculate.
			if(chk == 0 && end == exp.length()-1) {
				exp = exp.substring(1, exp.length()-1);
				break;
			}
			String wrk = exp.substring(chk+1, end);
			String res = calculate(wrk);
			exp = exp.substring(0, chk) + res + exp.substring(end+1);
			// Each reduced form is printed to standard output.
			System.out.println(exp);
		}
	
		return calculate(exp);
	}
	
	/**
	 * Evaluates an expression that has no parentheses. Each operator becomes one MathsOperand that
	 * holds its left and right operand text.
	 */
	private final static String calculate(String exp) throws Exception {
		// A leading minus becomes a subtraction from zero, so "-5" is evaluated as "0-5".
		if( exp.startsWith("-") ) { exp = ("0")+exp; }
		char[] cexp = exp.toCharArray();
		ArrayList<MathsOperand> idx_ops = new ArrayList<MathsOperand>();
		
		int cnt = 0;
		for(int i=0; i < cexp.length; i++) {
			if( (cexp[i] == '%') || (cexp[i] == '*') || (cexp[i] == '+') || (cexp[i] == '-') || (cexp[i] == '/') ) {
				// An operator directly followed by '-' makes the right operand negative. i is
				// moved past the sign so the sign is not read as a second operator. Example
				// "98.7/-2.5" gives operand 2 "-2.5".
				if ( (i < cexp.length-1) && (cexp[i+1] == '-') ) {
					idx_ops.add(new MathsOperand(cnt++, checkLeft(i, cexp), ("-")+checkRight(i, cexp, 1), cexp[i]));
					i++;
				} else {
					idx_ops.add(new MathsOperand(cnt++, checkLeft(i, cexp), checkRight(i, cexp, 0), cexp[i]));
				}
			}
		}
		
		// With no operator the list stays empty and the input comes back unchanged, so "7" gives
		// "7".
		String res = exp;
		boolean divmul = true;
		boolean subadd = true;

		while(idx_ops.size() > 0) {
			// Every '*', '/' and '%' is evaluated before any '+' or '-', and each group runs left
			// to right. This gives the usual precedence.
			while(divmul) {
				divmul = false;
				for(int i=0; i < idx_ops.size(); i++) {
					/**
					 * A MathsOperand item contains operand and operator information required to perform a calculation.
					 * The result is the calculation result.  
					 * The idx is the current operand position in the expression.
					 * When SOLVED: a previous item will contain resultant value in operand 2 and next item will contain
					 * operand 1. Additionally, next item will contain operator required to proceed.
					 *  
					 */

					MathsOperand oe = idx_ops.get(i);
					char op = oe.getOperator();
					if( ! oe.isSolved() ) {
						if(op == '/') {
							res = divide(oe.getOperand1(), oe.getOperand2());
						} else if(op == '*') {
							res = multiply(oe.getOperand1(), oe.getOperand2());
						} else if(op == '%') {
							res = remainder(oe.getOperand1(), oe.getOperand2());
						} else {
							continue;
						} 
						
						//-- add result in previous operand (2) 
						//-- and add result in next operand. 
						divmul = true;
						
						// The result replaces the operand shared with each neighbour: operand 2 of
						// the previous entry and operand 1 of the next. Chained operators then use
						// the computed value instead of the raw text between them.
						if(i > 0) {
							MathsOperand oe_prev = idx_ops.get(i-1);
							if( oe_prev.isSolved() == false ) {
								oe_prev.setOperand2(res);
							} else {
								oe_prev.setResult(res);
							}
						}
						
						if(i < idx_ops.size()-1) {
							MathsOperand oe_next = idx_ops.get(i+1);
							if( oe_next.isSolved() == false ) {
								oe_next.setOperand1(res);
							} else {
								oe_next.setResult(res);
							}
						}
						
						// Removing the solved entry makes its neighbours adjacent. The break
						// restarts the scan from index 0 because the indices have shifted. Example
						// "1+2*3": the '*' entry gives 6, which becomes operand 2 of the '+'
						// entry, leaving 1+6.
						idx_ops.remove(oe);
						break;
					}
				}
			}
			
			while(subadd) {
				subadd = false;
				for(int i=0; i < idx_ops.size(); i++) {
					MathsOperand oe = idx_ops.get(i);
					char op = oe.getOperator();
					if( ! oe.isSolved() ) {
						if(op == '+') {
							res = add(oe.getOperand1(), oe.getOperand2());
						} else if(op == '-') {
							res = subtract(oe.getOperand1(), oe.getOperand2());
						} else {
							continue;
						} 

						//-- add result in previous operand (2) 
						//-- and add result in next operand. 
						subadd = true;
						
						if(i > 0) {
							MathsOperand oe_prev = idx_ops.get(i-1);
							if( oe_prev.isSolved() == false ) {
								oe_prev.setOperand2(res);
							} else {
								oe_prev.setResult(res);
							}
						}
						
						if(i < idx_ops.size()-1) {
							MathsOperand oe_next = idx_ops.get(i+1);
							if( oe_next.isSolved() == false ) {
								oe_next.setOperand1(res);
							} else {
								oe_next.setResult(res);
							}
						}
						
						idx_ops.remove(oe);
						break;
					}
				}
			}
		}
		
		return res;
	}
	
	/**	Locates the first operand to the left and extracts it from the expression.
	 * Each character is assessed in an attempt to locate term boundaries.
	 * It is assumed that terms can consist of join marks, dot, digits and alphanumerics, but nothing else.
	 * The remaining operand is built until boundary conditions are met.
	 * 
	 * @param pos
	 * @param cexp
	 * @return
	 */
	private final static String checkLeft(int pos, char[] cexp) {
		String val = null;
		int start = -1; int end = pos;
		
		// Scans back over term characters until it meets any other character or the start. Example
		// "12+3" at the '+' yields "12".
		for(int i=pos-1; i >= 0; i--) {
			if( cexp[i] == '\'' || cexp[i] == '.' || (cexp[i] >= '0' && cexp[i] <= '9') || (cexp[i] >= 'A' && cexp[i] <= 'Z') || (cexp[i] >= 'a' && cexp[i] <= 'z') ) {
				if(i==0) { start = 0; }
				continue;
			} else {
				start = i+1;
				break;
			}
		}
		
		// An operator at position 0 has nothing to its left, so start stays -1 and the result is
		// null.
		if( (start < 0) || end < start ) {
			
		} else {
			if( end == start ) { end++; }
			char[] cval = new char[end-start];
			System.arraycopy(cexp, start, cval, 0, cval.length);
			val = new String(cval);
		}
		
		return val;
	}
	
	private final static String checkRight(int pos, char[] cexp, int adj) {
		String val = null;
		int start = -1; int end = -1;
	
		// adj skips a sign after the operator, and the caller prepends that sign. Example "12+345"
		// at the '+' yields "345".
		for(int i=pos+1+adj; i < cexp.length; i++) {
			if( cexp[i] == '\'' || cexp[i] == '.' || (cexp[i] >= '0' && cexp[i] <= '9') || (cexp[i] >= 'A' && cexp[i] <= 'Z') || (cexp[i] >= 'a' && cexp[i] <= 'z') ) {
				if(start < 0) { start = i; }
				if(i==cexp.length-1) { end = cexp.length;}
				continue;
			} else {
				end = i;
				break;
			}		
		}
		
		// The result is null when the operator is not directly followed by a term character.
		if( start < 0 || end <= start ) {
			
		} else {
			char[] cval = new char[end-start];
			System.arraycopy(cexp, start, cval, 0, cval.length);
			val = new String(cval);
		}
		
		return val;
	}
	
	
   /**
    * Add two operands
    * 
    * @param operand1
    * @param operand2
    * @return
    * @throws Exception
    */
   public final static String add(
      String operand1,
      String operand2)
      throws Exception {
      
      String s_result = null;
      int i_result = 0;
      
      // If either operand starts with a quote, the two are joined as strings. The last character
      // of operand 1 and the first of operand 2 are dropped, so 'ab' and 'cd' give 'abcd'.
      if(operand1.startsWith("'") || operand2.startsWith("'")) {
    	  s_result = operand1.substring(0, operand1.length()-1) + operand2.substring(1, operand2.length());
      } else {
    	  
		  // Integer arithmetic is used only when neither operand contains a dot. A value outside
		  // int range makes parseInt throw NumberFormatException, and an int sum past that range
		  // wraps.
		  if((operand1.indexOf(".") < 0) && (operand2.indexOf(".") < 0)) {
			  //  Parse as integer
			  int leftValue = Integer.parseInt(operand1);;
			  int rightValue = Integer.parseInt(operand2);;
			  i_result = leftValue + rightValue;
			  s_result = Integer.toString(i_result);
		  } else {
			  //  Parse as decimal
			  BigDecimal decimal1 = new BigDecimal(operand1);
			  BigDecimal decimal2 = new BigDecimal(operand2);
			  BigDecimal decimalResult = decimal1.add(decimal2);
			  s_result = decimalResult.toString();
		  }
      
      }
  
      return s_result;
   }


   /**
    * Subtract two operands
    * 
    * @param operand1
    * @param operand2
    * @return
    * @throws Exception
    */
   public final static String subtract(
	  String operand1,
	  String operand2)
      throws Exception {
      
	  String s_result = null;
      int i_result = 0;
      
	  // Subtraction has no quoted-string branch, so quoted operands go to the number parsers and
	  // throw NumberFormatException.
	  if((operand1.indexOf(".") < 0) && (operand2.indexOf(".") < 0)) {
		  //  Parse as integer
		  int leftValue = Integer.parseInt(operand1);;
		  int rightValue = Integer.parseInt(operand2);;
		  i_result = leftValue - rightValue;
		  s_result = Integer.toString(i_result);
	  } else {
		  //  Parse as decimal
		  BigDecimal decimal1 = new BigDecimal(operand1);
		  BigDecimal decimal2 = new BigDecimal(operand2);
		  BigDecimal decimalResult = decimal1.subtract(decimal2);
		  s_result = decimalResult.toString();
	  }
      
      return s_result;
   }


	/**
	 * Multiply two operands
	 * 
	 * @param operand1
	 * @param operand2
	 * @return
	 * @throws Exception
	 */
	public final static String multiply(
	  String operand1,
	  String operand2)
		throws Exception {
      
		String s_result = null;
		int i_result = 0;
      
		if((operand1.indexOf(".") < 0) && (operand2.indexOf(".") < 0)) {
			//  Parse as integer
			int leftValue = Integer.parseInt(operand1);;
			int rightValue = Integer.parseInt(operand2);;
			i_result = leftValue * rightValue;
			s_result = Integer.toString(i_result);
		} else {
			//  Parse as decimal
			BigDecimal decimal1 = new BigDecimal(operand1);
			BigDecimal decimal2 = new BigDecimal(operand2);
			BigDecimal decimalResult = decimal1.multiply(decimal2);
			s_result = decimalResult.toString();
		}
      
		return s_result;
	}


   /**
    * Divide two operands
    * 
    * @param operand1
    * @param operand2
    * @return
    * @throws Exception
    */
   public final static String divide(
	  String operand1,
	  String operand2)
      throws Exception {

	  String s_result = null;
      int i_result = 0;

	  if((operand1.indexOf(".") < 0) && (operand2.indexOf(".") < 0)) {
			//  Parse as integer
		  	int leftValue = Integer.parseInt(operand1);;
		  	int rightValue = Integer.parseInt(operand2);;
		  	// Integer division truncates toward zero, so 7 / 2 gives "3". A zero divisor throws
		  	// ArithmeticException.
		  	i_result = leftValue / rightValue;
		  	s_result = Integer.toString(i_result);
      } else {
    	  //  Parse as decimal
    	  BigDecimal decimal1 = new BigDecimal(operand1);
    	  BigDecimal decimal2 = new BigDecimal(operand2);
		  // Decimal quotients are rounded half up to two places. 98.7 / -2.5 gives "-39.48" and
		  // 1.0 / 3 gives "0.33".
		  BigDecimal decimalResult = decimal1.divide(decimal2, 2, RoundingMode.HALF_UP);
		  s_result = decimalResult.toString();
      }
       
      return s_result;
   }


   /**
    * Modulus two operands
    * 
    * @param operand1
    * @param operand2
    * @return
    * @throws Exception
    */
   public final static String remainder(
      String operand1,
	  String operand2)
      throws Exception {

	  String s_result = null;
      int i_result = 0;

	  if((operand1.indexOf(".") < 0) && (operand2.indexOf(".") < 0)) {
		  //  Parse as integer
		  int leftValue = Integer.parseInt(operand1);;
		  int rightValue = Integer.parseInt(operand2);;
		  // The sign of the result follows the dividend, so -7 % 2 gives "-1".
		  i_result = leftValue % rightValue;
		  s_result = Integer.toString(i_result);
	  } else {
		  //  Parse as decimal
		  BigDecimal decimal1 = new BigDecimal(operand1);
		  BigDecimal decimal2 = new BigDecimal(operand2);
		  BigDecimal decimalResult = decimal1.remainder(decimal2);
		  s_result = decimalResult.toString();
	  }
      
      return s_result;
   }

	public static void main(String[] args) {
		try {
			// This prints "-38.48": the division runs first, then 1 is added.
			String res = Maths.solve("98.7 / -2.5 + 1"); 
			System.out.println(res);
		} catch(Exception ex) { 
			ex.printStackTrace(); 
		}
	}
}
