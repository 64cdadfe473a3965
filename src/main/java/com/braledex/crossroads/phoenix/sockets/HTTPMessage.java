/*
 * Wraps one HTTP message: the parsed header fields inherited from HTTPHeader and HTTPHeaderIris,
 * the raw header map, a cookie map, the raw header and body bytes, an error code and an instance
 * name. The short constructor lets HTTPHeader parse the map and records the caller's error code.
 * The long one takes every field explicitly and always records ERROR_NO_ERROR. clone rebuilds a
 * message through the long constructor from the getters, then copies the reference, counter and
 * node that this constructor leaves null.
 */
package com.braledex.crossroads.phoenix.sockets;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents an HTTP message via raw bytes, state, and an object encapsulating header keys and values. 
 */
public class HTTPMessage extends HTTPHeader {

	private static final long serialVersionUID = 1360234801784324406L;
	private HashMap<String, String> header, cookie;
	private byte[] head, data; // http header and data
	private int error;
	private String instance_name;
		
	/**
	 * The no-error value is -1; zero is not among these codes.
	 */
	public static final int ERROR_NO_ERROR   		   = -1;
	public static final int ERROR_TIMEOUT_HEADER 	   =  1;
	public static final int ERROR_TIMEOUT_DATA 		   =  2;
	public static final int ERROR_TIMEOUT_PARTIAL_READ =  3;
	public static final int ERROR_UNEXPECTED_DATA 	   =  4;
	public static final int ERROR_ABOVE_SIZE_LIMIT 	   =  5;
	public static final int ERROR_EXPECTATION_FAILED   =  6;
	public static final int ERROR_PHOENIX_MESSAGE     =  7;	
	public static final int ERROR_SUSPECT_ATTACK_ROUTE_NOT_FOUND = 21;
	public static final int ERROR_SUSPECT_ATTACK_DRAG_HEADER     = 22;
	public static final int ERROR_SUSPECT_ATTACK_DRAG_BODY       = 23;	
	
	/**
	 * error is stored as given, with no check that it is one of the constants above.
	 */
	public HTTPMessage(String uri, HashMap<String, String> header, HashMap<String, String> cookie, byte[] head, byte[] data, int error) {
		super(uri, header);
		this.header = header;
		this.cookie = cookie;
		this.head = head;
		this.data = data;
		this.error = error;
	}

	public HTTPMessage(String host, boolean isKeepAlive, String userAgent, String uri, String version, String method,
			String acceptEncoding, String contentType, String contentTypeAdditional, String contentEncoding, 
			String range, String xParameters, long xTimestamp, long xTimeout, String xRemoteIP, String xRemotePort,
			String forwardedFor, String xUploadPath, String xRequestedWith, String xMaxAllowedPerRequest,
			String xSenderInfo, String xCorrelationId, String xMessageId, String xMessageSequence, String xReturnQueue,
			ArrayList<String> xDSPParams,			
			HashMap<String, String> header, HashMap<String, String> cookie, byte[] head, byte[] data) {
		
		super(host, isKeepAlive, userAgent, uri, version, method, acceptEncoding, contentType, contentTypeAdditional, 
				contentEncoding,
				range, xParameters, xTimestamp, xTimeout, xRemoteIP, xRemotePort, forwardedFor, 
				xUploadPath, xRequestedWith, xMaxAllowedPerRequest, xSenderInfo, xCorrelationId, xMessageId, xMessageSequence, 
				xReturnQueue, xDSPParams, 				
				header);
		this.header = header;
		this.cookie = cookie;
		this.head = head;
		this.data = data;
		
		this.error = ERROR_NO_ERROR;
	}
	
	public final HashMap<String, String> getHeaders() {
		return header;
	}
	
	public final String getHeader(String property) {
		// Looks up the raw map with the exact key, so unlike the parsed getters this lookup is
		// case-sensitive.
		return header.get(property);
	}
	
	public final HashMap<String, String> getCookies() {
		return cookie;
	}
	
	public final String getCookie(String cookiename) {
		if(cookie != null)
			return cookie.get(cookiename);
		else 
			return null;
	}

	/**
	 * Same name as getHeader(String), but returns the raw header bytes rather than a map value.
	 */
	public final byte[] getHeader() {
		return head;
	}

	public final byte[] getData() {
		return data;
	}

	public final int getError() {
		return error;
	}

	public final void setInstanceName(String instance_name) {
		this.instance_name = instance_name;
	}
	
	public final String getInstanceName() {
		return instance_name;
	}

	@Override
	public final HTTPMessage clone() {
		// The copy receives the same map, list and byte array objects rather than copies, so
		// changing one message's maps or arrays changes the other's. Its error becomes
		// ERROR_NO_ERROR whatever this message held, and its instance name is not copied.
		HTTPMessage ohttp = new HTTPMessage(getHost(), isKeepAlive(), getUserAgent(), getURI(), getVersion(), getMethod(),
				getAcceptEncoding(), getContentType(), getContentTypeAdditional(), getContentEncoding(), 
				getRange(), getParameters(), getTimestamp(), getTimeout(), getRemoteIP(), getRemotePort(), getForwardedFor(),
				getUploadPath(), getRequestedWith(), getMaxAllowedPerRequest(), getSenderInfo(),
				getCorrelationId(), getMessageId(), getMessageSequence(), getReturnQueue(),
				getDSPParameters(),
				getHeaders(), getCookies(), getHeader(), getData());
		ohttp.setReference(getReference());
		ohttp.setCounter(getCounter());
		ohttp.setNode(getNode());
		return ohttp;
	}
	
}
