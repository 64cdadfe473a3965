/*
 * Describes one routing target: a URI, type, subtype, path, an int limit and a queue name,
 * normalized once in the constructor.
 */
package com.braledex.crossroads.iris.tables;

public class RoutingObject {
	
	private String uri;
	private String type;
	private String subtype;
	private String path;
	private int limit;
	private String queue;
	
	// --------------------------------------------------
	
	public RoutingObject(
			String uri,
			String type,
			String subtype,
			String path,
			int limit,
			String queue) {
		
		this.uri = uri;
		this.type = type;
		// A null subtype becomes the empty string, so getSubType never returns null.
		this.subtype = (subtype == null ? "" : subtype);
		// For type FILE in any case a trailing slash is added, so "/data/in" becomes "/data/in/";
		// other types keep the path as given, and a null path throws here.
		this.path = (
				path.endsWith("/") ? path : (
						type.equalsIgnoreCase("FILE") ? path.concat("/") : path
				)
		);
		this.limit = limit;
		this.queue = queue;
		
	}
	
	// --------------------------------------------------

	public final String getURI() {
		return uri;
	}
	
	public final String getType() {
		return type;
	}
	
	public final String getSubType() {
		return subtype;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final int getLimit() {
		return limit;
	}
	
	public final String getQueue() {
		return queue;
	}
	
	// --------------------------------------------------
	
	@Override
	public RoutingObject clone() {
		
		// The copy runs the normalization again, which changes nothing because subtype and path
		// are already normalized.
		return new RoutingObject(
				uri,
				type,
				subtype,
				path,
				limit,
				queue
		);
		
	}
	
	// --------------------------------------------------
	
}
