/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox.
 */
package com.ibm.as400.access;

public class PackedDecimalFieldDescription extends FieldDescription {

	private final int decimals;

	PackedDecimalFieldDescription(String name, int byteLength, int length, int decimals, String text) {
		super(name, byteLength, length, text);
		this.decimals = decimals;
	}

	public int getDecimalPositions() {
		return decimals;
	}
}
