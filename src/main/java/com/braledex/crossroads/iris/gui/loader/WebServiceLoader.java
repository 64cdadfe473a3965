/*
 * Loads the web service configuration of an environment directory into a WebServiceConfiguration.
 * loadServiceConfiguration calls loadServiceConfigurationFile, which resolves the XML path with
 * getPath, reads it, validates it against the schema from getSchemaPath and parses it.
 * loadServices then turns each WebService element into a WebService, using loadAdditionalData and
 * loadEngines for its nested lists. The methods are static and share no state.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.gui.objects.WebService;
import com.braledex.crossroads.iris.gui.objects.WebServiceConfiguration;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class WebServiceLoader
{
	/**
	 * The env string is stored unchanged as the environment, together with the path recomputed by
	 * getPath, which is the same path that was read.
	 */
	public final static WebServiceConfiguration loadServiceConfiguration (String env) throws Exception
	{
		XMLElement eIris = loadServiceConfigurationFile (env);
		WebServiceConfiguration config = new WebServiceConfiguration (env, getPath (env), loadServices (eIris));
		return config;
	}
	
	public final static WebService[] loadServices (XMLElement eIris) throws Exception
	{
		ArrayList <WebService> webservices = new ArrayList ();
		
		XMLElement eWebServicesParent = eIris.getChild ("WebServices");
		// One WebService is built per WebService child, in document order; none gives a
		// zero-length array.
		ArrayList <XMLElement> eWebServices = eWebServicesParent.getChildren ("WebService");
		for (XMLElement eWeb : eWebServices)
		{
			// Enabled is false unless the attribute equals "true" ignoring case, as
			// Boolean.parseBoolean defines. The message map name is taken from the text value of
			// the MessageMapName child.
			WebService ws = new WebService (	eWeb.getAttribute ("Name"), Boolean.parseBoolean (eWeb.getAttribute ("Enabled")),
												eWeb.getChild ("MessageMapName").getValue(),
												loadAdditionalData (eWeb.getChild ("AdditionalData")),
												loadEngines (eWeb.getChild ("WebEngines")));
			webservices.add (ws);
		}
		
		// toArray copies into this exactly sized array, preserving list order.
		WebService webServiceArray[] = new WebService [webservices.size()];
		webservices.toArray (webServiceArray);
		
		return webServiceArray;
	}
	
	/**
	 * Returns the Name attribute of each WebEngine child in document order, or an empty array when
	 * there are none.
	 */
	public final static String[] loadEngines (XMLElement eWebEngines) throws Exception
	{
		ArrayList <String> engines = new ArrayList ();
		
		ArrayList <XMLElement> eEngines = eWebEngines.getChildren ("WebEngine");
		for (XMLElement eEngine : eEngines)
		{
			engines.add (eEngine.getAttribute ("Name"));
		}
		
		String engineArray[] = new String [engines.size()];
		engines.toArray (engineArray);
		
		return engineArray;
	}
	
	/**
	 * Maps each Field child's Id, Source and Value attributes to an AdditionalDataObject, keeping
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
		
		// The same byte array feeds both schema validation and the parser, so the tree matches the
		// validated content.
		byte bdata[] = FileTools.readFromTextFile (path);
		
		try
		{
			SchemaTools.validateXML (getSchemaPath (env), bdata);
		}
		catch (Exception ex)
		{
			// Validation errors of any kind surface as one exception with a fixed message, with
			// the original kept as its cause; no parsing happens after a failure.
			throw new Exception ("Invalid file format.", ex);
		}
		
		XMLParser xmlp = new XMLParser (bdata);
		XMLElement eIris = xmlp.getRootElement ();
		
		return eIris;
	}
	
	public final static String getPath (String env)
	{
		String sep = System.getProperty ("file.separator");
		// Trims env and appends the platform separator only when missing. With "/" as separator,
		// "/opt/env" becomes "/opt/env/iris_cfg/webservices.xml".
		String basePath = env.trim().endsWith (sep) ? env.trim() : env.trim() + sep;
		String path = basePath + "iris_cfg/webservices.xml";
		return path;
	}
	
	public final static String getSchemaPath (String env)
	{
		String sep = System.getProperty ("file.separator");
		// Same base-path rule as getPath, so the schema is read from iris_cfg/schemas beside the
		// configuration file.
		String basePath = env.trim().endsWith (sep) ? env.trim() : env.trim() + sep;
		String path = basePath + "iris_cfg/schemas/webservices.xsd";
		return path;
	}
	
	public static void main (String args[])
	{
		try
		{
			// Uses the first argument as the environment directory, or a built-in path without
			// one, prints every service name and prints the stack trace on any failure.
			WebServiceConfiguration config = WebServiceLoader.loadServiceConfiguration (args.length > 0 ? args[0] : "/users/demo/desktop/sample/env");
			
			WebService services[] = config.getWebServices();
			for (WebService service : services)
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
