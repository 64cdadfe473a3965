/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. Path /QSYS.LIB/LIB.LIB/NAME.TYPE; the special libraries *LIBL and *CURLIB are %LIBL% and %CURLIB%.
 */
package com.ibm.as400.access;

public class QSYSObjectPathName {

	private final String library;
	private final String object;

	public QSYSObjectPathName(String path) {
		String[] parts = path.toUpperCase().split("/");
		String lib = parts[2].substring(0, parts[2].lastIndexOf('.'));
		library = lib.startsWith("%") ? "*" + lib.substring(1, lib.length() - 1) : lib;
		object = parts[3].substring(0, parts[3].lastIndexOf('.'));
	}

	public String getLibraryName() {
		return library;
	}

	public String getObjectName() {
		return object;
	}

	public static String toPath(String library, String object, String type) {
		String lib = library.startsWith("*") ? "%" + library.substring(1) + "%" : library;
		return "/QSYS.LIB/" + lib + ".LIB/" + object + "." + type;
	}
}
