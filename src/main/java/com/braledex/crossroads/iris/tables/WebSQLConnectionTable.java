/*
 * Keeps WebSQLConnectionObjects by name in a HashMap guarded by the table's lock. Both
 * setSQLConnection overloads end in the field-level one, which builds a new object and replaces
 * any entry with the same name.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.gui.objects.WebSQLConnection;

import java.util.HashMap;

public class WebSQLConnectionTable
implements WebSQLConnectionTableImpl
{
	private volatile HashMap<String,WebSQLConnectionObject> hmap_connection =
		new HashMap<String,WebSQLConnectionObject>();

	@Override
	public final synchronized WebSQLConnectionObject getSQLConnection(String name)
	{
		return hmap_connection.get(name);
	}

	public final synchronized void setSQLConnection(WebSQLConnection ws)
	{
		setSQLConnection(
			ws.getName(),
			ws.getURL(),
			ws.getDriver(),
			ws.getJAR(),
			ws.getUser(),
			ws.getPassword()
		);
	}

	public final synchronized void setSQLConnection(
		String nam, String url, String drv, String jar, String usr, String pwd
	)
	{
		hmap_connection.put(
			nam,
			new WebSQLConnectionObject(nam,url,drv,jar,usr,pwd)
		);
	}

	@Override
	public final synchronized void updateSQLConnections(WebSQLConnectionTableImpl wt)
	{
		// Takes the map wt returns; the field is volatile so readers see the swap, and for a
		// WebSQLConnectionTable source both tables share one map.
		hmap_connection = wt.getSQLConnections();
	}

	@Override
	public final synchronized HashMap<String,WebSQLConnectionObject> getSQLConnections()
	{
		return hmap_connection;
	}

	@Override
	public final boolean isConnectionRegistered(String name)
	{
		// Checks only whether the name is a key in the current map.
		return hmap_connection.containsKey(name);
	}
}
