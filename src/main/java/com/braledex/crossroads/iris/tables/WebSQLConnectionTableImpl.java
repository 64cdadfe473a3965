/*
 * Contract for looking up SQL connections by name, checking whether a name is registered, and
 * adopting or exposing the connection map.
 */
package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

public interface WebSQLConnectionTableImpl
{
	public abstract WebSQLConnectionObject getSQLConnection(String name);
	public abstract void updateSQLConnections(WebSQLConnectionTableImpl wt);
	public abstract HashMap<String,WebSQLConnectionObject> getSQLConnections();
	public abstract boolean isConnectionRegistered(String name);
}
