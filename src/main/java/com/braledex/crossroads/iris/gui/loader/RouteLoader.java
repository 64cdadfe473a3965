/*
 * Reads an environment's web route file, checks it against its XML schema, and turns it into route
 * groups, one per hostname and port, each holding web service, SQL or file-browse routes.
 * loadRouteConfiguration chains the steps: loadRouteConfigurationFile builds the file and schema
 * paths from the environment folder, validates and parses the file, then loadRouteGroups walks the
 * tree. The String overload of loadRouteGroups reads its tree through ConfigurationLoader instead.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.RouteBrowse;
import com.braledex.crossroads.iris.gui.objects.RouteConfiguration;
import com.braledex.crossroads.iris.gui.objects.RouteGroup;
import com.braledex.crossroads.iris.gui.objects.RouteURI;
import com.braledex.crossroads.iris.gui.objects.RouteWebService;
import com.braledex.crossroads.iris.gui.objects.RouteWebServiceSQL;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class RouteLoader {
	
	public static final RouteConfiguration loadRouteConfiguration(String env) throws Exception {

		XMLElement eIris = loadRouteConfigurationFile(env);

		// getPath is recomputed from env, so the configuration records the same path that was just
		// read.
		RouteConfiguration config = new RouteConfiguration(env,getPath(env),loadRouteGroups(eIris));
		
		return config;		
		
	}
		
	public static final RouteGroup[] loadRouteGroups(String env) throws Exception {
		
		XMLElement eIris = ConfigurationLoader.loadWebConfigurationFile(env);
				
		return loadRouteGroups(eIris);			
		
	}
	
	public static final RouteGroup[] loadRouteGroups(XMLElement eIris) throws Exception {
		
		ArrayList<RouteGroup> groups = new ArrayList<RouteGroup>();			
		
		XMLElement eRouting_ = eIris.getChild("Routing");			
		ArrayList<XMLElement> eRouting = eRouting_.getChildren("Routes");
		for(XMLElement eRoutes:eRouting) {				
						
			// Port goes through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException and ends the whole load.
			RouteGroup group = new RouteGroup(eRoutes.getAttribute("Hostname"),Integer.parseInt(eRoutes.getAttribute("Port")));
			
			// Every child of a Routes element is taken, whatever its tag, and its Type attribute
			// alone picks the route class.
			ArrayList<XMLElement> eRoute = eRoutes.getChildren();
			
			for(XMLElement eRoute_:eRoute) {
				String type = eRoute_.getAttribute("Type");								
				String subtype = eRoute_.getAttribute("Subtype");								
				String uri = eRoute_.getAttribute("URI");
				String path = eRoute_.getAttribute("Path");	
				
				// Types match ignoring case, so "SQL" and "sql" both give a RouteWebServiceSQL,
				// and any other type is skipped without error.
				if(type.equalsIgnoreCase("webservice")) {
					group.addRoute(new RouteWebService(uri,path));
				}
				else if(type.equalsIgnoreCase("sql")) {
					group.addRoute(new RouteWebServiceSQL(uri,path));
				}
				else if(type.equalsIgnoreCase("file")) {
					// With no Subtype attribute the two-argument RouteBrowse constructor is used.
					if(subtype!=null) {
						group.addRoute(new RouteBrowse(uri,path,subtype));								
					}
					else {
						group.addRoute(new RouteBrowse(uri,path));								
					}
				}
					
			}	
					
			groups.add(group);														
						
		}		
				
		// Copying into a pre-sized array keeps the groups in document order.
		RouteGroup[] groups_ = new RouteGroup[groups.size()];
		groups.toArray(groups_);
				
		return groups_;			
		
	}
	
	public static final XMLElement loadRouteConfigurationFile(String env) throws Exception {
		
		String path = getPath(env);
		
		byte[] bdata = FileTools.readFromTextFile(path);	
				
		try {
			
			SchemaTools.validateXML(getSchemaPath(env),bdata);
			
		}
		catch(Exception ex) {
			
			// Any validation failure is rethrown with one generic message and the original
			// exception as its cause, so parsing only runs on a file that passed the schema.
			throw new Exception("Invalid file format.",ex);			
			
		}	
		
		XMLParser xmlp = new XMLParser(bdata);
		
		XMLElement eIris = xmlp.getRootElement();
		
		return eIris;
		
	}
	
	public static final String getPath(String env) {
		
		String sep = System.getProperty("file.separator");
		// The separator is added only when missing, so "/opt/app" and "/opt/app/" both give
		// "/opt/app/iris_cfg/webroutes.xml" where the separator is "/".
		String path_ = env.trim().endsWith(sep) ? env.trim() : env.trim() + sep;			
		String path = path_+"iris_cfg"+"/"+"webroutes.xml";
		
		return path;
		
	}
	
	public static final String getSchemaPath(String env) {
		
		String sep = System.getProperty("file.separator");
		String path_ = env.trim().endsWith(sep) ? env.trim() : env.trim() + sep;			
		String path = path_+"iris_cfg"+"/schemas/"+"webroutes.xsd";
		
		return path;
		
	}
	
    public static void main(String[] args) {
    	
    	try {
			
			// With no argument the environment is "dev", giving the path
			// dev/iris_cfg/webroutes.xml.
			RouteConfiguration config = RouteLoader.loadRouteConfiguration(args.length > 0 ? args[0] : "dev");
			
			RouteGroup[] groups = config.getRoutingGroups();
			
			for(RouteGroup group:groups) {
				
				ArrayList<RouteURI> uris = group.getRoutes();
				
				for(RouteURI uri:uris) {
					// Prints the URI, type and subtype of each route, group by group, and any
					// failure only prints its stack trace.
					System.out.println(uri.getURI());
					System.out.println(uri.getType());
					System.out.println(uri.getSubType());
				}
				
			}
						
		} 
    	catch (Exception ex) {
			
    		ex.printStackTrace();			
			
		}
    	
    }

}
