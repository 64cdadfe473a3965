package com.braledex.crossroads.phoenix.common;

/**
 * Codes are grouped: 0-2 binary and bitmap, 11-17 numeric, 21-23 character and boolean.
 * DataTypeTools maps names and codes both ways, so codes must stay unique public static ints.
 */
public class FieldTypes {

	/**
	 * Binary field
	 * */
	public static final int TYPE_BINARY = 0;
	/**
	 * Bitmap field
	 * */
	public static final int TYPE_BITMAP = 1;
	/**
	 * Packed bitmap field
	 * */
	public static final int TYPE_BITMAP_PACKED = 2;
	/**
	 * Numeric field
	 * */
	public static final int TYPE_NUMERIC = 11;
	/**
	 * Packed numeric field, ISO style
	 * */
	public static final int TYPE_NUMERIC_PACKED_ISO = 12;
	/**
	 * Numeric field, IBM style
	 * */
	public static final int TYPE_NUMERIC_IBM = 13;
	/**
	 * Packed numeric field, IBM style
	 * */
	public static final int TYPE_NUMERIC_PACKED_IBM = 14;
	/**
	 * Short numeric field, maximum value 32767
	 * */
	public static final int TYPE_NUMERIC_SHORT = 15;
	/**
	 * Integer numeric field, maximum value 2147483647
	 * */
	public static final int TYPE_NUMERIC_INTEGER = 16;
	/**
	 * Long numeric field, maximum value 9223372036854775807
	 * */
	public static final int TYPE_NUMERIC_LONG = 17;
	/**
	 * Default character field type
	 * */
	public static final int TYPE_CHARACTER = 21;
	/**
	 * Character field type used for variable length data fields
	 * */
	public static final int TYPE_CHARACTER_VARIABLE_LENGTH = 22;
	/**
	 * Boolean field
	 * */
	public static final int TYPE_BOOLEAN = 23;
	
}
