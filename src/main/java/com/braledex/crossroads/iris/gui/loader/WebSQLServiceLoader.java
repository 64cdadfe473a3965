/*
 * Reads the web SQL service configuration for an environment directory and turns it into a
 * WebSQLServiceConfiguration. loadServiceConfiguration drives the flow.
 * loadServiceConfigurationFile builds the file path with getPath, reads the bytes, checks them
 * against the schema from getSchemaPath and parses them into a root XMLElement. loadServices then
 * walks that tree, calling loadAdditionalData and loadEngines for each service element. Every
 * method is static and keeps no state; when reached through loadServiceConfiguration, the
 * tree-walking methods only see a tree that passed schema validation.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.gui.objects.WebSQLService;
import com.braledex.crossroads.iris.gui.objects.WebSQLServiceConfiguration;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class WebSQLServiceLoader
{
	/**
	 * The env string is used both to locate the file and, unchanged, as the environment stored in
	 * the result. getPath is called again here, so the stored path is the same one that was read.
	 */
	public final static WebSQLServiceConfiguration loadServiceConfiguration (String env) throws Exception
	{
		XMLElement eIris = loadServiceConfigurationFile (env);
		WebSQLServiceConfiguration config = new WebSQLServiceConfiguration (env, getPath (env), loadServices (eIris));
		return config;
	}
	
	public final static WebSQLService[] loadServices (XMLElement eIris) throws Exception
	{
		ArrayList <WebSQLService> webservices = new ArrayList ();
		
		XMLElement eWebServicesParent = eIris.getChild ("WebSQLServices");
		// Services are built in document order; a WebSQLServices element with no WebSQLService
		// children yields a zero-length array.
		ArrayList <XMLElement> eWebServices = eWebServicesParent.getChildren ("WebSQLService");
		for (XMLElement eWeb : eWebServices)
		{
			XMLElement eStatement = eWeb.getChild ("Statement");
			// Enabled is true only when the attribute reads "true" in any letter case; any other
			// or missing value gives false, as Boolean.parseBoolean defines. The Statement child
			// supplies the SQL text as its value, plus its Type, Success and Reject attributes.
			WebSQLService ws = new WebSQLService (	eWeb.getAttribute ("Name"), Boolean.parseBoolean (eWeb.getAttribute ("Enabled")),
													eWeb.getChild ("MessageMapName").getValue(), eStatement.getValue(),
													eStatement.getAttribute ("Type"), eStatement.getAttribute ("Success"),
													eStatement.getAttribute ("Reject"), loadAdditionalData (eWeb.getChild ("AdditionalData")),
													loadEngines (eWeb.getChild ("WebSQLEngines")));
			webservices.add (ws);
		}
		
		// toArray fills this exactly sized array in place, keeping the list order.
		WebSQLService webServiceArray[] = new WebSQLService [webservices.size()];
		webservices.toArray (webServiceArray);
		
		return webServiceArray;
	}
	
	/**
	 * Collects the Name attribute of each WebSQLEngine child in document order; no engines gives
	 * an empty array.
	 */
	public final static String[] loadEngines (XMLElement eWebEngines) throws Exception
	{
		ArrayList <String> engines = new ArrayList ();
		
		ArrayList <XMLElement> eEngines = eWebEngines.getChildren ("WebSQLEngine");
		for (XMLElement eEngine : eEngines)
		{
			engines.add (eEngine.getAttribute ("Name"));
		}
		
		String engineArray[] = new String [engines.size()];
		engines.toArray (engineArray);
		
		return engineArray;
	}
	
	/**
	 * Builds one AdditionalDataObject per Field child from its Id, Source and Value attributes, in
	 * document order.
	 */
	public final static AdditionalDataObject[] loadAdditionalData (XMLElement eAdditionalData) throws Exception
	{
		ArrayList <AdditionalDataObject> additional = new ArrayList ();
		
		ArrayList <XMLElement> eFields = eAdditionalData.getChildren ("Field");
		for (XMLElement eFld : eFields)
		{
			AdditionalDataObject ado = new AdditionalDataObject (eFld.getAttribute ("Id"), eFld.getAttribute ("Source"), eFld.getAttribute ("Value"));
			additional.add (ado);
		}
		
		AdditionalDataObject additionalArray[] = new AdditionalDataObject [additional.size()];
		additional.toArray (additionalArray);
		
		return additionalArray;
	}
	
	public final static XMLElement loadServiceConfigurationFile (String env) throws Exception
	{
		String path = getPath (env);
		
		// The bytes are read once and reused for both validation and parsing, so the parsed tree
		// is exactly what the schema checked.
		byte bdata[] = FileTools.readFromTextFile (path);
		
		try
		{
			SchemaTools.validateXML (getSchemaPath (env), bdata);
		}
		catch (Exception ex)
		{
			// Any validation failure is rethrown under one generic message with the underlying
			// exception kept as the cause. Parsing is never reached for a file that fails the
			// schema.
			throw new Exception ("Invalid file format.", ex);
		}
		
		XMLParser xmlp = new XMLParser (bdata);
		XMLElement eIris = xmlp.getRootElement ();
		
		return eIris;
	}
	
	public final static String getPath (String env)
	{
		String sep = System.getProperty ("file.separator");
		// The env string is trimmed and gets a trailing platform separator only if it lacks one.
		// With "/" as separator, " /opt/env " and "/opt/env/" both become "/opt/env/", giving
		// "/opt/env/iris_cfg/websqlservices.xml".
		String basePath = env.trim().endsWith (sep) ? env.trim() : env.trim() + sep;
		String path = basePath + "iris_cfg/websqlservices.xml";
		return path;
	}
	
	public final static String getSchemaPath (String env)
	{
		String sep = System.getProperty ("file.separator");
		// Uses the same base-path rule as getPath, so the schema is looked up under
		// iris_cfg/schemas in the same environment directory.
		String basePath = env.trim().endsWith (sep) ? env.trim() : env.trim() + sep;
		String path = basePath + "iris_cfg/schemas/websqlservices.xsd";
		return path;
	}
	
	public static void main (String args[])
	{
		try
		{
			// Takes the first argument as the environment directory, or a built-in path when none
			// is given, and prints each service name. Any failure is printed as a stack trace.
			WebSQLServiceConfiguration config = WebSQLServiceLoader.loadServiceConfiguration (args.length > 0 ? args[0] : "/users/demo/desktop/sample/env");
			
			WebSQLService services[] = config.getWebServices();
			for (WebSQLService service : services)
			{
				System.out.println (service.getName());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
