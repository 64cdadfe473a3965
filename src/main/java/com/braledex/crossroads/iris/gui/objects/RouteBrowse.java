package com.braledex.crossroads.iris.gui.objects;

public class RouteBrowse extends RouteURI
{
	public static final String TYPE = "file";
	
	private String sub;
	
	public RouteBrowse (String uri, String res)
	{
		// The two-argument form leaves the sub type null.
		this (uri, res, null);
	}
	
	public RouteBrowse (String uri, String res, String sub)
	{
		super (uri, res);
		this.sub = sub;
		String resolved = getResource ();
		
		if (!resolved.startsWith ("file://"))
		{
			setResource ("file://" + resolved);
		}
	}
	
	public String getType () { return TYPE; }
	public String getSubType () { return sub; }
	public int getLimit () { return 0; }
}
