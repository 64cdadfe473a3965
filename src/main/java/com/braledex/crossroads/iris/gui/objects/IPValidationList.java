/*
 * Holds a named IP validation list with an enabled flag and separate arrays of IPv4 and IPv6
 * rules, exactly as passed to the constructor.
 */
package com.braledex.crossroads.iris.gui.objects;

public class IPValidationList
{
	private String name;
	private boolean enabled;
	
	private IPValidationObject ipv4[];
	private IPValidationObject ipv6[];
	
	/**
	 * No check ties the rules in either array to the version its name suggests; both arrays are
	 * stored as passed.
	 */
	public IPValidationList (String name, boolean enabled, IPValidationObject ipv4[], IPValidationObject ipv6[])
	{
		this.name = name;
		this.enabled = enabled;
		this.ipv4 = ipv4;
		this.ipv6 = ipv6;
	}
	
	public final String getName() { return name; }
	public final boolean isEnabled() { return enabled; }
	public final IPValidationObject[] getIPv4ValidationList() { return ipv4; }
	public final IPValidationObject[] getIPv6ValidationList() { return ipv6; }
}
