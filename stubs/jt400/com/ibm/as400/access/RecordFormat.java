/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox.
 */
package com.ibm.as400.access;

public class RecordFormat {

	private final FieldDescription[] fields;

	RecordFormat(FieldDescription[] fields) {
		this.fields = fields;
	}

	public FieldDescription[] getFieldDescriptions() {
		return fields;
	}
}
