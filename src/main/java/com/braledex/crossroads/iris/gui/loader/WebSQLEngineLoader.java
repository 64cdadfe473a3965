/*
 * Reads an environment's web SQL engine file, validates it against its schema and builds one
 * WebSQLEngine per WebSQLEngine element. Each engine combines response and Phoenix settings with
 * database URL, driver, jar, credentials, connection count and a compression threshold.
 * loadEngineConfiguration chains loadEngineConfigurationFile and loadEngines, while
 * loadPhoenixData and loadAdditionalData fill the optional Phoenix properties.
 * WebSQLConnectionLoader reuses getPath and loadEngineConfigurationFile from here to read the same
 * file.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.PhoenixDataObject;
import com.braledex.crossroads.iris.foundation.PhoenixPropertiesObject;
import com.braledex.crossroads.iris.gui.objects.WebSQLEngine;
import com.braledex.crossroads.iris.gui.objects.WebSQLEngineConfiguration;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class WebSQLEngineLoader {
	
	public static final WebSQLEngineConfiguration loadEngineConfiguration(String env) throws Exception {

		XMLElement eIris = loadEngineConfigurationFile(env);

		WebSQLEngineConfiguration config = new WebSQLEngineConfiguration(env,getPath(env),loadEngines(eIris));
		
		return config;

	}
	
	public static final WebSQLEngine[] loadEngines(XMLElement eIris) throws Exception {

		ArrayList<WebSQLEngine> webengines = new ArrayList<WebSQLEngine>();			
		
		XMLElement eWebEngines_ = eIris.getChild("WebSQLEngines");			
		ArrayList<XMLElement> eWebEngines = eWebEngines_.getChildren("WebSQLEngine");
		for(XMLElement eWeb:eWebEngines) {				
									
			// Phoenix properties are optional here, and an engine without the element gets null.
			PhoenixPropertiesObject ppo = null;
			XMLElement ePhoenixProperties = eWeb.getChild("PhoenixProperties");	
			if(ePhoenixProperties!=null) {
				// When PhoenixProperties is present, its AdditionalData child is used without a
				// check, so it must exist too.
				ppo = new PhoenixPropertiesObject(loadPhoenixData(ePhoenixProperties),loadAdditionalData(ePhoenixProperties.getChild("AdditionalData")));
			}
			
			// Connections and Compression/MinimumSize must parse as ints, and a bad value throws
			// NumberFormatException so no engines are returned.
			WebSQLEngine en = new WebSQLEngine(eWeb.getAttribute("Name"),
					                     eWeb.getAttribute("Type"),					                  
					                     Boolean.parseBoolean(eWeb.getAttribute("Enabled")),
					                     eWeb.getChild("PreferredResponse").getValue(),
					                     eWeb.getChild("PhoenixPath").getValue(),
					                     ppo,
					                     eWeb.getChild("URL").getValue(),
					                     eWeb.getChild("Driver").getValue(),
					                     eWeb.getChild("JarFilePath").getValue(),
					                     eWeb.getChild("User").getValue(),
					                     eWeb.getChild("Password").getValue(),
					                     Integer.parseInt(eWeb.getChild("Connections").getValue()),
					                     Integer.parseInt(eWeb.getChild("Compression").getChild("MinimumSize").getValue()));					                  

			webengines.add(en);
								
		}		
				
		// Engines keep document order.
		WebSQLEngine[] webengines_ = new WebSQLEngine[webengines.size()];
		webengines.toArray(webengines_);
				
		return webengines_;			
		
	}

	/**
	 * Each Property child becomes a name/value pair in document order, and an element with none
	 * gives an empty array.
	 */
	public static final PhoenixDataObject[] loadPhoenixData(XMLElement ePhoenixData) throws Exception {
		
		ArrayList<PhoenixDataObject> phoenix = new ArrayList<PhoenixDataObject>();
		
		ArrayList<XMLElement> eProperties = ePhoenixData.getChildren("Property");
		
		for(XMLElement eProp:eProperties) {
			
			PhoenixDataObject pdo = new PhoenixDataObject(eProp.getAttribute("Name"),eProp.getAttribute("Value"));
			
			phoenix.add(pdo);
			
		}
		
		PhoenixDataObject[] phoenix_ = new PhoenixDataObject[phoenix.size()];
		phoenix.toArray(phoenix_);
		
		return phoenix_;
		
	}
	
	/**
	 * Each Field child gives an Id, Source and Value triple, and with none the result is an empty
	 * array.
	 */
	public static final AdditionalDataObject[] loadAdditionalData(XMLElement eAdditionalData) throws Exception {
		
		ArrayList<AdditionalDataObject> additional = new ArrayList<AdditionalDataObject>();
		
		ArrayList<XMLElement> eFields = eAdditionalData.getChildren("Field");
		
		for(XMLElement eFld:eFields) {
			
			AdditionalDataObject ado = new AdditionalDataObject(eFld.getAttribute("Id"),eFld.getAttribute("Source"),eFld.getAttribute("Value"));
			
			additional.add(ado);
			
		}
		
		AdditionalDataObject[] additional_ = new AdditionalDataObject[additional.size()];
		additional.toArray(additional_);
		
		return additional_;
		
	}
	
	public static final XMLElement loadEngineConfigurationFile(String env) throws Exception {
		
		String path = getPath(env);
		
		// Read errors pass through unchanged, and only validation below is wrapped.
		byte[] bdata = FileTools.readFromTextFile(path);	
				
		try {
			
			SchemaTools.validateXML(getSchemaPath(env),bdata);
			
		}
		catch(Exception ex) {
			
			// A schema failure is rethrown as "Invalid file format." with its cause kept, so
			// parsing only happens after the check passes.
			throw new Exception("Invalid file format.",ex);			
			
		}	
		
		XMLParser xmlp = new XMLParser(bdata);
		
		XMLElement eIris = xmlp.getRootElement();
		
		return eIris;
		
	}
	
	public static final String getPath(String env) {
		
		String sep = System.getProperty("file.separator");
		// The platform separator is added only when missing, so "/opt/app" becomes
		// "/opt/app/iris_cfg/websqlengines.xml".
		String path_ = env.trim().endsWith(sep) ? env.trim() : env.trim() + sep;			
		String path = path_+"iris_cfg"+"/"+"websqlengines.xml";
		
		return path;
		
	}

	public static final String getSchemaPath(String env) {
		
		String sep = System.getProperty("file.separator");
		String path_ = env.trim().endsWith(sep) ? env.trim() : env.trim() + sep;			
		// The schema path follows the same rule, ending in iris_cfg/schemas/websqlengines.xsd.
		String path = path_+"iris_cfg"+"/schemas/"+"websqlengines.xsd";
		
		return path;
		
	}
	
    public static void main(String[] args) {
		
		try {
			
			// Prints each engine's name and database URL for the folder in the first argument, or
			// else a fixed sample folder, and failures only print a stack trace.
			WebSQLEngineConfiguration config = WebSQLEngineLoader.loadEngineConfiguration(args.length > 0 ? args[0] : "/users/example/desktop/sampledemo/sample");
			
			WebSQLEngine[] engines = config.getEngines();
			
			for(WebSQLEngine engine:engines) {
				
				System.out.println(engine.getName());
				System.out.println(engine.getDatabaseConnectionURL());
				
			}
						
		} 
    	catch (Exception ex) {
			
    		ex.printStackTrace();			
			
		}
				
	}

}
