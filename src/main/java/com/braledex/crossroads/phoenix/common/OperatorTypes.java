package com.braledex.crossroads.phoenix.common;

/**
 Contains constant codes for the comparison operators of message identification; DataTypeTools reads every
 int field by reflection, and COMPARATOR gives the rules.Logic operator of each code.
*/

public class OperatorTypes 
{
	/**
	 * The codes index COMPARATOR, so they must stay 0 to 5 in this order.
	 */
	public static final int COMP_EQ	= 0;
	public static final int COMP_NE	= 1;
	public static final int COMP_GT	= 2;
	public static final int COMP_GE	= 3;
	public static final int COMP_LT	= 4;
	public static final int COMP_LE	= 5;

	/**
	Operators understood by rules.Logic, indexed by the codes above.
	*/
	
	public static final String[] COMPARATOR = { "==", "!=", ">", ">=", "<", "<=" };
	
}
