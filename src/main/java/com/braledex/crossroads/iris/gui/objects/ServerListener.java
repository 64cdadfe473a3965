/*
 * Describes one server listener: a name, bind IP, SSL and enabled flags, a growing list of ports,
 * and key store settings set separately.
 */
package com.braledex.crossroads.iris.gui.objects;

import java.util.ArrayList;

public class ServerListener
{
	private String name;
	private String ip;
	private boolean ssl;
	private boolean enabled;
	/**
	 * Ports are kept in the order added, and duplicates are kept.
	 */
	private ArrayList <Integer> ports;
	
	private String ksPath;
	private String ksPass;
	/**
	 * These three stay null until setSSL is called, whatever the ssl flag passed to the
	 * constructor.
	 */
	private String ctx;
	
	public ServerListener (String name, String ip, boolean ssl, boolean enabled)
	{
		this.name = name;
		this.ip = ip;
		this.ssl = ssl;
		this.enabled = enabled;
		ports = new ArrayList ();
	}
	
	public void addListeningPort (int port)
	{
		ports.add (port);
	}
	
	/**
	 * Only stores the key store path, password and context; it does not change the ssl flag, so
	 * isSSL still reports the constructor value.
	 */
	public void setSSL (String ksPath, String ksPass, String ctx)
	{
		this.ksPath = ksPath;
		this.ksPass = ksPass;
		this.ctx = ctx;
	}
	
	public String getName() { return name; }
	
	public String getBindIP () { return ip; }
	
	public boolean isSSL () { return ssl; }
	
	public boolean isEnabled () { return enabled; }
	
	public int getListeningPortsCount () { return ports.size(); }
	
	/**
	 * Copies the boxed ports into a new int array in insertion order; adding 8080 and then 8443
	 * gives {8080, 8443}, and no ports gives an empty array.
	 */
	public int[] getListeningPorts ()
	{
		int iports[] = new int [ports.size()];
		for (int i = 0; i < ports.size(); i++)
		{
			iports [i] = (int)ports.get (i);
		}
		return iports;
	}
	
	public String getKeyStorePath () { return ksPath; }
	
	public String getKeyStorePassword () { return ksPass; }
	
	public String getContext () { return ctx; }
}
