/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. A field of a record format; used as is for character (and any other non-numeric) fields.
 */
package com.ibm.as400.access;

public class FieldDescription {

	private final String name;
	private final int byteLength;
	private final int length;
	private final String text;

	FieldDescription(String name, int byteLength, int length, String text) {
		this.name = name;
		this.byteLength = byteLength;
		this.length = length;
		this.text = text;
	}

	public AS400DataType getDataType() {
		return () -> byteLength;
	}

	public String getFieldName() {
		return name;
	}

	public String getDDSName() {
		return name;
	}

	/** the DDS length: digits for numeric fields, bytes for the others. */
	public int getLength() {
		return length;
	}

	public String getTEXT() {
		return text;
	}
}
