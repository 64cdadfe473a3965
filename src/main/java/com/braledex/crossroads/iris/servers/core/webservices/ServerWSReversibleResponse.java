/*
 * Holds one retrieved exchange in fields set only by the constructor: the subtype, the start and
 * deadline times, the target URI, web service name, stored data bytes, request header and remote
 * address, each returned unchanged by its getter.
 */
package com.braledex.crossroads.iris.servers.core.webservices;

/**
 * Purpose: It represents a reversible transaction workunit retrieved from the database.
 */
public class ServerWSReversibleResponse 
{
	private String type;
	private long now;
	private long timeout;
	private String uri;
	private String wsname;
	private byte[] enc_data;
	private String hdr;
	private String remoteip;
	private String remoteport;
	
	public ServerWSReversibleResponse(String type, long now, long timeout, String uri, String wsname, byte[] enc_data, String hdr, String remoteip, String remoteport) {
		this.type = type;
		this.now = now;
		this.timeout = timeout;
		this.uri = uri;
		this.wsname = wsname;
		this.enc_data = enc_data;
		this.hdr = hdr;
		this.remoteip = remoteip;
		this.remoteport = remoteport;
	}
	
	public final String getType() {
		return type;
	}
	
	public final long getRequestTime() {
		return now;
	}
	
	public final long getTimeoutTime() {
		return timeout;
	}
	
	public final String getURI() {
		return uri;
	}
	
	public final String getWebServiceName() {
		return wsname;
	}
	
	/**
	 * Returns the same array the constructor received, so changes made through it are seen by
	 * every holder of this object.
	 */
	public final byte[] getEncryptedData() {
		return enc_data;
	}
	
	public final String getRequestHeader() {
		return hdr;
	}
	
	public final String getRemoteIP() {
		return remoteip;
	}
	
	public final String getRemotePort() {
		return remoteport;
	}
}
