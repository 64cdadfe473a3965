/*
 * Endpoint settings made of a name, a message type, a thread count and a list of application
 * entries; as an EndpointObjectChildImpl it can serve as an EndpointObject's child.
 */
package com.braledex.crossroads.iris.foundation;

import java.util.ArrayList;

public class EndpointJAVAObject implements EndpointObjectChildImpl
{

	private String name;
	private String messagetype;
	private int threadCount;
	private ArrayList<EndpointJAVAObjectApplication> apps;

	public EndpointJAVAObject(String name, String messagetype, int threadCount, ArrayList<EndpointJAVAObjectApplication> apps)
	{
		this.name=name;
		this.messagetype=messagetype;
		this.threadCount=threadCount;
		this.apps=apps;
	}

	public final String getName()
	{
		return name;
	}

	public final String getMessageType()
	{
		return messagetype;
	}

	public final int getThreadCount()
	{
		return threadCount;
	}
	
	/**
	 * Returns the list passed to the constructor, so any change to it is seen by every holder of
	 * this object.
	 */
	public final ArrayList<EndpointJAVAObjectApplication> getApplications()
	{
		return apps;
	}

}
