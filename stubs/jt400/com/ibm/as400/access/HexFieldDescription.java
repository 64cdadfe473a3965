/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox.
 */
package com.ibm.as400.access;

public class HexFieldDescription extends FieldDescription {

	HexFieldDescription(String name, int byteLength, int length, String text) {
		super(name, byteLength, length, text);
	}
}
