/*
 * Holds one incoming request handed to an endpoint's execute method. It carries engine, service,
 * method and requestor names, the current and original reference, count and node, the remote
 * address, two time values, cookies, mapped data and raw bytes. The constructors are protected, so
 * only this package or subclasses build instances, and there are no setters afterwards.
 */
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public class ServerEPJAVARequest {

	private String engine = null;
	private String servicename = null;
	private String method = null;
	private String requestor = null;
	private String reference = null;
	private String count = null;
	private String node = null;
	private String org_reference = null;
	private String org_count = null;
	private String org_node = null;
	private String remoteIp = null;
	private String remotePort = null;
	private long timeRequested = 0L;
	private long timeTimeout = 0L;
	private int localPort = 0;
	
	private HashMap<String, String> hcookies = null;
	private HashMap<String, String> hmap = null;
	private byte[] data = null;
	
	protected ServerEPJAVARequest(String engine, String servicename, String method, String requestor, String reference, String count, String node, String org_reference, String org_count, String org_node, String remoteIp, String remotePort, long timeRequested, long timeTimeout, HashMap<String,String> hcookies, HashMap<String, String> hmap, byte[] data, int localPort) {
		
		this.engine = engine;
		this.servicename = servicename;
		this.method = method;
		this.requestor = requestor;
		
		this.reference = reference;
		this.count = count;
		this.node = node;

		this.org_reference = org_reference;
		this.org_count = org_count;
		this.org_node = org_node;
		
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
		
		this.timeRequested = timeRequested;
		this.timeTimeout = timeTimeout;
		
		this.localPort = localPort;
		
		// copies are kept so the caller's maps and data stay untouched
		if(hcookies != null) {
			this.hcookies = new HashMap<String, String>();
			this.hcookies.putAll(hcookies);
		}
		
		if(hmap != null) {
			this.hmap = new HashMap<String, String>();
			this.hmap.putAll(hmap);
		}
		
		if(data != null) {
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, this.data.length);
		}
	}
	
	/**
	 * Leaves every field at its default: null strings, maps and data, and zero times and port.
	 */
	protected ServerEPJAVARequest(){
		
	}
	
	public final String getEngineName() {
		return engine;
	}
	
	public final String getServiceName() {
		return servicename;
	}
	
	public final String getMethod() {
		return method;
	}
	
	public final String getRequestor() {
		return requestor;
	}
	
	public final String getReference() {
		return reference;
	}
	
	public final String getCount() {
		return count;
	}
	
	public final String getNode() {
		return node;
	}
	
	public final String getOriginalReference() {
		return org_reference;
	}
	
	public final String getOriginalCount() {
		return org_count;
	}
	
	public final String getOriginalNode() {
		return org_node;
	}
	
	public final String getRemoteIp() {
		return remoteIp;
	}
	
	public final String getRemotePort() {
		return remotePort;
	}
	
	public final long getRequestTime() {
		return timeRequested;
	}
	
	public final long getTimeoutTime() {
		return timeTimeout;
	}
	
	public final int getLocalPort() {
		return localPort;
	}
	
	/**
	 * Returns the held map itself, not a new copy, so a caller that changes it changes the
	 * request; getMappedData and getRawData work the same way.
	 */
	public final HashMap<String, String> getCookies() {
		return hcookies;
	}
	
	public final HashMap<String, String> getMappedData() {
		return hmap;
	}
	
	public final byte[] getRawData() {
		return data;
	}
	
	/**
	 * Joins reference, count and node with colons, e.g. R1, 3 and N2 give R1:3:N2; a null part
	 * appears as the text null.
	 */
	public final String getReferenceAndCount() {
		return getReference() + ":" + getCount() + ":" + getNode();
	}

}
