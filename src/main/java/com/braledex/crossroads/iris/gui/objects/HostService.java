/*
 * Immutable pair of a host service name and its description, stored as given, with no checks or
 * trimming.
 */
package com.braledex.crossroads.iris.gui.objects;

public class HostService
{
	private final String name;
	private final String description;
	
	public HostService (String name, String description)
	{
		this.name = name;
		this.description = description;
	}
	
	public final String getName() { return name; }
	public final String getDescription() { return description; }
}
