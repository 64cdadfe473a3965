/*
 * Reports the version and release constants, and prints a banner with them plus the running
 * operating system, Java runtime and default file encoding; main only prints that banner.
 */
package com.braledex.crossroads.phoenix.core;

public class VersionControl {
	public static final String VERSION = "5.24";
	public static final String RELEASE = "20181010 PD";	
	
	public static final String getVersionAndRelease() {
		// Joins version and release with a single space between them.
		return VERSION+" "+RELEASE;
	}


	public static void printCopyright() {
		System.out.println("\n\nPhoenix Transformation Tools.\n" + 
			"Version "+VERSION+" Release "+RELEASE+".\n" +
			"Acme Generic Data Transformation APIs.\n" +
			"We are CONNECTED @ API.\n" +
			"e-mail: support@mail.example\n" +
			"(C) Copyright Acme Cloud Ecosystem, 2016.\n");

		// These values come from JVM system properties, and a property that the runtime does not
		// set prints as null.
		System.out.println("Operating system: "+System.getProperty("os.name")+" "+System.getProperty("os.version"));
		System.out.println("Java version: "+System.getProperty("java.vendor")+" "+System.getProperty("java.vm.version")+" "+System.getProperty("java.version"));
		System.out.println("Character Encoding: "+System.getProperty("file.encoding")+" "+System.getProperty("file.encoding.pkg")+"\n");
		System.out.println("\"Only the phoenix rises and does not descend.\n And everything changes.\n And nothing is truly lost.\"\n"
				+ "- Neil Gaiman, The Sandman, Vol. 10: The Wake\n");
	}

	public static void main(String[] args) {
		printCopyright();
	}
}
