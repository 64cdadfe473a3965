/*
 * Holds the standard HTTP request fields of a message and exposes them through final getters,
 * filling them either from a raw key/value header map or from explicit values. The map-based
 * constructor walks every entry once, assigns the recognised names case-insensitively and passes
 * every other key to the inherited parseCustomHeader, which fills the X- fields kept by
 * HTTPHeaderIris. The explicit constructor copies the values straight into fields and hands the X-
 * values to the parent, taking only the null-key entry from the map.
 */
package com.braledex.crossroads.phoenix.sockets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class HTTPHeader extends HTTPHeaderIris {

	private static final long serialVersionUID = 4591437286046389804L;
	
	// HTTP default
	private String host, userAgent, uri, version, method, acceptEncoding, contentType, 
			    contentEncoding, contentTypeAdditional, range, noKeyParm, forwardedfor;
	private boolean isKeepAlive;
	
	/**
	 * Used for parsed messages, where the parent's no-arg constructor leaves every X- field unset.
	 * With a null or empty map parseHeader is skipped, so isKeepAlive stays false and every field
	 * except uri stays null.
	 */
	protected HTTPHeader(String uri, HashMap<String, String> header) {
		if(uri != null && uri.length() > 0) this.uri = uri;
		// Runs after uri is set, so a "Uri" entry in the map overrides the argument: uri "/a" with
		// {"Uri":"/b"} leaves "/b".
		if(header != null && header.size() > 0) parseHeader(header);
	}
	
	protected HTTPHeader(String host, boolean isKeepAlive, String userAgent, String uri, String version, String method,
			String acceptEncoding, String contentType, String contentTypeAdditional, String contentEncoding, 
			String range, String xParameters, long xTimestamp, long xTimeout, String xRemoteIp, String xRemotePort,
			String forwardedFor, String xUploadPath, String xRequestedWith, String xMaxAllowedPerRequest,
			String xSenderInfo, String xCorrelationId, String xMessageId, String xMessageSequence, String xReturnQueue,
			ArrayList<String> xDSPParams,HashMap<String, String> header) {

		super(xParameters, xTimestamp, xTimeout, xRemoteIp, xRemotePort, xUploadPath, xRequestedWith, xMaxAllowedPerRequest,
				xSenderInfo, xCorrelationId, xMessageId, xMessageSequence, xReturnQueue, xDSPParams);
		this.host = host;
		this.isKeepAlive = isKeepAlive; 
		this.userAgent = userAgent;
		this.uri = uri;
		this.version = version;
		this.method = method;
		this.acceptEncoding = acceptEncoding;
		this.contentType = contentType;
		this.contentTypeAdditional = contentTypeAdditional;
		this.contentEncoding = contentEncoding;
		this.range = range;
		this.forwardedfor = forwardedFor;
		// Only the null-key entry is read here; no other map entry reaches a field, because those
		// values came in as arguments.
		if(header != null && header.size() > 0) noKeyParm = header.get(null);
	}
	
	private final void parseHeader(HashMap<String, String> header) {
		
		// Keep-alive is assumed unless a Connection header equal to "close", in any case, turns it
		// off.
		isKeepAlive = true; // HTTP/1.1 default
			
		// HashMap order is unspecified, so if two keys differ only in case, such as "Host" and
		// "host", which value is kept is not fixed.
		Set<Map.Entry<String, String>> set = header.entrySet();
		Iterator<Map.Entry<String, String>> entries = set.iterator();
		while (entries.hasNext()) {
			String k, v;
			Map.Entry<String, String> entry = entries.next();
			k = entry.getKey();
			v = entry.getValue();
			if(k == null) {
				noKeyParm = v; // key null equals not key:value data ...
			} else if (k.equalsIgnoreCase("Host")) {
				host = v;
			} else if (k.equalsIgnoreCase("User-Agent")) {
				userAgent = v;
			} else if (k.equalsIgnoreCase("Connection")) {
				if(v.equalsIgnoreCase("close"))
					isKeepAlive = false;
			} else if (k.equalsIgnoreCase("X-Forwarded-For")) {
				forwardedfor = v;	
			} else if (k.equalsIgnoreCase("Uri")) {
				uri = v;		
			} else if (k.equalsIgnoreCase("Version")) {
				version = v;
			} else if (k.equalsIgnoreCase("Method")) {
				method = v; 
			} else if (k.equalsIgnoreCase("Accept-Encoding")) {
				acceptEncoding = v;
			} else if (k.equalsIgnoreCase("Content-Type")) {
				contentType = v;
			} else if (k.equalsIgnoreCase("Content-Encoding")) {
				contentEncoding = v;
			} else if (k.equalsIgnoreCase("Range")) {
				range = v;
			} else {
				// Any key not matched above, including unlisted standard headers, goes to the
				// parent's case-sensitive X- matcher.
				parseCustomHeader(k, v);
			}
		}
	}
	
	public final String getNoKeyParameter() {
		return noKeyParm;
	}
	
	public final String getHost() {
		return host;
	}
	
	public final String getUserAgent() {
		return userAgent;
	}
	
	public final boolean isKeepAlive() {
		return isKeepAlive;
	}
	
	public final String getForwardedFor() {
		return forwardedfor;
	}
	
	public final String getURI() {
		return uri;
	}

	public final String getVersion() {
		return version;
	}

	public final String getMethod() {
		return method;
	}

	public final String getAcceptEncoding() {
		return acceptEncoding;
	}

	public final String getContentType() {
		return contentType;
	}
	
	public final String getContentTypeAdditional() {
		return contentTypeAdditional;
	}

	public final String getContentEncoding() {
		return contentEncoding;
	}
	
	public final String getRange() {
		return range;
	}
	
}
