/*
 * Evaluates a boolean condition written as text, such as comparisons of numbers or quoted strings
 * joined by && and ||, and returns its truth value. solve repeatedly takes the innermost
 * parenthesised group. It hands arithmetic groups to Maths.solve and comparison or logic groups to
 * calculate, then splices the result back in until no parentheses remain. calculate splits a flat
 * expression at each comparison operator, using checkLeft and checkRight to cut out the text on
 * either side. It then combines the results by the && and || between them. The public comparison
 * methods compare two operand strings as quoted text, int or BigDecimal.
 */
package com.braledex.crossroads.phoenix.rules;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

public class Logic {

	/**
	 * Each pass replaces one innermost group with its value, so the string shrinks until calculate
	 * can take it whole; parse and number errors from the helpers propagate as exceptions.
	 */
	public static final boolean solve(String exp) throws Exception {
		int beg = 0;
		int end = 0;
		int chk = 0;
		
		//Get rid of all whitespace
		exp = exp.replaceAll("\\s", "");	
		
		//Find all parentheses and parse out sections
		while((beg = indexOf(exp,"(",0,false)) >= 0) {
			String wrk;
			boolean res;
			
			// end is the first unquoted closing parenthesis and chk the last unquoted opening one
			// before it, so chk..end always bounds a group with no parentheses inside; in
			// "((1+2)<4)" this picks "1+2", not the outer group.
			end = indexOf(exp,")",beg+1,false);
			chk = indexOf(exp,"(",end-1,true);
	
			// An innermost group that opens at index 0 and closes at the last character spans the
			// whole string, so its outer pair is dropped and the loop ends: "(3<4)" becomes "3<4".
			if(chk == 0 && end == exp.length()-1) {
				exp = exp.substring(1, exp.length()-1);
				break;
			}
			
			wrk = exp.substring(chk+1,end);
		
			int n = wrk.indexOf("=");
			if(n < 0) {
				n = wrk.indexOf(">");
			}
			if(n < 0) {
				n = wrk.indexOf("<");	
			}
			// A group with no =, > or < that does not start with a boolean literal is treated as
			// arithmetic, and the text Maths.solve returns replaces the group.
			if(n < 0 && !wrk.startsWith("true") && !wrk.startsWith("false")) {
				wrk = Maths.solve(wrk);
				exp = exp.substring(0,chk)+wrk+exp.substring(end+1);
			} else {
				res = false;
				
				// Groups of two literals joined by && or || are decided here without calling
				// calculate.
				if(wrk.equalsIgnoreCase("true||true")) {
					res = true;
				} else if(wrk.equalsIgnoreCase("true||false")) {
					res = true;
				} else if(wrk.equalsIgnoreCase("false||true")) {
					res = true;
				} else if(wrk.equalsIgnoreCase("false||false")) {
					res = false;
				} else if(wrk.equalsIgnoreCase("true&&true")) {
					res = true;
				} else if(wrk.equalsIgnoreCase("true&&false")) {
					res = false;
				} else if(wrk.equalsIgnoreCase("false&&true")) {
					res = false;
				} else if(wrk.equalsIgnoreCase("false&&false")) {
					res = false;
				} else {
					res = calculate(wrk);
				}
				// Replacing the group with "true" or "false" leaves a plain literal that the
				// enclosing level reads as an operand.
				exp = exp.substring(0,chk)+Boolean.toString(res)+exp.substring(end+1);
			}
		}
		
		// Once no unquoted parenthesis remains, the flat rest, such as "true&&true&&true", is
		// evaluated in one go.
		return calculate(exp);
	}
	
	//the next (or last) index of str that is not inside a quoted string
	private static final int indexOf(String exp, String str, int from, boolean last) {
		int i = last ? exp.lastIndexOf(str, from) : exp.indexOf(str, from);
		// i minus the length of the prefix without quotes is the number of quote characters before
		// i, and an odd count means i is inside a quoted string. In "'a(b'(" the "(" at 2 has one
		// quote before it and is skipped, so 5 is returned.
		while(i >= 0 && (i - exp.substring(0, i).replace("'", "").length()) % 2 != 0) {
			i = last ? exp.lastIndexOf(str, i-1) : exp.indexOf(str, i+1);
		}
		return i;
	}

	/**
	 * Evaluates an expression without parentheses: the scan builds one LogicOperand per comparison
	 * or literal, in order, storing the && or || that follows it as its condition, and the loop
	 * below reduces them to one result.
	 */
	private static final boolean calculate(String exp) throws Exception {
		boolean chr;
		ArrayList<LogicOperand> idx_ops;
		int cnt;
		boolean res;
		boolean val;
		int l;
		// checkLeft only starts an operand at index 0 when that character is a letter, digit, dot
		// or quote, so "-5<3" becomes "0-5<3" and its left side "0-5" goes to Maths.solve.
		if(exp.startsWith("-")) {
			exp = "0"+exp;
		}
		char[] cexp = exp.toCharArray();
		
		idx_ops = new ArrayList<LogicOperand>();
		
		cnt = 0;
		chr = false;
		for(int i=0;i<cexp.length;++i) {
			//skip operators inside quoted strings
			if(cexp[i] == '\'' && !chr) {
				chr = true;
			} else if(cexp[i] == '\'' && chr) {
				chr = false;
			}
			if(!chr) {
				// Two-character operators are tested before bare < and >, and i skips the second
				// character, so "<=" is never read as "<" then "=".
				if(cexp[i] == '<' && i < cexp.length-1 && cexp[i+1] == '=') {
					idx_ops.add(new LogicOperand(cnt++, checkLeft(i,cexp),checkRight(i,cexp,2),new String(new char[] {cexp[i],cexp[i+1]}),false));
					i++;
				} else if(cexp[i] == '>' && i < cexp.length-1 && cexp[i+1] == '=') {
					idx_ops.add(new LogicOperand(cnt++, checkLeft(i,cexp),checkRight(i,cexp,2),new String(new char[] {cexp[i],cexp[i+1]}),false));
					i++;
				} else if(cexp[i] == '<' || cexp[i] == '>') {
					idx_ops.add(new LogicOperand(cnt++, checkLeft(i,cexp),checkRight(i,cexp,1),new String(new char[] {cexp[i]}),false));
				} else if(cexp[i] == '!' && i < cexp.length-1 && cexp[i+1] == '=') {
					idx_ops.add(new LogicOperand(cnt++, checkLeft(i,cexp),checkRight(i,cexp,2),new String(new char[] {cexp[i],cexp[i+1]}),false));
					i++;
				} else if(cexp[i] == '=' && i < cexp.length-1 && cexp[i+1] == '=') {
					idx_ops.add(new LogicOperand(cnt++, checkLeft(i,cexp),checkRight(i,cexp,2),new String(new char[] {cexp[i],cexp[i+1]}),false));
					i++;
				} else if(cexp[i] == '&' && i < cexp.length-1 && cexp[i+1] == '&') {
					// && and || create no operand; they mark the operand just before them, so an
					// expression starting with one throws IndexOutOfBoundsException. The second
					// character is scanned again but matches no branch.
					idx_ops.get(cnt-1).setCondition(new String(new char[] {cexp[i],cexp[i+1]}));
				} else if(cexp[i] == '|' && i < cexp.length-1 && cexp[i+1] == '|') {
					idx_ops.get(cnt-1).setCondition(new String(new char[] {cexp[i],cexp[i+1]}));
				} else if(cexp[i] == 't' && i < cexp.length-3 && cexp[i+1] == 'r' && cexp[i+2] == 'u' && cexp[i+3] == 'e') {
					// Literals become operands with no operator or sides, carrying their value in
					// the last argument; the bounds checks keep i+3 and i+4 inside the array.
					idx_ops.add(new LogicOperand(cnt++,null,null,null,true));
					i += 3;
				} else if(cexp[i] == 'f' && i < cexp.length-4 && cexp[i+1] == 'a' && cexp[i+2] == 'l' && cexp[i+3] == 's' && cexp[i+4] == 'e') {
					idx_ops.add(new LogicOperand(cnt++,null,null,null,false));
					i += 4;
				}
			}
		}
		
		Iterator<LogicOperand> iterator = idx_ops.iterator();
		String mco;
		boolean prv = false;
		//with more than two operands only the first one is evaluated before combining
		while(true) {
			LogicOperand lo;
			String op;
			
			// Running out of operands means none failed, so an empty expression or a single true
			// comparison yields true.
			if(!iterator.hasNext()) {
				return true;
			}
			lo = iterator.next();
			
			op = lo.getOperator();
			mco = lo.getCondition();
			
			val = false;
			
			l =  idx_ops.size();
			if(op == null) {
				val = lo.isTrue();
			} else if(op.equals(">")) {
				val = greaterThan(lo.getOperand1(),lo.getOperand2());
			} else if(op.equals(">=")) {
				val = greaterEquals(lo.getOperand1(),lo.getOperand2()); 
			} else if(op.equals("<")) {
				val = lesserThan(lo.getOperand1(),lo.getOperand2());
			} else if(op.equals("<=")) {
				val = lesserEquals(lo.getOperand1(),lo.getOperand2());
			} else if(op.equals("==")) {
				val = equals(lo.getOperand1(),lo.getOperand2());
			} else if(op.equals("!=")) {
				val = notEquals(lo.getOperand1(),lo.getOperand2());
			} 
		
			if(l > 2) {
				break;
			}
			// With one or two operands, a true value sets prv. A false one is passed over only
			// when its own condition is ||, or when it ends the list, an earlier value was true
			// and the operand before it ends in ||. Otherwise false returns at once. So "1<2&&3<2"
			// gives false and "3<2||1<2" gives true.
			if(val) { 
				prv = true;
			} else { 
				if(val) { 
					return false; 
				} else { 
					if(mco != null && mco.equals("||")) { 
					} else if(mco == null && prv && idx_ops.get(l-2).getCondition().equals("||")) { 
					} else { 
						return false; 
					} 
				} 
			} 
		}
		 
		// Left-to-right fold with no precedence: res starts as the first value and each step joins
		// it with the next operand's stored truth flag; any condition other than || acts as &&.
		// "true&&false||true" gives false, then false||true = true.
		res = val;
		String mco1;
		for(int i=0;i<l-1;++i) {
			boolean next;
			
			mco1 = idx_ops.get(i).getCondition();
			next = idx_ops.get(i+1).isTrue();
			if(mco1.contentEquals("||")) {
				if(res || next) {
					res = true;
				} else {
					res = false;
				}
			} else {
				if(res && next) {
					res = true;
				} else {
					res = false;
				}
			}
		}
	
		return res;
	}
	
	/**
	 * Cuts out the operand ending just before the operator at pos by scanning backwards to the
	 * first character that can't belong to it, returning null when no start is found.
	 */
	private static final String checkLeft(int pos,char[] cexp) throws Exception {
		String val;
		int start;
		int end;
		boolean math;
		boolean quote;
		char[] cval;
		
		val = null;
		start = -1;
		end = pos;
		math = false;
		quote = false;
		
		for(int i=pos-1;i>=0;--i) {
			//check for ' to see if inside a quoted string
			if(cexp[i] == '\'' && !quote) {
				quote = true;
			} else if(cexp[i] == '\'' && quote) {
				quote = false;
			}
			
			// Digits, letters (ASCII 48-57, 65-90, 97-122), dots, quote marks and anything between
			// quotes extend the operand; quotes are kept, so "'ABC'" reaches the comparison
			// methods still quoted.
			if(quote || cexp[i] == '\'' || cexp[i] == '.' || (cexp[i] >= 48 && cexp[i] <= 57) || (cexp[i] >= 65 && cexp[i] <= 90) || (cexp[i] >= 97 && cexp[i] <= 122)) {
				if(i == 0) {
					start = 0;
					continue;
				}
			} else if(cexp[i] == '%' || cexp[i] == '*' || cexp[i] == '+' || cexp[i] == '-' || cexp[i] == '/' || cexp[i] == '_') {
				if(!quote) {
					if(!math) {
						math = true;
					}
				}
			} else {
				// Any other character, such as &, |, = or (, ends the scan; in "a==b&&c<5" the
				// left side of < is "c".
				start = i+1;
				break;
			}
		}
		
		if(start >= 0) {
			if(end >= start) {
				if(end == start) {
					end++;
				}
				cval = new char[end - start];
				System.arraycopy(cexp, start, cval, 0, cval.length);
				val = new String(cval);
				if(math) {
					val = Maths.solve(val);
				}
			}
		}
		
		return val;
	}
	
	/**
	 * Mirrors checkLeft for the text after the operator, starting adj characters past pos to skip
	 * a one- or two-character operator; returns null when nothing follows.
	 */
	private static final String checkRight(int pos,char[] cexp,int adj) throws Exception {
		String val;
		int start;
		int end;
		boolean math;
		boolean quote;
		char[] cval;
		
		val = null;
		start = -1;
		end = -1;
		math = false;
		quote = false;
		
		for(int i=pos+adj;i<cexp.length;++i) {
			
			//check for ' to see if inside a quoted string
			if(cexp[i] == '\'' && !quote) {
				quote = true;
			} else if(cexp[i] == '\'' && quote) {
				quote = false;
			}
			
			// A minus right after the operator is taken as a sign, so "x>-5" yields "-5" without
			// marking arithmetic.
			if((i == pos+adj && cexp[i] == '-' && start == -1) || quote || cexp[i] == '\'' || cexp[i] == '.' || (cexp[i] >= 48 && cexp[i] <= 57) || (cexp[i] >= 65 && cexp[i] <= 90) || (cexp[i] >= 97 && cexp[i] <= 122)) {
				if(start < 0) {
					start = i;
				}
				// Reaching the last character closes the operand at the string end; otherwise end
				// stays -1 until a stop character appears.
				if(i == cexp.length-1) {
					end = cexp.length;					
				}
				continue;
			} else if(cexp[i] == '%' || cexp[i] == '*' || cexp[i] == '+' || cexp[i] == '-' || cexp[i] == '/' || cexp[i] == '_') {
				if(!quote) {
					if(!math) {
						math = true;
					}
				}
			} else {
				end = i;
				break;
			}
		}
		
		if(start >= 0) {
			if(end > start) {
				cval = new char[end - start];
				System.arraycopy(cexp, start, cval, 0, cval.length);
				val = new String(cval);
				if(math) {
					val = Maths.solve(val);
				}
			}
		}
		
		return val;
	}
	
	/**
	 * Quoted operands compare as strings, quotes included. Otherwise both are parsed as int when
	 * neither has a dot, and as BigDecimal when either has one. Integer.parseInt throws
	 * NumberFormatException for "3000000000", and a null side throws NullPointerException.
	 */
	public static final boolean greaterThan(String left,String right) throws Exception {
		int leftInt;
		int rightInt;
		BigDecimal leftDec;
		BigDecimal rightDec;
		
		if(left.startsWith("'") || right.startsWith("'")) {
			if(left.compareTo(right) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if(left.indexOf(".") < 0 && right.indexOf(".") < 0) {
				leftInt = Integer.parseInt(left);
				rightInt = Integer.parseInt(right);
				
				if(leftInt > rightInt) {
					return true;
				} else {
					return false;
				}
			} else {
				leftDec = new BigDecimal(left);
				rightDec = new BigDecimal(right);
				
				if(leftDec.compareTo(rightDec) > 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Same parsing rules as greaterThan, testing >=.
	 */
	public static final boolean greaterEquals(String left,String right) throws Exception {
		int leftInt;
		int rightInt;
		BigDecimal leftDec;
		BigDecimal rightDec;
		
		if(left.startsWith("'") || right.startsWith("'")) {
			if(left.compareTo(right) >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if(left.indexOf(".") < 0 && right.indexOf(".") < 0) {
				leftInt = Integer.parseInt(left);
				rightInt = Integer.parseInt(right);
				
				if(leftInt >= rightInt) {
					return true;
				} else {
					return false;
				}
			} else {
				leftDec = new BigDecimal(left);
				rightDec = new BigDecimal(right);
				
				if(leftDec.compareTo(rightDec) >= 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Same parsing rules as greaterThan, testing <.
	 */
	public static final boolean lesserThan(String left,String right) throws Exception {
		int leftInt;
		int rightInt;
		BigDecimal leftDec;
		BigDecimal rightDec;
		
		if(left.startsWith("'") || right.startsWith("'")) {
			if(left.compareTo(right) < 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if(left.indexOf(".") < 0 && right.indexOf(".") < 0) {
				leftInt = Integer.parseInt(left);
				rightInt = Integer.parseInt(right);
				
				if(leftInt < rightInt) {
					return true;
				} else {
					return false;
				}
			} else {
				leftDec = new BigDecimal(left);
				rightDec = new BigDecimal(right);
				
				if(leftDec.compareTo(rightDec) < 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Same parsing rules as greaterThan, testing <=.
	 */
	public static final boolean lesserEquals(String left,String right) throws Exception {
		int leftInt;
		int rightInt;
		BigDecimal leftDec;
		BigDecimal rightDec;
		
		if(left.startsWith("'") || right.startsWith("'")) {
			if(left.compareTo(right) <= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if(left.indexOf(".") < 0 && right.indexOf(".") < 0) {
				leftInt = Integer.parseInt(left);
				rightInt = Integer.parseInt(right);
				
				if(leftInt <= rightInt) {
					return true;
				} else {
					return false;
				}
			} else {
				leftDec = new BigDecimal(left);
				rightDec = new BigDecimal(right);
				
				if(leftDec.compareTo(rightDec) <= 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * BigDecimal.compareTo ignores scale, so "2" and "2.00" are equal, while quoted strings must
	 * match exactly, case included.
	 */
	public static final boolean equals(String left,String right) throws Exception {
		int leftInt;
		int rightInt;
		BigDecimal leftDec;
		BigDecimal rightDec;
		
		if(left.startsWith("'") || right.startsWith("'")) {
			if(left.compareTo(right) == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if(left.indexOf(".") < 0 && right.indexOf(".") < 0) {
				leftInt = Integer.parseInt(left);
				rightInt = Integer.parseInt(right);
				
				if(leftInt == rightInt) {
					return true;
				} else {
					return false;
				}
			} else {
				leftDec = new BigDecimal(left);
				rightDec = new BigDecimal(right);
				
				if(leftDec.compareTo(rightDec) == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Inverse of equals under the same parsing rules.
	 */
	public static final boolean notEquals(String left,String right) throws Exception {
		int leftInt;
		int rightInt;
		BigDecimal leftDec;
		BigDecimal rightDec;
		
		if(left.startsWith("'") || right.startsWith("'")) {
			if(left.compareTo(right) != 0) {
				return true;
			} else {
				return false;
			}
		} else {
			if(left.indexOf(".") < 0 && right.indexOf(".") < 0) {
				leftInt = Integer.parseInt(left);
				rightInt = Integer.parseInt(right);
				
				if(leftInt != rightInt) {
					return true;
				} else {
					return false;
				}
			} else {
				leftDec = new BigDecimal(left);
				rightDec = new BigDecimal(right);
				
				if(leftDec.compareTo(rightDec) != 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * Runs two sample conditions and prints each result; an exception is printed as a stack trace.
	 */
	public static void main(String[] args) {
		String s;
		boolean b;
		
		try {
			// solve first reduces "(100*5)" through Maths.solve, then turns each comparison group
			// into a literal. When all three hold, "true&&true&&true" remains and goes through the
			// three-operand fold.
			s = "((100 * 5) >= 500) && (42 == 42) && ('ABC' == 'ABC')";
			
			System.out.println(solve(s));
			
			// Quoted strings containing / and _ stay single operands, because checkLeft and
			// checkRight treat quoted characters as operand text, not arithmetic.
			s = "(('/AFREST/AF1400_TransactionDisplaySingleService' == '/AFREST/AF1400_TransactionDisplaySingleService') || ('/AFREST/AF1400_TransactionDisplaySingleService' == '/AFSOAP/AF1400_TransactionDisplaySingleService')) && ('R' == 'R')";
			b = solve(s);
						
			System.out.println(b);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
