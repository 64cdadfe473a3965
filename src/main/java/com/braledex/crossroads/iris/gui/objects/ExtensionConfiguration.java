/*
 * Groups an environment's extensions with the environment string and the path of the file they
 * came from.
 */
package com.braledex.crossroads.iris.gui.objects;

public class ExtensionConfiguration
{
	private String env;
	private String path;
	private Extension[] extensions;
	
	public ExtensionConfiguration (String env, String path, Extension[] extensions)
	{
		this.env = env;
		this.path = path;
		// The array is kept as given; getExtensions returns the same reference.
		this.extensions = extensions;
	}
	
	public final String getEnvironment() { return env; }
	public final String getPath() { return path; }
	public final Extension[] getExtensions() { return extensions; }
}
