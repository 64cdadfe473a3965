/*
 * Builds a 302 Found response that sends the client to the given path through a Location header.
 * It has no body and always closes the connection, whatever the request asked for.
 */
package com.braledex.crossroads.iris.staticpages;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;

public class HTTP302Redirect {
	
	public static final ResponseObject getRedirect(HTTPMessage ohttp, String path)
	throws Exception {
		
		ArrayList<String> ahead = new ArrayList<String>(20);

		ahead.add("HTTP/1.1 302 Found\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Location: " + path + "\r\n");
		ahead.add("Connection: close\r\n");
		// Keep-alive is passed as false to agree with the Connection: close header, and the body
		// is null.
		return ResponseHelper.getResponseObjectNoCompression(ohttp, ahead, false, false, null);
	}
	
}
