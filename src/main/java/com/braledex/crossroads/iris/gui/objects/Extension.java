/*
 * Immutable pair of a file extension and its type string, both stored as given, nulls included.
 */
package com.braledex.crossroads.iris.gui.objects;

public class Extension
{
	private final String extension;
	private final String type;
	
	public Extension (String extension, String type)
	{
		this.extension = extension;
		this.type = type;
	}
	
	public final String getExtension() { return extension; }
	public final String getType() { return type; }
}
