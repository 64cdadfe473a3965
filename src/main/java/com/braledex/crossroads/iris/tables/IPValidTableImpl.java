/*
 * Contract for per-server IP tables: look up one by id, copy all of them from another table, and
 * decide whether an address is allowed at a given time.
 */
package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

public interface IPValidTableImpl {

	public IPValidTableObject getIPTable(String id);

	public void updateIPTable(IPValidTableImpl wt);

	public HashMap<String, IPValidTableObject> getIPTables();

	public boolean isAllowed(String server, String ip, long now);

}
