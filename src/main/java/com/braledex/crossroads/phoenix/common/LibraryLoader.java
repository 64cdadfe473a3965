/*
 * Creates a URLClassLoader over semicolon-separated jar paths and directory paths, jars first,
 * delegating to the given parent or, when that is null, to the system class loader.
 */
package com.braledex.crossroads.phoenix.common;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class LibraryLoader 
{
	public static ClassLoader initiate(String jarFilePath, String dirFilePath, ClassLoader klazzLoader) throws Exception
	{	
		return constructClassLoader(toURLArray(jarFilePath, dirFilePath), (klazzLoader == null) ? ClassLoader.getSystemClassLoader() : klazzLoader);
	}	
	
	private static final URL[] toURLArray(String jars, String dirs) throws Exception
	{	
		String[] pathJars = StringTools.tokenize(jars, ";");
		String[] pathDirs = StringTools.tokenize(dirs, ";");

		URL[] urls = new URL[pathJars.length + pathDirs.length];
		
		// x starts at -1 and is pre-incremented, so jars fill indexes from 0 and directories
		// follow right after them.
		int x = -1;
		
		for (int i = 0; i < pathJars.length; i++)
		{
			++x;
			urls[x] = new File(pathJars[i]).toURI().toURL();
		}
		
		for(int i=0; i<pathDirs.length; i++)
		{
			++x;
			urls[x] = new File(pathDirs[i]).toURI().toURL();
		}
		
		return urls;
	}	
	
	private static final ClassLoader constructClassLoader(URL[] urls, ClassLoader parent)
	{
		return new URLClassLoader(urls, parent);
	}
}
