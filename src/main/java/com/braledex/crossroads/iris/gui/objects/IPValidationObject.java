/*
 * Holds one IP validation rule: a type string, whether matching addresses are allowed, and the
 * start and end of the range.
 */
package com.braledex.crossroads.iris.gui.objects;

public class IPValidationObject
{
	private String type;
	private boolean allowed;
	private String start;
	private String end;
	
	/**
	 * Start and end are kept as raw strings; nothing here parses them or checks that start does
	 * not exceed end.
	 */
	public IPValidationObject (String type, boolean allowed, String start, String end)
	{
		this.type = type;
		this.allowed = allowed;
		this.start = start;
		this.end = end;
	}
	
	public final String getIPType() { return type; }
	public final boolean isAllowed() { return allowed; }
	public final String getIPStartRange() { return start; }
	public final String getIPEndRange() { return end; }
}
