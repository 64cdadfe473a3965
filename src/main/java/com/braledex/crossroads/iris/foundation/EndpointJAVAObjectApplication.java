/*
 * Pairs a name with an application string, both fixed when the object is built.
 */
package com.braledex.crossroads.iris.foundation;

public class EndpointJAVAObjectApplication
{

	private String name;
	private String app;
	
	public EndpointJAVAObjectApplication(String name, String app)
	{
		this.name=name;
		this.app=app;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final String getApplication()
	{
		return app;
	}

}
