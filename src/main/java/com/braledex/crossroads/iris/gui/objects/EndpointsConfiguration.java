/*
 * Groups the endpoints loaded for one environment with the environment string and the file path
 * they came from.
 */
package com.braledex.crossroads.iris.gui.objects;

public class EndpointsConfiguration
{
	private String env;
	private String path;
	private Endpoint endpoints[];
	
	public EndpointsConfiguration (String env, String path, Endpoint[] endpoints)
	{
		this.env = env;
		this.path = path;
		// The array is stored as passed and returned as the same reference by getEndpoints.
		this.endpoints = endpoints;
	}
	
	public final String getEnvironment() { return env; }
	public final String getPath() { return path; }
	public Endpoint[] getEndpoints() { return endpoints; }
}
