/*
 * Holds one endpoint's settings as passed to the constructor: identity, an array of remote
 * addresses, local binding, flags, two integer settings and a RetrievalKey. It has only getters,
 * so its values stay fixed after construction.
 */
package com.braledex.crossroads.iris.gui.objects;

public class Endpoint
{
	private String name;
	private String type;
	private boolean isEnabled;
	
	/**
	 * Holds the caller's array itself, so later changes to its elements show through getRemote.
	 */
	private Remote remote[];
	
	private String localIP;
	private int localPort;
	private boolean isFailFast;
	private boolean isSSL;
	private int initialType;
	private int initialLength;
	private boolean isAllowZero;
	private RetrievalKey retrieval;
	
	/**
	 * Stores each argument directly, without copying or checking; null or empty arrays are kept as
	 * given.
	 */
	public Endpoint (	String name, String type, boolean isEnabled,
						Remote remote[],
						String localIP, int localPort, boolean isFailFast, boolean isSSL,
						int initialType, int initialLength, boolean isAllowZero,
						RetrievalKey retrieval)
	{
		this.name = name;
		this.type = type;
		this.isEnabled = isEnabled;
		this.remote = remote;
		this.localIP = localIP;
		this.localPort = localPort;
		this.isFailFast = isFailFast;
		this.isSSL = isSSL;
		this.initialType = initialType;
		this.initialLength = initialLength;
		this.isAllowZero = isAllowZero;
		this.retrieval = retrieval;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getType() { return type; }
	
	public boolean isEnabled() { return isEnabled; }
	
	public Remote[] getRemote()
	{
		return remote;
	}
	
	public String getLocalIP() { return localIP; }
	public int getLocalPort() { return localPort; }
	public boolean isFailFast() { return isFailFast; }
	public boolean isSSL() { return isSSL; }
	public int getInitialType() { return initialType; }
	public int getInitialLength() { return initialLength; }
	/**
	 * Reports the isAllowZero flag passed to the constructor.
	 */
	public boolean isAllowZeroLengthEcho() { return isAllowZero; }
	public RetrievalKey getRetrievalKey() { return retrieval; }
}
