/*
 * Groups the IP validation lists of one environment with the environment string and the path of
 * their source file.
 */
package com.braledex.crossroads.iris.gui.objects;

public class IPValidationConfiguration
{
	private String env;
	private String path;
	
	private IPValidationList ips[];
	
	public IPValidationConfiguration (String env, String path, IPValidationList ips[])
	{
		this.env = env;
		this.path = path;
		// The array is stored as given and returned as the same reference.
		this.ips = ips;
	}
	
	public final String getEnvironment() { return env; }
	public final String getPath() { return path; }
	public final IPValidationList[] getIPValidationList() { return ips; }
}
