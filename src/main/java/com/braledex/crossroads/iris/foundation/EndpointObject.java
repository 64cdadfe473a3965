/*
 * Describes one configured endpoint: its name, type, enabled flag, message type, description and a
 * type-specific child, such as EndpointDTAQObject or EndpointJAVAObject, held through
 * EndpointObjectChildImpl.
 */
package com.braledex.crossroads.iris.foundation;

public class EndpointObject
{

	private String name;
	private String type;
	private boolean isEnabled;
	private String messagetype;
	private String description;
	private EndpointObjectChildImpl aeps;

	public EndpointObject(String name, String type, boolean isEnabled, String messagetype, String description, EndpointObjectChildImpl aeps)
	{
		this.name=name;
		this.type=type;
		this.isEnabled=isEnabled;
		this.messagetype=messagetype;
		this.description=description;
		this.aeps=aeps;
	}

	public final String getName()
	{
		return name;
	}

	public final String getType()
	{
		return type;
	}

	public final boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * Stored apart from the child's own getMessageType; nothing in this class keeps the two equal.
	 */
	public final String getMessageType()
	{
		return messagetype;
	}

	public final String getDescription()
	{
		return description;
	}

	/**
	 * Only the interface type comes back, so reaching type-specific settings requires a cast.
	 */
	public final EndpointObjectChildImpl getEndpointObject()
	{
		return aeps;
	}

}
