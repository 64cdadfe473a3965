/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. An error message of the host, its text beginning with the message id (e.g. CPF9801).
 */
package com.ibm.as400.access;

public class AS400Exception extends Exception {

	AS400Exception(String message) {
		super(message);
	}
}
