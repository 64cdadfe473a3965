/*
 * Prints a startup banner to standard output that combines the fixed version and release strings
 * with the host's operating system, Java runtime and default character encoding, all read from
 * system properties at call time.
 */
package com.braledex.crossroads.iris.core;

public class VersionControl {

	public static final String VERSION = "7.89";
	public static final String RELEASE = "20181123 PD";
	
	/**
	 * Joins the two constants with one space, giving "7.89 20181123 PD".
	 */
	public static final String getVersionAndRelease() { return VERSION + " " + RELEASE; }
	
	public static void printCopyright() {
		System.out.println("\n\nIris HTTP Server.\n" + 
					     "Version " + VersionControl.getVersionAndRelease() + ".\n" +
					     "Acme Lightweight HTTP Server.\n" + 
					     "We are CONNECTED @ API.\n" +
					     "e-mail: " + "helpdesk@vendor.example\n" +
					     "(C) Copyright Acme Corporation, 2016.\n");
		System.out.println("Operating system: " + System.getProperty("os.name") + " " + 
						    System.getProperty("os.version"));
		System.out.println("Java version: " + System.getProperty("java.vendor") + " " + System.getProperty("java.vm.version"));
		// A system property that is not set prints as the text null, because string concatenation
		// turns a null reference into that word.
		System.out.println("Character Encoding: " + System.getProperty("file.encoding") + " " + 
						    System.getProperty("file.encoding.pkg") + "\n");
		System.out.println("\"The universe never did make sense;\n I suspect it was built on government contract.\"\n- Robert A. Heinlein\n");
	}
	
	public static void main(String[] args) {
		
		printCopyright();
		
	}

}
