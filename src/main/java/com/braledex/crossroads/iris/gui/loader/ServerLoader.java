/*
 * Builds server instances from the web configuration: each Servers element becomes an instance,
 * and each of its Server elements a listener with address, flags, ports and optional SSL settings.
 * hasDuplicatePorts then checks one instance and throws as soon as a port number repeats across
 * its listeners.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.exceptions.DuplicatePortException;
import com.braledex.crossroads.iris.gui.objects.ServerInstance;
import com.braledex.crossroads.iris.gui.objects.ServerListener;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class ServerLoader {
	
	public static final ServerInstance[] loadServerList(String env) throws Exception {

		XMLElement eIris = ConfigurationLoader.loadWebConfigurationFile(env);						
				
		return loadServerList(eIris);

	}
	
	public static final ServerInstance[] loadServerList(XMLElement eIris) throws Exception {

		ArrayList<ServerInstance> instances = new ArrayList<ServerInstance>();	
		
		ArrayList<XMLElement> eServers = eIris.getChildren("Servers");
		for(XMLElement eServer:eServers) {			
			
			ServerInstance instance = new ServerInstance(eServer.getAttribute("Name"));
			
			ArrayList<XMLElement> eListeners = eServer.getChildren("Server");
			for(XMLElement eListener:eListeners) {
				
				// Boolean.parseBoolean yields true only for "true" in any letter case, so an
				// absent or misspelt SSL or Enabled attribute means false.
				ServerListener listener = new ServerListener(eListener.getAttribute("Name"),
						                                     eListener.getAttribute("Ip"),
						                                     Boolean.parseBoolean(eListener.getAttribute("SSL")),
						                                     Boolean.parseBoolean(eListener.getAttribute("Enabled")));
				
				ArrayList<XMLElement> ePorts = eListener.getChildren("Port");
				for(XMLElement ePort:ePorts) {
					
					// Each Port element's text must be an integer, or NumberFormatException ends
					// the load.
					listener.addListeningPort(Integer.parseInt(ePort.getValue()));
					
				}
				
				XMLElement eSSL = eListener.getChild("SSL");
				// The SSL child is read apart from the SSL attribute, and when it is present its
				// KeystorePath, KeystorePassword and Context children are all read without a
				// check.
				if(eSSL!=null) {
					               
					listener.setSSL(eSSL.getChild("KeystorePath").getValue(),
								    eSSL.getChild("KeystorePassword").getValue(),
			                        eSSL.getChild("Context").getValue());
					
				}
				
				instance.addListener(listener);
				
			}						
			
			instances.add(instance);
			
		}
				
		ServerInstance[] ainstances = new ServerInstance[instances.size()];
		instances.toArray(ainstances);
		
		return ainstances;
		
	}
	
	/**
	 * Ports are compared only within the given instance: for example, listeners with ports 80 and
	 * 443, then 80, throw "Duplicate port 80 in server instance ..." at the second 80. A port
	 * repeated inside one listener counts too, and returning normally means there were no repeats.
	 */
	public static void hasDuplicatePorts(ServerInstance instance) throws DuplicatePortException {
		
		ArrayList<Integer> aports = new ArrayList<Integer>();
		
		ServerListener[] listeners = instance.getListeners();
		for(ServerListener sli:listeners) {
		
			int[] ports = sli.getListeningPorts();
			for(int p:ports) {
				
				if(aports.contains(p)) {
					
					throw new DuplicatePortException("Duplicate port "+p+" in server instance "+instance.getName()+".");
					
				}
				else {
					
					aports.add(p);
					
				}
								
			}
			
		}
		
	}

}
