/*
 * Gives read access to the cached application class for a context.
 */
package com.braledex.crossroads.iris.servers;

import com.braledex.crossroads.iris.foundation.ServerApplicationObject;

public interface ServerClasspathMonitorInterface {

	public ServerApplicationObject getKlazz(String context);
	
}
