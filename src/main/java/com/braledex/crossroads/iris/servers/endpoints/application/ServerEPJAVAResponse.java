/*
 * Carries the result an endpoint returns from execute: mapped data or raw bytes, an error flag,
 * and a completion type picked from ServerEPJAVA constants at construction. The protected
 * constructor and setters let package code set the type and elapsed time directly.
 */
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public class ServerEPJAVAResponse {

	private HashMap<String, String> hmap = null;
	private byte[] data = null;
	private boolean isError = false;
	
	private int type = 0;	// completion type
	private long elapsed = 0L;
	
	public ServerEPJAVAResponse(HashMap<String, String> hmap, boolean isError) {
		
		this.hmap = hmap;
		this.isError = isError;
		
		// missing or empty data gets completion type -1
		if( this.hmap == null ||
			(this.hmap != null && this.hmap.size() == 0)) {
			
			// The error flag only counts when there is data, so an empty map with isError true
			// still gets TYPE_COMPLETED_NULL.
			type = ServerEPJAVA.TYPE_COMPLETED_NULL;
			
		}else {
			if(isError) {
				type = ServerEPJAVA.TYPE_USER_EXCEPTION;
			}else {
				type = ServerEPJAVA.TYPE_COMPLETED_NORMALLY;
			}
		}
	}
	
	public ServerEPJAVAResponse(byte[] data, boolean isError) {
		
		this.data = data;
		this.isError = isError;
		
		// missing or empty data gets completion type -1
		if( this.data == null ||
			(this.data != null && this.data.length == 0)) {
			
			// Same rule for bytes: new byte[0] with isError true becomes TYPE_COMPLETED_NULL,
			// while one byte with isError true becomes TYPE_USER_EXCEPTION.
			type = ServerEPJAVA.TYPE_COMPLETED_NULL;
			
		}else {
			if(isError) {
				type = ServerEPJAVA.TYPE_USER_EXCEPTION;
			}else {
				type = ServerEPJAVA.TYPE_COMPLETED_NORMALLY;
			}
		}
	}
	
	/**
	 * Builds a response with no data and the error flag false, carrying only the given type.
	 */
	protected ServerEPJAVAResponse(int type) {
		this.type = type;
	}
	
	public final HashMap<String, String> getMappedData() {
		return hmap;
	}
	
	public final byte[] getRawData() {
		return data;
	}
	
	public final boolean isError() {
		return isError;
	}
	
	protected final void setCompletionType(int type) {
		this.type = type;
	}
	
	protected final int getCompletionType() {
		return type;
	}
	
	protected final void setElapsedTime(long elapsed) {
		this.elapsed = elapsed;
	}
	
	protected final long getElapsedTime() {
		return elapsed;
	}

}
