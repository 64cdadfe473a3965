/*
 * Derives database connection settings from the same validated websqlengines file that
 * WebSQLEngineLoader reads, taking only the name, URL, driver, driver jar path, user and password
 * of each WebSQLEngine element. File path, schema check and parsing are all delegated to
 * WebSQLEngineLoader, so both classes read exactly the same file.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.WebSQLConnection;
import com.braledex.crossroads.iris.gui.objects.WebSQLConnectionConfiguration;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class WebSQLConnectionLoader {
	
	public static final WebSQLConnectionConfiguration loadConnectionConfiguration(String env) throws Exception {

		XMLElement eIris = WebSQLEngineLoader.loadEngineConfigurationFile(env);

		WebSQLConnectionConfiguration config = new WebSQLConnectionConfiguration(env,WebSQLEngineLoader.getPath(env),loadConnections(eIris));
		
		return config;

	}
	
	public static final WebSQLConnection[] loadConnections(XMLElement eIris) throws Exception {

		ArrayList<WebSQLConnection> webconnections = new ArrayList<WebSQLConnection>();			
		
		XMLElement eWebEngines_ = eIris.getChild("WebSQLEngines");			
		ArrayList<XMLElement> eWebEngines = eWebEngines_.getChildren("WebSQLEngine");
		for(XMLElement eWeb:eWebEngines) {				
									
			// All five child elements are read without a presence check, so each engine element
			// must contain them.
			WebSQLConnection cn = new WebSQLConnection(eWeb.getAttribute("Name"),
					                                   eWeb.getChild("URL").getValue(),
					                                   eWeb.getChild("Driver").getValue(),
					                                   eWeb.getChild("JarFilePath").getValue(),
					                                   eWeb.getChild("User").getValue(),
					                                   eWeb.getChild("Password").getValue());

			webconnections.add(cn);
								
		}		
				
		// Connections keep the document order of their engine elements.
		WebSQLConnection[] webconnections_ = new WebSQLConnection[webconnections.size()];
		webconnections.toArray(webconnections_);
				
		return webconnections_;			
		
	}

	
    public static void main(String[] args) {
		
		try {
			
			// Uses the first argument as the environment folder, or else a fixed sample folder,
			// and prints each connection's name and jar path.
			WebSQLConnectionConfiguration config = WebSQLConnectionLoader.loadConnectionConfiguration(args.length > 0 ? args[0] : "/users/example/desktop/sampledemo/sample");
			
			WebSQLConnection[] connections = config.getConnections();
			
			for(WebSQLConnection connection:connections) {
				
				System.out.println(connection.getName());
				System.out.println(connection.getJAR());
				
			}
						
		} 
    	catch (Exception ex) {
			
    		ex.printStackTrace();			
			
		}
				
	}

}
