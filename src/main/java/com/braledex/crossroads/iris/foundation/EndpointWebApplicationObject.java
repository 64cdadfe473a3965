/*
 * Pairs a web service name with an application name; the getters expose these fields as
 * getServiceName and getApplicationName.
 */
package com.braledex.crossroads.iris.foundation;

public class EndpointWebApplicationObject
{

	private String webservice;
	private String application;

	public EndpointWebApplicationObject(String webservice, String application)
	{
		this.webservice=webservice;
		this.application=application;
	}

	public final String getServiceName()
	{
		return webservice;
	}

	public final String getApplicationName()
	{
		return application;
	}

}
