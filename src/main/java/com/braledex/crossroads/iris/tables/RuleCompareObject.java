/*
 * Holds one comparison value with a start position, an end position and a datatype code; all four
 * are set once by the constructor and only read afterwards, with no range check.
 */
package com.braledex.crossroads.iris.tables;

public class RuleCompareObject
{
	private String compare;
	private int compare_startpos;
	private int compare_endpos;
	private int compare_datatype;
	public RuleCompareObject(
		String compare,
		int compare_startpos,
		int compare_endpos,
		int compare_datatype
	) {
		this.compare = compare;
		this.compare_startpos = compare_startpos;
		this.compare_endpos   = compare_endpos;
		this.compare_datatype = compare_datatype;
	}
	public final String getCompareValue()    { return this.compare; }
	public final int getCompareStartPos()  { return this.compare_startpos; }
	public final int getCompareEndPos()    { return this.compare_endpos; }
	public final int getCompareDataType()  { return this.compare_datatype; }
}
