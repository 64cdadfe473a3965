/*
 * Builds a map from each Endpoint child's Name attribute to its Type attribute.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadTypes
{
	public static final HashMap<String,String> loadEndpointTypes(XMLElement eRootEndpoint) throws Exception {
		HashMap<String,String> hmap_endpoint_type = new HashMap<String,String>();
		
		ArrayList<XMLElement> eEndpoints = eRootEndpoint.getChildren("Endpoint");
		for (XMLElement eEndpoint : eEndpoints)
		{
			String name = eEndpoint.getAttribute("Name");
			String type = eEndpoint.getAttribute("Type");
			// A repeated Name overwrites the earlier entry, so the last Type listed for that name
			// wins.
			hmap_endpoint_type.put(name,type);
		}
		
		return hmap_endpoint_type;
	}
}
