/*
 * Scans a class directory every two seconds. For each file that is new, or that has a later
 * modification time than last seen, it rebuilds the class loader and loads, instantiates and
 * initializes that class as a ServerEPJAVAInterface. run loops over listDirectory, which recurses
 * into subdirectories and records a timestamp for each path in hmap_timestamp. loadClass turns the
 * file path into a class name by cutting it at the context string.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAInterface;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.LibraryLoader;

import java.io.File;
import java.util.HashMap;

public class TestMonitor {
	
	private ClassLoader cl;
	private String classjar;
	private String classdir;
	private String context;
	/**
	 * Maps each absolute file path to its last seen modification time; entries are never removed,
	 * so a deleted file keeps its old entry.
	 */
	private HashMap<String, Long> hmap_timestamp = new HashMap<String, Long>();
	
	public TestMonitor(String classjar, String classdir, String context) throws Exception {
		
		this.classjar = classjar;
		this.classdir = classdir;
		this.context = context; 
		
		// This loader is replaced in loadClass before every load.
		cl = LibraryLoader.initiate(this.classjar, this.classdir, null);  
		
	}
	
	
	public void run() {
		// The loop never ends. An interrupt during the sleep is ignored and the scan still runs.
		while (true) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				
			}
			try {
				File classdir_ = new File(classdir);
				listDirectory(classdir_);
			} catch (Exception ex) {
				// A failed pass is printed and the next pass, two seconds later, starts the scan
				// again.
				ex.printStackTrace();
			}
		}
	}
	
	public void listDirectory(File directory) throws Exception {
		
		File[] files = FileTools.listDirectory(directory.getPath());
		for (File file : files) {

			if (file.isDirectory()) {
				listDirectory(file);
			} else {
				
				System.out.println(file.getAbsolutePath());
				
				//*********************************************
				// Determine timestamp
				//*********************************************
				
				String filepath = file.getAbsolutePath();
				long modified = file.lastModified();
				
				//***************************************************
				// Check if file has appeared for the first time...
				//***************************************************
				
				if (!hmap_timestamp.containsKey(filepath)) {
					// The timestamp is stored before loadClass runs, so a file whose load throws
					// is not tried again until it changes. The throw also ends the rest of that
					// pass. On the first pass every existing file counts as new, so all of them
					// are loaded at start-up.
					hmap_timestamp.put(filepath, modified);
					loadClass(filepath);
					
				} else {
					
					//**************************************************************
					// Otherwise check if the newer timestamp is newer than the 
					// previous timestamp.  The newer one has presumably being 
					// recompiled/re-deployed into the system.
					//**************************************************************
					
					if (modified>hmap_timestamp.get(filepath).longValue()) {
						
						hmap_timestamp.put(filepath, modified);
						loadClass(filepath);
						
					}
					
				}
				
				
			}
			
		}
		
	}
	
	public void loadClass(String klazzname) throws Exception {
		
		// Example: /x/bin/a/b/C.class with context a.b.C loses .class, becomes .x.bin.a.b.C once
		// slashes turn to dots, and cutting at the last match of context leaves a.b.C. When
		// context is absent, the whole dotted path is kept.
		if (klazzname.endsWith(".class")) {
			klazzname = klazzname.substring(0, klazzname.lastIndexOf("."));
		}
		klazzname = klazzname.replaceAll("/", ".");
		
		int pos = klazzname.lastIndexOf(context);
		if (pos>=0) {
			klazzname = klazzname.substring(pos);
		}
		//******************************************************************
		// Refresh the classloader
		//******************************************************************
		cl = LibraryLoader.initiate(classjar, classdir, null);  
		
		Class<?> klazz = cl.loadClass(klazzname);
		// newInstance needs a public no-argument constructor. A class that does not implement
		// ServerEPJAVAInterface throws ClassCastException here.
		ServerEPJAVAInterface sci = (ServerEPJAVAInterface) klazz.newInstance();
		sci.initialize();
		
		
	}
	
		public static void main(String args[]) {
		
			try {
				String classjar = "";
				String classdir = args.length > 0 ? args[0] : "/Users/devuser/Documents/workspace/DSPCV3.9/TextMagicClient/bin";
				// context is a full class name, so only the file for that one class reduces to a
				// short class name.
				String context = "com.braledex.textmagic.SendTextMessage";
				
				TestMonitor tm = new TestMonitor(classjar , classdir, context);
				tm.run();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}

	
}
