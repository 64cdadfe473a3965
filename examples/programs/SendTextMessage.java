package com.braledex.textmagic;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAInterface;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;

/**
 * The application class that temp/TestMonitor watches (its context com.braledex.textmagic.SendTextMessage):
 * says each time TestMonitor loads it.
 */
public class SendTextMessage implements ServerEPJAVAInterface {

	public void initialize() throws Exception {
		System.out.println("SendTextMessage initialized by " + getClass().getClassLoader());
	}

	public ServerEPJAVAResponse execute(ServerEPJAVARequest rq) throws Exception {
		return null;
	}

	public void shutdown() throws Exception {
	}
}
