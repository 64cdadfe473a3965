/*
 * Keeps the version and release strings and prints them in a console banner with the operating
 * system, Java runtime and encoding read from system properties.
 */
package com.braledex.fenghuang.core;

public class VersionControl {

	public static final String VERSION = "3.47";
	public static final String RELEASE = "20181024";

	/**
	 * Joins version and release with one space for the banner.
	 */
	public static final String getVersionAndRelease() {
		return VERSION + " " + RELEASE;
	}

	public static void printCopyright() {
		System.out.println("\n\nFenghuang Host Parsers.\n" +
			"Version " + getVersionAndRelease() + ".\n" +
			"Acme Legacy Host Protocol APIs (MBASE, GE, AAMS, ABCS).\n" +
			"We are CONNECTED @ API.\n" +
			"e-mail: support@mail.example\n" +
			"(C) Copyright Acme Cloud Ecosystem, 2016.\n");
		System.out.println("Operating system: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
		System.out.println("Java version: " + System.getProperty("java.vendor") + " " + System.getProperty("java.vm.version") + " " + System.getProperty("java.version"));
		// An unset property prints as null through string concatenation.
		System.out.println("Character Encoding: " + System.getProperty("file.encoding") + " " + System.getProperty("file.encoding.pkg") + "\n");
	}

	public static void main(String[] args) {
		printCopyright();
	}
}
