package com.braledex.crossroads.iris.gui.objects;

/**
 * A web service route with type "webservice", no sub type and a limit of 0; the resource is stored
 * unchanged.
 */
public class RouteWebService extends RouteURI
{
	public static final String TYPE = "webservice";
	
	public RouteWebService (String uri, String res)
	{
		super (uri, res);
	}
	
	public String getType() { return TYPE; }
	public String getSubType () { return null; }
	public int getLimit () { return 0; }
}
