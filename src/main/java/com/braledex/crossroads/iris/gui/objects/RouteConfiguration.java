/*
 * Groups the routing groups of one environment with the environment string and the path of their
 * source file.
 */
package com.braledex.crossroads.iris.gui.objects;

public class RouteConfiguration
{
	private String env;
	private String path;
	private RouteGroup routes[];
	
	public RouteConfiguration (String env, String path, RouteGroup routes[])
	{
		this.env = env;
		this.path = path;
		// The array is stored as passed; getRoutingGroups returns the same reference.
		this.routes = routes;
	}
	
	public final String getEnvironment() { return env; }
	public final String getPath() { return path; }
	public final RouteGroup[] getRoutingGroups() { return routes; }
}
