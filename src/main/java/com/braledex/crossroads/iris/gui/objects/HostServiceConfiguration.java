/*
 * Groups the host services of one environment with the environment string and the path of their
 * source file.
 */
package com.braledex.crossroads.iris.gui.objects;

public class HostServiceConfiguration
{
	private String env;
	private String path;
	private HostService services[];
	
	public HostServiceConfiguration (String env, String path, HostService services[])
	{
		this.env = env;
		this.path = path;
		// The array is stored as passed; getServices hands back that same reference.
		this.services = services;
	}
	
	public final String getEnvironment() { return env; }
	public final String getPath() { return path; }
	public final HostService[] getServices() { return services; }
}
