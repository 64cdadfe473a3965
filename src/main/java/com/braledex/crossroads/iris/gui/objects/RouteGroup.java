package com.braledex.crossroads.iris.gui.objects;

import java.util.ArrayList;

/**
 * Collects routes for one hostname and port pair, adding them in call order to a list created
 * empty in the constructor.
 */
public class RouteGroup
{
	private String hostname;
	private int port;
	
	private ArrayList <RouteURI> aroutes;
	
	public RouteGroup (String hostname, int port)
	{
		this.hostname = hostname;
		this.port = port;
		
		aroutes = new ArrayList ();
	}
	
	public final void addRoute (RouteURI route)
	{
		aroutes.add (route);
	}
	
	/**
	 * Returns the live list, so changes a caller makes to it change this group's routes.
	 */
	public final ArrayList <RouteURI> getRoutes ()
	{
		return aroutes;
	}
	
	public final String getHostname() { return hostname; }
	public final int getPort() { return port; }
	
	/**
	 * A group is the default only when hostname is "*" and port is 0; "*" with port 80, or any
	 * other hostname with port 0, is not.
	 */
	public final boolean isDefault()
	{
		if (hostname.equalsIgnoreCase ("*") && port == 0) return true;
		return false;
	}
}
