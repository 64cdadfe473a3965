/*
 * Serves a fixed 202 Accepted HTML page. The page bytes are built once in the static initializer
 * and reused for every response. getAccepted lists the status and header lines, sets
 * Content-Length from those same bytes, and passes both to
 * ResponseHelper.getResponseObjectNoCompression.
 */
package com.braledex.crossroads.iris.staticpages;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;

public class HTTP202Accepted {

	/**
	 * Assigned once at class load. getData hands out this same array on every call.
	 */
	private static byte[] DATA;

	static {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>\r\n");
		sb.append("<head>\r\n");
		sb.append("<title>Accepted 202</title>\r\n");
		sb.append("</head>\r\n");
		sb.append("<body align=\"center\">\r\n");
		sb.append("<center>\r\n");
		sb.append("<p><b>202</b>. Request accepted. No response is available.</p>\r\n");
		sb.append("</center>\r\n");
		sb.append("</body>\r\n");
		sb.append("</html>\r\n");
		DATA = StringTools.toByteArray(sb.toString());
	}
	
	
	public static final byte[] getData() {
		return DATA;
	}


	public static final ResponseObject getAccepted(HTTPMessage ohttp) throws Exception {
		ArrayList<String> ahead = new ArrayList<String>(2048);

		ahead.add("HTTP/1.1 202 Accepted\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/html\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		// The length comes from the same array that is sent as the body, so the header and the
		// body agree.
		ahead.add("Content-Length: " + Integer.toString(getData().length) + "\r\n");
		// The Connection header echoes the request's keep-alive state, and the same boolean is
		// passed on to the helper.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if(!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}
		return ResponseHelper.getResponseObjectNoCompression(ohttp, ahead, isKeepAlive, false, getData());
	}
	
}
