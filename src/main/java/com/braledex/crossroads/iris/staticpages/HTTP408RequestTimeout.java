/*
 * Provides a 408 Request Timeout page: a plain HTML template with no placeholders, plus the JPEG
 * it references. Both are loaded once at class initialization, and the getters expose the raw
 * image and its gzip form.
 */
package com.braledex.crossroads.iris.staticpages;

import com.braledex.crossroads.phoenix.common.SerializeTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

public class HTTP408RequestTimeout {
	
	private static byte[] IMAGE;
	private static byte[] IMAGE_GZIP;
	private static String DATA;

	static {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>\r\n");
		sb.append("<head>\r\n");
		sb.append("<title>Error 408 (Request Timeout)</title>\r\n");
		sb.append("</head>\r\n");
		sb.append("<body align=\"center\">\r\n");
		sb.append("<center>\r\n");
		sb.append("<br /><br />\r\n");
		sb.append("<img src=\"/error/images/408_request_timeout.jpg\" /><br />\r\n");
		sb.append("<p><b>408</b>. I knocked but no one answered.</p>\r\n");
		sb.append("</center>\r\n");
		sb.append("</body>\r\n");
		sb.append("</html>\r\n");
		DATA = sb.toString();
		
		try {
			// Reads the image fully in 8192-byte chunks and then gzips it. Exceptions are
			// discarded, so a failed load leaves IMAGE and or IMAGE_GZIP null.
			BufferedInputStream bis = new BufferedInputStream(ClassLoader.getSystemResourceAsStream("com/braledex/crossroads/iris/images/408_request_timeout.jpg"));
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
	 * Unlike the other error templates here, this one has no bracketed markers to fill.
	 */
	public static final String getData() {
		return DATA;
	}


	public static final byte[] getImage() {
		return IMAGE;
	}


	public static final byte[] getCompressedImage() {
		// Null when the static initializer could not read or compress the image.
		return IMAGE_GZIP;
	}
	
}
