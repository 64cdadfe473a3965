package com.braledex.crossroads.iris.gui.objects;

/**
 * A SQL route with type "sql", no sub type and a limit of 0; the resource is stored unchanged.
 */
public class RouteWebServiceSQL extends RouteURI
{
	public static final String TYPE = "sql";
	
	public RouteWebServiceSQL (String uri, String res)
	{
		super (uri, res);
	}
	
	public String getType() { return TYPE; }
	public String getSubType () { return null; }
	public int getLimit () { return 0; }
}
