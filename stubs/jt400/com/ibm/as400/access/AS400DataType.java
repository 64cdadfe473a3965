/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox.
 */
package com.ibm.as400.access;

public interface AS400DataType {

	int getByteLength();
}
