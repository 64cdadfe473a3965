/*
 * Lifecycle a Java endpoint implements: initialize, execute per request, then shutdown, driven by
 * ServerEPJAVACallable.
 */
package com.braledex.crossroads.iris.servers.endpoints.application;

public interface ServerEPJAVAInterface {

	public void initialize() throws Exception;
	
	public ServerEPJAVAResponse execute(ServerEPJAVARequest rq) throws Exception;
	
	public void shutdown() throws Exception;
}
