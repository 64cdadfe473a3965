/*
 * Collects a server's configuration for one environment: the server instances plus the
 * performance, logging and housekeeping settings, with the path of their source file. The
 * constructor stores each argument as given and the getters return the same references, so the
 * instance array is shared with whoever built it. Nothing here checks for null parts.
 */
package com.braledex.crossroads.iris.gui.objects;

public class ServerConfiguration
{
	private String env;
	private String path;
	private ServerInstance instances[];
	private ServerPerformance performance;
	private ServerLogging logging;
	private ServerHousekeeping housekeep;
	
	/**
	 * The argument order here differs from the getter order only in naming; each value is returned
	 * unchanged by its matching getter.
	 */
	public ServerConfiguration (String env, String path, ServerInstance instances[], ServerPerformance performance, ServerLogging logging, ServerHousekeeping housekeep)
	{
		this.env = env;
		this.path = path;
		this.instances = instances;
		this.performance = performance;
		this.logging = logging;
		this.housekeep = housekeep;
	}
	
	public String getEnvironment () { return env; }
	public String getPath () { return path; }
	
	public ServerInstance[] getServerInstances () { return instances; }
	
	public ServerPerformance getServerPerformance () { return performance; }
	
	public ServerLogging getServerLogging () { return logging; }
	
	public ServerHousekeeping getServerHousekeeping () { return housekeep; }
}
