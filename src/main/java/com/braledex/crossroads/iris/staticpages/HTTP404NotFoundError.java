/*
 * Keeps the content of a 404 Not Found page: an HTML template with a [uri] marker and a JPEG
 * image, built once in the static initializer. The image is read from the classpath into IMAGE and
 * gzipped into IMAGE_GZIP. The template's img src points at the matching error image path.
 */
package com.braledex.crossroads.iris.staticpages;

import com.braledex.crossroads.phoenix.common.SerializeTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

public class HTTP404NotFoundError {
	
	private static byte[] IMAGE;
	private static byte[] IMAGE_GZIP;
	private static String DATA;

	static {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>\r\n");
		sb.append("<head>\r\n");
		sb.append("<title>Error 404 (Not Found)</title>\r\n");
		sb.append("</head>\r\n");
		sb.append("<body align=\"center\">\r\n");
		sb.append("<center>\r\n");
		sb.append("<br /><br />\r\n");
		sb.append("<img src=\"/error/images/404_content_not_found.jpg\" /><br />\r\n");
		sb.append("<p><b>404</b>. That's an error.</p>\r\n");
		sb.append("<p>The requested URL <b>[uri]</b> was not found on this server.</p>\r\n");
		sb.append("</center>\r\n");
		sb.append("</body>\r\n");
		sb.append("</html>\r\n");
		DATA = sb.toString();
		
		try {
			// The loop copies the resource 8192 bytes at a time. If the read or the compression
			// throws, the catch ignores it and the unassigned image fields remain null.
			BufferedInputStream bis = new BufferedInputStream(ClassLoader.getSystemResourceAsStream("com/braledex/crossroads/iris/images/404_content_not_found.jpg"));
			byte[] buff = new byte[8192];
			int rc = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while((rc = bis.read(buff, 0, buff.length)) > 0) {
				baos.write(buff, 0, rc);
			}
			IMAGE = baos.toByteArray();
			IMAGE_GZIP = SerializeTools.compressGZIP(IMAGE);
		} catch(Exception e) {
		}
	}	

	/**
	 * The [uri] marker is not substituted here, so callers receive it unchanged.
	 */
	public static final String getData() {
		return DATA;
	}


	public static final byte[] getImage() {
		return IMAGE;
	}


	/**
	 * The gzip bytes are computed once at class load, not on each call.
	 */
	public static final byte[] getCompressedImage() {
		return IMAGE_GZIP;
	}
}
