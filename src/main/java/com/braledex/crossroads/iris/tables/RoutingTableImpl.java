/*
 * Contract for a route lookup by host and URI, plus access to the index, route and cache maps that
 * updateRoutes uses to take over another table's state.
 */
package com.braledex.crossroads.iris.tables;

import java.util.ArrayList;
import java.util.HashMap;

public interface RoutingTableImpl
{
	public abstract RoutingObject getRoute(String host, String uri);
	public abstract void updateRoutes(RoutingTableImpl rt);
	public abstract HashMap<String,ArrayList<String>> getIndex();
	public abstract HashMap<String,RoutingObject> getRoute();
	public abstract HashMap<String,RoutingObject> getCache();
}
