/*
 * Starts the logger from the command line. main turns up to seven optional arguments into paths
 * under one base folder, prints a header, tries to load a provider class by name, then builds an
 * ApostleSession and hands control to its run method. Any exception from path handling, session
 * construction or run is printed and ends the process with status -1.
 */
package com.braledex.crossroads.iris.apostle;

import java.net.InetAddress;

/**
 * <p>Apostle program class</p>
 */
public class ApostleService {
    
    /**
     * <p>To display copyright and system information</p> 
     */
    public static void printCopyright() {
        // Prints a fixed banner, then a few lines of host and JVM details read from the system
        // properties.
        System.out.println(""
                + "\n\nExamplecorp Apostle Logger\n"
                + "Examplecorp Digital Switch (SDS)\n"
                + "Fenghuang Engine Version 3.47 20181024\n"
                + "Phoenix Engine Version 5.24 20181010 PD\n"
                + "Iris Engine Version 7.89 20181123 PD\n"
                + "CONNECTED @ API\n"
                + "e-mail: support@examplecorp.example\n"
                + "(C) Copyright Examplecorp, 2016.\n");
        // If the local host name can't be resolved, the exception is swallowed and only the
        // computer-name line is left out.
        try {
            System.out.println("Computer name: " + InetAddress.getLocalHost().getHostName());        
        }
        catch (Exception ex) {}
        // String concatenation prints "null" for any system property that isn't set, so these
        // lines always print.
        System.out.println("Operating system: " 
                + System.getProperty("os.name") 
                + " " 
                + System.getProperty("os.version"));
        System.out.println("Java version: " 
                + System.getProperty("java.vendor") 
                + " " 
                + System.getProperty("java.vm.version") 
                + " " 
                + System.getProperty("java.version"));
        System.out.println("Character Encoding: " 
                + System.getProperty("file.encoding")
                + " "
                + System.getProperty("file.encoding.pkg")
                + "\n");
    }
    
    /**
     * <p>To resolve the start up paths and launch the Apostle session.</p>
     * 
     * @param args input arguments, each optional and relative to the base path except the base path itself
     * <ul>
     * <li>base home path</li>
     * <li>webconfig.xml</li>
     * <li>webengines.xml</li>
     * <li>webrules.xml</li>
     * <li>webactions.xml</li>
     * <li>db schema definition folder</li>
     * <li>schema definition folder</li>
     * </ul>
     */
    public static void main(String[] args) {
        // Each path below starts from a default, may be replaced by its argument, and is then
        // joined to the base path.
        String path_base;
        String path_webconfig;
        String path_webengines;
        String path_webrule;
        String path_webaction;
        String path_dbschema;
        String path_irisschema;

        try {
            // To pass in base home path 
            path_base = "CBI";        
            // An empty argument keeps the default, so a caller can skip one position with "" and
            // still pass later ones. The length check runs before trim: a whitespace-only base
            // replaces the default and then trims to "".
            if (args.length >= 1 && args[0].length() > 0) {
                path_base = args[0];
            }                        
            path_base = path_base.trim();
            // A trailing slash is added only to a non-empty base, so "/opt/app" becomes
            // "/opt/app/". An empty base stays empty, and the paths below then resolve against the
            // working directory.
            if (path_base.length() > 0) {
                path_base = (path_base.endsWith("/") ? path_base : path_base + "/");
            }
            
            // To pass in webconfig.xml
            path_webconfig = "iris_cfg/webconfig.xml";        
            if (args.length >= 2 && args[1].length() > 0) {
                path_webconfig = args[1];
            }
            // A single leading slash is dropped, so every path stays under the base. With base
            // "/opt/app/", "/cfg/web.xml" and "cfg/web.xml" both become "/opt/app/cfg/web.xml".
            path_webconfig = (path_webconfig.startsWith("/") 
                    ? path_base + path_webconfig.substring(1) 
                    : path_base + path_webconfig);
            
            // To pass in webengines.xml
            path_webengines = "iris_cfg/webengines.xml";        
            if (args.length >= 3 && args[2].length() > 0) {
                path_webengines = args[2];
            }                        
            path_webengines = (path_webengines.startsWith("/") 
                    ? path_base + path_webengines.substring(1) 
                    : path_base + path_webengines);            
            
            // To pass in webrules.xml
            path_webrule = "iris_cfg/webrules.xml";        
            if (args.length >= 4 && args[3].length() > 0) {
                path_webrule = args[3];
            }                        
            path_webrule = (path_webrule.startsWith("/") 
                    ? path_base + path_webrule.substring(1) 
                    : path_base + path_webrule);                        
            
            // To pass in webactions.xml
            path_webaction = "iris_cfg/webactions.xml";        
            if (args.length >= 5 && args[4].length() > 0) {
                path_webaction = args[4];
            }                        
            path_webaction = (path_webaction.startsWith("/") 
                    ? path_base + path_webaction.substring(1) 
                    : path_base + path_webaction);            
            
            // To pass db schema definition folder
            path_dbschema = "iris_cfg/dbschema";        
            if (args.length >= 6 && args[5].length() > 0) {
                path_dbschema = args[5];
            }                        
            // The dbschema default has no trailing slash; ApostleSession adds one before handing
            // the folder to its MessageLoader.
            path_dbschema = (path_dbschema.startsWith("/") 
                    ? path_base + path_dbschema.substring(1) 
                    : path_base + path_dbschema);                                    
            
            // To pass schema definition folder
            path_irisschema = "iris_cfg/schemas/";
            // This default ends in a slash. An argument given here is joined as typed, with no
            // slash added.
            if (args.length >= 7 && args[6].length() > 0) {
                path_irisschema = args[6];
            }                        
            path_irisschema = (path_irisschema.startsWith("/") 
                    ? path_base + path_irisschema.substring(1) 
                    : path_base + path_irisschema);                        
            
            // To print out headers
            printCopyright();
                        
            // Load the SunJSSE provider class
            try {
                // Class.forName loads and initialises the class by name. A missing class is only
                // reported, and startup goes on.
                Class.forName("com.sun.net.ssl.internal.ssl.Provider");                        
            }
            catch (Exception ex) {
                // Report and carry on if the class load fails
                System.out.println("Class \"com.sun.net.ssl.internal.ssl.Provider\" not found.");
            }
            
            // To create ApostleSession
            ApostleSession apostle = new ApostleSession(
                    path_base,
                    path_webconfig,
                    path_webengines, 
                    path_webrule,
                    path_webaction, 
                    path_dbschema,
                    path_irisschema);            
            // run blocks until shutdown and ends the JVM itself, so nothing after this call runs
            // on a normal exit.
            apostle.run();
        } 
        catch (Exception ex) {
            // Constructor failures, such as a configuration file that fails XSD validation, land
            // here and end the process with status -1.
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
