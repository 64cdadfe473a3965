/*
 * Builds an HTTP 200 response whose body is a zip archive made from the iris_cfg folder under a
 * base path, for both GET and HEAD. The headers are raw CRLF-terminated lines, and they go with
 * the bytes to the response helper without compression. The connection is always marked to close.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;

public class IrisEnvironment {

	public static final ResponseObject getIrisConfig(String path_base, HTTPMessage ohttp)
			throws Exception {

		// path_base is joined directly to the folder name, so it needs a trailing separator:
		// /srv/app/ gives /srv/app/iris_cfg/.
		byte[] bdata = SerializeTools.zipDirectory(path_base + "iris_cfg/", ".xml");

		String method = ohttp.getMethod();
		boolean head = false;

		if (method != null && method.equalsIgnoreCase("HEAD")) head = true;

		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: application/zip\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
		ahead.add("Connection: close\r\n");

		return ResponseHelper.getResponseObjectNoCompression(ohttp, ahead, true, head, bdata);
	}
}
