package com.braledex.crossroads.iris.gui.objects;

import java.util.ArrayList;

/**
 * Names a server instance and collects its listeners in the order addListener is called, starting
 * from an empty list.
 */
public class ServerInstance
{
	private String name;
	private ArrayList<ServerListener> listeners;
	
	public ServerInstance (String name)
	{
		this.name = name;
		listeners = new ArrayList ();
	}
	
	public void addListener (ServerListener listener)
	{
		listeners.add (listener);
	}
	
	public String getName () { return name; }
	
	/**
	 * Reports the current number of listeners, so it matches the length of the array getListeners
	 * would return at the same moment.
	 */
	public int getListenersCount () { return listeners.size(); }
	
	public ServerListener[] getListeners ()
	{
		// Returns a fresh array each call, so changing it does not touch the instance's own list.
		ServerListener alisteners[] = new ServerListener [listeners.size()];
		listeners.toArray (alisteners);
		return alisteners;
	}
}
