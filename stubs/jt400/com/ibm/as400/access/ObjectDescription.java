/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. refresh() looks the object up in the store, resolving a %LIBL% library to the one holding it.
 */
package com.ibm.as400.access;

import java.io.File;

public class ObjectDescription {

	private final String path;
	private QSYSObjectPathName name;

	public ObjectDescription(AS400 system, String path) {
		// System ignored; objects come from the local store.
		this.path = path;
		this.name = new QSYSObjectPathName(path);
	}

	public void refresh() throws AS400Exception {
		File f = AS400.object(path);
		if (!f.exists()) throw new AS400Exception("CPF9801 Object " + name.getObjectName() + " in library " + name.getLibraryName() + " not found.");
		name = new QSYSObjectPathName("/QSYS.LIB/" + f.getParentFile().getName() + "/" + f.getName());
	}

	public String getName() {
		return name.getObjectName();
	}

	public String getLibrary() {
		return name.getLibraryName();
	}
}
