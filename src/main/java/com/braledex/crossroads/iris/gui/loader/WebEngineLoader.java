/*
 * Reads an environment's web engine file, validates it against its schema and builds one WebEngine
 * per WebEngine element, each with endpoint, preferred response, Phoenix path, optional
 * application code, Phoenix properties and a compression threshold. loadEngineConfiguration gets
 * the validated tree from loadEngineConfigurationFile and passes it to loadEngines.
 * loadPhoenixData and loadAdditionalData turn the nested lists into arrays that are wrapped in a
 * PhoenixPropertiesObject.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.PhoenixDataObject;
import com.braledex.crossroads.iris.foundation.PhoenixPropertiesObject;
import com.braledex.crossroads.iris.gui.objects.WebEngine;
import com.braledex.crossroads.iris.gui.objects.WebEngineConfiguration;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class WebEngineLoader {
	
	public static final WebEngineConfiguration loadEngineConfiguration(String env) throws Exception {

		XMLElement eIris = loadEngineConfigurationFile(env);

		WebEngineConfiguration config = new WebEngineConfiguration(env,getPath(env),loadEngines(eIris));
		
		return config;

	}
	
	public static final WebEngine[] loadEngines(XMLElement eIris) throws Exception {

		ArrayList<WebEngine> webengines = new ArrayList<WebEngine>();			
		
		XMLElement eWebEngines_ = eIris.getChild("WebEngines");			
		ArrayList<XMLElement> eWebEngines = eWebEngines_.getChildren("WebEngine");
		for(XMLElement eWeb:eWebEngines) {				
						
			// PhoenixProperties and its AdditionalData child are used without a presence check, so
			// every engine must have them.
			XMLElement ePhoenixProperties = eWeb.getChild("PhoenixProperties");	
			// The application code is optional and stays null when its element is absent.
			String dftAppCode = null;			
			XMLElement eDftAppCode = eWeb.getChild("PhoenixApplicationCode");
			if(eDftAppCode!=null) {
				dftAppCode = eDftAppCode.getValue();
			}
			
			// Endpoint, PreferredResponse, PhoenixPath and Compression/MinimumSize are read
			// directly, and MinimumSize must parse as an int.
			WebEngine en = new WebEngine(eWeb.getAttribute("Name"),
					                     eWeb.getAttribute("Type"),
					                     eWeb.getAttribute("SubType"),
					                     Boolean.parseBoolean(eWeb.getAttribute("Enabled")),
					                     eWeb.getChild("Endpoint").getValue(),
					                     eWeb.getChild("PreferredResponse").getValue(),
					                     eWeb.getChild("PhoenixPath").getValue(),
					                     dftAppCode,
					                     new PhoenixPropertiesObject(loadPhoenixData(ePhoenixProperties),loadAdditionalData(ePhoenixProperties.getChild("AdditionalData"))),
					                     Integer.parseInt(eWeb.getChild("Compression").getChild("MinimumSize").getValue()));		

			webengines.add(en);
								
		}		
				
		WebEngine[] webengines_ = new WebEngine[webengines.size()];
		webengines.toArray(webengines_);
				
		return webengines_;			
		
	}

	/**
	 * Each Property child becomes a name/value pair in document order, and with none the result is
	 * an empty array.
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
	 * Each Field child gives an Id, Source and Value triple in document order, and with none the
	 * result is an empty array.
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
		
		// Read errors pass through unchanged, and only the schema check below is wrapped.
		byte[] bdata = FileTools.readFromTextFile(path);	
		
		try {
			
			SchemaTools.validateXML(getSchemaPath(env),bdata);
						
		}
		catch(Exception ex) {
			
			// Any validation failure becomes "Invalid file format." with the original as its
			// cause, before the bytes are parsed.
			throw new Exception("Invalid file format.",ex);			
			
		}	
		
		XMLParser xmlp = new XMLParser(bdata);
		
		XMLElement eIris = xmlp.getRootElement();
		
		return eIris;
		
	}
	
	public static final String getPath(String env) {
		
		String sep = System.getProperty("file.separator");
		// For example, "/opt/app " is trimmed, gets the "/" separator and yields
		// "/opt/app/iris_cfg/webengines.xml".
		String path_ = env.trim().endsWith(sep) ? env.trim() : env.trim() + sep;			
		String path = path_+"iris_cfg"+"/"+"webengines.xml";
		
		return path;
		
	}

	public static final String getSchemaPath(String env) {
		
		String sep = System.getProperty("file.separator");
		String path_ = env.trim().endsWith(sep) ? env.trim() : env.trim() + sep;			
		// The folder follows the same rule, with the schema at iris_cfg/schemas/webengines.xsd.
		String path = path_+"iris_cfg"+"/schemas/"+"webengines.xsd";
		
		return path;
		
	}
	
    public static void main(String[] args) {
		
		try {
			
			// Takes the environment folder from the first argument, or else a fixed sample folder,
			// and prints each engine's name.
			WebEngineConfiguration config = WebEngineLoader.loadEngineConfiguration(args.length > 0 ? args[0] : "/users/example/desktop/sampledemo/sample");
			
			WebEngine[] engines = config.getEngines();
			
			for(WebEngine engine:engines) {
				
				System.out.println(engine.getName());
				
			}
						
		} 
    	catch (Exception ex) {
			
    		ex.printStackTrace();			
			
		}
				
	}

}
