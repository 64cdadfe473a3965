/*
 * Builds a 200 response that serves the favorite icon as a GIF. The compressed flag picks either
 * the gzip or the plain icon bytes from FavoriteIcon, and the header lines are written to match
 * that choice. The header list, body and flags then go to ResponseHelper.getResponseObjectWSDL.
 */
package com.braledex.crossroads.iris.staticpages;

import com.braledex.crossroads.iris.foundation.FavoriteIcon;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;

public class HTTP200FavoriteIcon {


	public static final ResponseObject getFavoriteIcon(HTTPMessage ohttp, boolean compressed)
	throws Exception {

		byte[] data = (compressed ? FavoriteIcon.getIconCompressed() : FavoriteIcon.getIcon());
		ArrayList<String> ahead = new ArrayList<String>(20);

		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: image/gif\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		// The Content-Encoding header appears only when the gzip bytes were chosen above, so the
		// flag must drive both places.
		if(compressed) {
			ahead.add("Content-Encoding: gzip\r\n");
		}
		// The length is that of whichever array was selected, so for a compressed response it
		// counts gzip bytes.
		ahead.add("Content-Length: " + Integer.toString(data.length) + "\r\n");
		boolean isKeepAlive = ohttp.isKeepAlive();
		if(!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}
		String method = ohttp.getMethod();
		boolean head = false;
		// A null method counts as not HEAD, and the test ignores case, so "head" also matches.
		if(method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}
		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, 0, compressed, isKeepAlive, head, data);
	}

}
