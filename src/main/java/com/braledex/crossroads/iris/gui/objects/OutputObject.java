/*
 * Bundles a data result with the environment and path it belongs to and an elapsed value, all as
 * given.
 */
package com.braledex.crossroads.iris.gui.objects;

public class OutputObject
{
	private String env;
	private String path;
	private byte data[];
	private long elapsed;
	
	public OutputObject (String env, String path, byte[] data, long elapsed)
	{
		this.env = env;
		this.path = path;
		this.data = data;
		// The byte array is stored as passed, so getData returns the caller's array itself.
		this.elapsed = elapsed;
	}
	
	public final String getEnvironment() { return env; }
	public final String getPath() { return path; }
	public final byte[] getData() { return data; }
	public final long getElapsed() { return elapsed; }
}
