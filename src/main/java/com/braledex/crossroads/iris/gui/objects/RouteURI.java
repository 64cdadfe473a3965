package com.braledex.crossroads.iris.gui.objects;

/**
 * Base type of all routes: keeps a URI and a resource string that subclasses or callers may
 * replace through the setters. Each subclass supplies its type, sub type and limit.
 */
public abstract class RouteURI
{
	private String uri;
	private String res;
	
	public RouteURI (String uri, String res)
	{
		this.uri = uri;
		this.res = res;
	}
	
	public final void setURI (String uri) { this.uri = uri; }
	public final String getURI () { return uri; }
	
	public final String getResource () { return res; }
	public final void setResource (String res) { this.res = res; }
	
	public abstract String getType ();
	public abstract String getSubType ();
	public abstract int getLimit ();
}
