package com.braledex.crossroads.phoenix.common;

/**
 Contains constant codes for commonly used actual object types that identify the value justification.
*/

public class JustifyTypes 
{
	/**
	Specifies that the value will be aligned to the left.
	*/
	
	public static final int JUSTIFY_LEFT		= 101;
	
	/**
	Specifies that the value will be aligned at the center.
	*/
	
	public static final int JUSTIFY_CENTER		= 102;
	
	/**
	Specifies that the value will be aligned to the right.
	*/
	
	public static final int JUSTIFY_RIGHT		= 103;
	
	/**
	When the rounding property of a field definition is set to 0 or blank, use no rounding method.
	*/
	
	public static final int JUSTIFY_DEFAULT_ROUND_NONE 	= 10020;
	
	/**
	When the rounding property of a field definition is set to 0 or blank, use the rounding down method.
	*/
	
	public static final int JUSTIFY_DEFAULT_ROUND_DOWN 	= 10021;
	
	/**
	When the rounding property of a field definition is set to 0 or blank, use the rounding up method.
	*/
	
	public static final int JUSTIFY_DEFAULT_ROUND_UP 	= 10022;
	 
}
