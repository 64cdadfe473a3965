/*
 * Starts a server instance from positional command-line arguments: an instance name, a base
 * directory, an optional log file, and then eighteen configuration paths, each with a default
 * under iris_cfg/. When a log path is given, standard output is redirected to it before anything
 * is printed. Each configuration path is then resolved against the base directory and its presence
 * is reported. All paths and the instance name are passed to a new IrisSession, which is run on
 * the calling thread. Any exception that escapes setup or the session ends the process with status
 * -1.
 */
package com.braledex.crossroads.iris;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

public class IrisService {
	/**
	 * Prints a fixed banner, followed by host and runtime details read from system properties. A
	 * failure to resolve the local host name is swallowed, so that line is simply left out and
	 * startup continues.
	 */
	public static void printCopyright(){
		System.out.println("\n\nExamplecorp Digital Switch (SDS)\nExamplecorp Lightweight HTTP Server.\nFenghuang Engine Version 3.47 20181024\nPhoenix Engine Version 5.24 20181010 PD\nIris Engine Version 7.89 20181123 PD\nCONNECTED @ API\ne-mail: support@examplecorp.example\n(C) Copyright Examplecorp Cloud Ecosystem, 2016.\n");
		try{
			System.out.println("Computer name: " + InetAddress.getLocalHost().getHostName());
		}
		catch(Exception ex){}
		// If a property is unset, getProperty returns null and the line shows the word null in its
		// place.
		System.out.println("Operating system: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
		System.out.println("Java version: " + System.getProperty("java.vendor") + " " + System.getProperty("java.vm.version") + " " + System.getProperty("java.version"));
		System.out.println("Character Encoding: " + System.getProperty("file.encoding") + " " + System.getProperty("file.encoding.pkg") + "\n");
	}
	/**
	 * Arguments are positional and all optional. An empty string at any position selects that
	 * position's default, so a caller can give a later argument while keeping earlier defaults.
	 */
	public static void main(String[] args){
		try{
			String name_instance = "Server1";
			// A whitespace-only argument passes this length check and is then trimmed to an empty
			// instance name.
			if (args.length >= 1 && args[0].length() > 0){
				name_instance = args[0];
			}
			name_instance = name_instance.trim();
			String path_base = "CBI";
			if (args.length >= 2 && args[1].length() > 0){
				path_base = args[1];
			}
			path_base = path_base.trim();
			// The slash is added only to a non-empty base, so the joins below give paths like
			// CBI/iris_cfg/webconfig.xml. An empty base leaves every configuration path relative
			// to the working directory.
			if (path_base.length() > 0){
				path_base = (path_base.endsWith("/")) ? path_base : path_base + "/";
			}
			String path_output = "";
			if (args.length >= 3 && args[2].length() > 0){
				path_output = args[2];
			}
			path_output = path_output.trim();
			if (path_output.length() > 0){
				path_output = (path_output.endsWith("/")) ? path_output : path_output + "/";
			}
			// Redirection happens before printCopyright, so the banner and every later status line
			// go to this file. The true flag opens it in append mode, keeping output from earlier
			// runs.
			if (path_output.length() > 0){
				OutputStream os = null;
				try {
					os = new FileOutputStream(new File(path_output), true);
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
				PrintStream ps = new PrintStream(os);
		        System.setOut(ps);
			}
			printCopyright();
			String path_webconfig = "iris_cfg/webconfig.xml";
			if (args.length >= 4 && args[3].length() > 0){
				path_webconfig = args[3];
			}
			// A leading slash is stripped before joining, so even an absolute-looking argument is
			// read beneath the base. With base CBI/ and argument /conf/a.xml, the result is
			// CBI/conf/a.xml. Every path below follows the same rule.
			path_webconfig = (path_webconfig.startsWith("/")) ? path_base + path_webconfig.substring(1) : path_base + path_webconfig;
			String path_webrouting = "iris_cfg/webroutes.xml";
			if (args.length >= 5 && args[4].length() > 0){
				path_webrouting = args[4];
			}
			path_webrouting = (path_webrouting.startsWith("/")) ? path_base + path_webrouting.substring(1) : path_base + path_webrouting;
			String path_webcontainers = "iris_cfg/webcontainers.xml";
			if (args.length >= 6 && args[5].length() > 0){
				path_webcontainers = args[5];
			}
			path_webcontainers = (path_webcontainers.startsWith("/")) ? path_base + path_webcontainers.substring(1) : path_base + path_webcontainers;
			String path_webapplications = "iris_cfg/webapplications.xml";
			if (args.length >= 7 && args[6].length() > 0){
				path_webapplications = args[6];
			}
			path_webapplications = (path_webapplications.startsWith("/")) ? path_base + path_webapplications.substring(1) : path_base + path_webapplications;
			String path_webengines = "iris_cfg/webengines.xml";
			if (args.length >= 8 && args[7].length() > 0){
				path_webengines = args[7];
			}
			path_webengines = (path_webengines.startsWith("/")) ? path_base + path_webengines.substring(1) : path_base + path_webengines;
			String path_webservices = "iris_cfg/webservices.xml";
			if (args.length >= 9 && args[8].length() > 0){
				path_webservices = args[8];
			}
			path_webservices = (path_webservices.startsWith("/")) ? path_base + path_webservices.substring(1) : path_base + path_webservices;
			String path_webendpoints = "iris_cfg/webendpoints.xml";
			if (args.length >= 10 && args[9].length() > 0){
				path_webendpoints = args[9];
			}
			path_webendpoints = (path_webendpoints.startsWith("/")) ? path_base + path_webendpoints.substring(1) : path_base + path_webendpoints;
			String path_webstartpoints = "iris_cfg/webstartpoints.xml";
			if (args.length >= 11 && args[10].length() > 0){
				path_webstartpoints = args[10];
			}
			path_webstartpoints = (path_webstartpoints.startsWith("/")) ? path_base + path_webstartpoints.substring(1) : path_base + path_webstartpoints;
			String path_webmime = "iris_cfg/webmimes.xml";
			if (args.length >= 12 && args[11].length() > 0){
				path_webmime = args[11];
			}
			path_webmime = (path_webmime.startsWith("/")) ? path_base + path_webmime.substring(1) : path_base + path_webmime;
			String path_webip = "iris_cfg/webipvalidation.xml";
			if (args.length >= 13 && args[12].length() > 0){
				path_webip = args[12];
			}
			path_webip = (path_webip.startsWith("/")) ? path_base + path_webip.substring(1) : path_base + path_webip;
			String path_webjdbc = "iris_cfg/websqlengines.xml";
			if (args.length >= 14 && args[13].length() > 0){
				path_webjdbc = args[13];
			}
			path_webjdbc = (path_webjdbc.startsWith("/")) ? path_base + path_webjdbc.substring(1) : path_base + path_webjdbc;
			String path_websql = "iris_cfg/websqlservices.xml";
			if (args.length >= 15 && args[14].length() > 0){
				path_websql = args[14];
			}
			path_websql = (path_websql.startsWith("/")) ? path_base + path_websql.substring(1) : path_base + path_websql;
			String path_webcmp = "iris_cfg/webworkflows.xml";
			if (args.length >= 16 && args[15].length() > 0){
				path_webcmp = args[15];
			}
			path_webcmp = (path_webcmp.startsWith("/")) ? path_base + path_webcmp.substring(1) : path_base + path_webcmp;
			String path_webrule = "iris_cfg/webrules.xml";
			if (args.length >= 17 && args[16].length() > 0){
				path_webrule = args[16];
			}
			path_webrule = (path_webrule.startsWith("/")) ? path_base + path_webrule.substring(1) : path_base + path_webrule;
			String path_webaction = "iris_cfg/webactions.xml";
			if (args.length >= 18 && args[17].length() > 0){
				path_webaction = args[17];
			}
			path_webaction = (path_webaction.startsWith("/")) ? path_base + path_webaction.substring(1) : path_base + path_webaction;
			String path_control = "iris_cfg/control.dat";
			if (args.length >= 19 && args[18].length() > 0){
				path_control = args[18];
			}
			path_control = (path_control.startsWith("/")) ? path_base + path_control.substring(1) : path_base + path_control;
			String path_dbschema = "iris_cfg/dbschema";
			if (args.length >= 20 && args[19].length() > 0){
				path_dbschema = args[19];
			}
			path_dbschema = (path_dbschema.startsWith("/")) ? path_base + path_dbschema.substring(1) : path_base + path_dbschema;
			// Unlike the defaults above, this one ends in a slash and names a directory rather
			// than a file.
			String path_irisschema = "iris_cfg/schemas/";
			if (args.length >= 21 && args[20].length() > 0){
				path_irisschema = args[20];
			}
			path_irisschema = (path_irisschema.startsWith("/")) ? path_base + path_irisschema.substring(1) : path_base + path_irisschema;
			// With an empty base, new File("") resolves its absolute path to the current working
			// directory.
			System.out.println("Running instance " + name_instance.trim() + " from " + (new File(path_base.trim())).getAbsolutePath());

			// These checks only report. A missing file is printed as not found and startup carries
			// on, so how a missing configuration is handled is left to IrisSession.
			File f = null;
			f = new File(path_webconfig);
			if (f.exists()){
				System.out.println("Server configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Server configuration not found.");
			}
			f = new File(path_webrouting);
			if (f.exists()){
				System.out.println("Routing configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Routing configuration not found.");
			}
			f = new File(path_webcontainers);
			if (f.exists()){
				System.out.println("Container configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Container configuration not found.");
			}
			f = new File(path_webapplications);
			if (f.exists()){
				System.out.println("Servlet configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Servlet configuration not found.");
			}
			f = new File(path_webengines);
			if (f.exists()){
				System.out.println("Web service engine configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Web service engine configuration not found.");
			}
			f = new File(path_webservices);
			if (f.exists()){
				System.out.println("Web services configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Web services configuration not found.");
			}
			f = new File(path_webendpoints);
			if (f.exists()){
				System.out.println("Endpoint configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Endpoint configuration not found.");
			}
			f = new File(path_webstartpoints);
			if (f.exists()){
				System.out.println("Startpoint configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Startpoint configuration not found.");
			}
			f = new File(path_webip);
			if (f.exists()){
				System.out.println("IP address restrictions found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("IP address restrictions not found.");
			}
			f = new File(path_webmime);
			if (f.exists()){
				System.out.println("MIME configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("MIME configuration not found.");
			}
			f = new File(path_webjdbc);
			if (f.exists()){
				System.out.println("JDBC configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("JDBC configuration not found.");
			}
			f = new File(path_websql);
			if (f.exists()){
				System.out.println("SQL web services configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("SQL web services configuration not found.");
			}
			f = new File(path_webcmp);
			if (f.exists()){
				System.out.println("Web workflow configuration found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Web workflow configuration not found.");
			}
			f = new File(path_webrule);
			if (f.exists()){
				System.out.println("Web rules configuration found in  " + f.getAbsolutePath());
			}
			else{
				System.out.println("Web rules configuration not found.");
			}
			f = new File(path_webaction);
			if (f.exists()){
				System.out.println("Web rules configuration found in  " + f.getAbsolutePath());
			}
			else{
				System.out.println("Web rules configuration not found.");
			}
			// File.exists is true for a regular file as well as a directory, so this check does
			// not confirm that the schema path is a directory.
			f = new File(path_irisschema);
			if (f.exists()){
				System.out.println("Schema validation directory found in " + f.getAbsolutePath());
			}
			else{
				System.out.println("Schema validation directory not found.");
			}
			System.out.println();

			// This only probes whether the provider class can be loaded. The result is printed and
			// not otherwise used, and a missing class does not stop startup.
			try{
				Class.forName("com.sun.net.ssl.internal.ssl.Provider");
			}
			catch(Exception ex){
				System.out.println("Class \"com.sun.net.ssl.internal.ssl.Provider\" not found.");
			}
			//Let the engine begin initialization.
    		IrisSession is = new IrisSession(path_base, path_webconfig, path_webrouting, path_webcontainers, path_webapplications, path_webengines,   path_webservices, path_webendpoints, path_webstartpoints, path_webip, path_webmime, path_webjdbc, path_websql, path_webcmp, 	path_webrule, path_webaction, path_dbschema, path_irisschema, path_control, name_instance);
	    	// The constructor call above takes arguments in a different order from the one they
	    	// were parsed in: ip comes before mime, and control comes last, just before the
	    	// instance name. Because run is called on this thread, main returns only after the
	    	// session's run returns or throws.
	    	is.run();
		}
		catch(Exception ex){
			// printStackTrace writes to standard error, which the redirection above does not
			// change, so failures stay on the console even when a log file is given.
			ex.printStackTrace();
			System.exit(-1);
		}
	}
}
