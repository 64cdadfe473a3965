/*
 * Contract for reading a web application by name, adopting another table's application map, and
 * exposing that map.
 */
package com.braledex.crossroads.iris.tables;

import java.util.concurrent.ConcurrentHashMap;

public interface WebApplicationTableImpl
{
	public abstract WebApplicationObject getWebApplication(String name);
	public abstract void updateApplications(WebApplicationTableImpl wt);
	public abstract ConcurrentHashMap<String,WebApplicationObject> getApplications();
}
