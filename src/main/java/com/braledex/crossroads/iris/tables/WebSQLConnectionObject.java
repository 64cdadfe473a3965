/*
 * Holds the name, URL, driver, JAR, user and password of one SQL connection in final fields; the
 * constructor sets them once, and the getters return them as given with no check for null or empty
 * values.
 */
package com.braledex.crossroads.iris.tables;

public class WebSQLConnectionObject
{
	private final String nam;
	private final String url;
	private final String drv;
	private final String jar;
	private final String usr;
	private final String pwd;

	public WebSQLConnectionObject(
		String nam, String url, String drv, String jar, String usr, String pwd
	) {
		this.nam  = nam;
		this.url  = url;
		this.drv  = drv;
		this.jar  = jar;
		this.usr  = usr;
		this.pwd  = pwd;
	}

	public final String getName()     { return this.nam; }

	public final String getURL()      { return this.url; }

	public final String getDriver()   { return this.drv; }

	public final String getJAR()      { return this.jar; }

	public final String getUser()     { return this.usr; }

	public final String getPassword() { return this.pwd; }
}
