/*
 * Holds one remote address as an IP string and a port number.
 */
package com.braledex.crossroads.iris.gui.objects;

public class Remote
{
	private String ip;
	private int port;
	
	public Remote (String ip, int port)
	{
		this.ip = ip;
		this.port = port;
	}
	
	public final String getRemoteIP() { return ip; }
	public final int getRemotePort() { return port; }
}
