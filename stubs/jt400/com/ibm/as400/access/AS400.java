/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. Put ahead of the real jt400 jar on the classpath. The "IBM i" is a folder shared by every process on
 * this machine, named by the system property ibm.standin (default "ibm-standin" in the working directory):
 * object /QSYS.LIB/LIB.LIB/NAME.TYPE is <store>/QSYS.LIB/LIB.LIB/NAME.TYPE (upper case). A data queue is a
 * folder of entry files (see DataQueue), a physical file a text file of field descriptions (see
 * AS400FileRecordDescription). The system name is not used; a connection to a named system needs a user ID and
 * a password, any value signs on. The library list (%LIBL%) is every library of the store, in name order.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class AS400 {

	public static final int DATAQUEUE = 3;
	public static final int RECORDACCESS = 5;

	private String systemName;
	private String userId;
	private String password;
	private boolean connected;

	public AS400() {
	}

	public AS400(String systemName) {
		this.systemName = systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPassword(char[] password) {
		this.password = new String(password);
	}

	/**
	 * Ignored here with the next two setters, unlike the real toolbox.
	 */
	public void setMustUseSockets(boolean b) {
	}

	public void setMustUseNetSockets(boolean b) {
	}

	public void setGuiAvailable(boolean b) {
	}

	/** signs on: the store must exist, and a named system needs a user ID and a password. */
	public void connectService(int service) throws IOException {
		if (!store().isDirectory()) throw new IOException("IBM i stand-in " + store().getAbsolutePath() + " not found.");
		if (systemName != null && systemName.length() > 0 && (userId == null || userId.isEmpty() || password == null || password.isEmpty()))
			throw new IOException("Sign-on to " + systemName + " needs a user ID and a password.");
		connected = true;
	}

	public void disconnectService(int service) {
		// Clears the one flag for all services; the real toolbox ends only the named service.
		connected = false;
	}

	public void disconnectAllServices() {
		connected = false;
	}

	public void resetAllServices() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** the data queue host server's port; -1 (use the port mapper) for the others. */
	public int getServicePort(int service) {
		return service == DATAQUEUE ? 8472 : -1;
	}

	static File store() {
		return new File(System.getProperty("ibm.standin", "ibm-standin"));
	}

	/** the store file of an IFS path; %LIBL% and %CURLIB% take the first library holding the object. */
	static File object(String path) {
		String p = path.toUpperCase();
		int n = p.indexOf("%.LIB/");
		if (n > 0) {
			String obj = p.substring(n + 6);
			String[] libs = new File(store(), "QSYS.LIB").list((d, name) -> name.endsWith(".LIB") && new File(d, name + "/" + obj).exists());
			if (libs != null && libs.length > 0) {
				Arrays.sort(libs);
				p = "/QSYS.LIB/" + libs[0] + "/" + obj;
			}
		}
		return new File(store(), p);
	}
}
