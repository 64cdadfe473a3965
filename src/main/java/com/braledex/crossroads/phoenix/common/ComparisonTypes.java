/*
 * Int codes for alphabetic and numeric comparison, looked up by name in DataTypeTools.
 */
package com.braledex.crossroads.phoenix.common;

public class ComparisonTypes {
	public static final int TYPE_ALPHA = 0;
	public static final int TYPE_NUMERIC = 1;
}
