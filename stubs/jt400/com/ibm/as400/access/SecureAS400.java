/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. As AS400: the stand-in has no TLS to set up.
 */
package com.ibm.as400.access;

public class SecureAS400 extends AS400 {

	public SecureAS400(String systemName) {
		super(systemName);
	}
}
