/*
 * Holds one rule step: an operator, a context string with start, end and datatype values, and the
 * RuleCompareObject list it is checked against.
 */
package com.braledex.crossroads.iris.tables;

import java.util.ArrayList;

public class RuleRulesObject
{
	private String operator;
	private String context;
	private int context_startpos;
	private int context_endpos;
	private int context_datatype;
	private ArrayList<RuleCompareObject> acompares;

	public RuleRulesObject(
		String operator,
		String context,
		int context_startpos,
		int context_endpos,
		int context_datatype,
		ArrayList<RuleCompareObject> acompares
	) {
		// The operator must be non-null because equalsIgnoreCase is called on it. "OPEN" and
		// "CLOSE" in any case are stored as "OBLOCK" and "EBLOCK"; any other operator keeps its
		// exact text, so "and" stays "and".
		if (operator.equalsIgnoreCase("OPEN")) this.operator = "OBLOCK";
		else if (operator.equalsIgnoreCase("CLOSE")) this.operator = "EBLOCK";
		else this.operator = operator;
		this.context            = context;
		this.context_startpos   = context_startpos;
		this.context_endpos     = context_endpos;
		this.context_datatype   = context_datatype;
		this.acompares          = acompares;
	}

	public final String getOperator()    { return this.operator; }
	public final String getContext()     { return this.context; }
	public final int getContextStartPos()  { return this.context_startpos; }
	public final int getContextEndPos()    { return this.context_endpos; }
	public final int getContextDataType()  { return this.context_datatype; }
	public final ArrayList<RuleCompareObject> getComparisons() { return this.acompares; }
}
