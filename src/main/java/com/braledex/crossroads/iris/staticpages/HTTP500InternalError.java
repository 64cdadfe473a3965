/*
 * Supplies a 500 Internal Server Error page: an HTML template and its JPEG image, both prepared
 * once in the static initializer. The template has [ref] and [cnt] markers in its reference block
 * and a [stacktrace] marker inside an 800-wide table. The image is loaded from the classpath, and
 * a gzip copy is kept alongside it.
 */
package com.braledex.crossroads.iris.staticpages;

import com.braledex.crossroads.phoenix.common.SerializeTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

public class HTTP500InternalError {
	
	private static byte[] IMAGE;
	private static byte[] IMAGE_GZIP;

	private static String DATA;

	static {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>\r\n");
		sb.append("<head>\r\n");
		sb.append("<title>Error 500 (Internal Server Error)</title>\r\n");
		sb.append("</head>\r\n");
		sb.append("<body align=\"center\">\r\n");
		sb.append("<center>\r\n");
		sb.append("<br /><br />\r\n");
		sb.append("<img src=\"/error/images/500_internal_server_error.jpg\" /><br />\r\n");
		sb.append("<p><b>500</b>. That's a fatal exception.</p>\r\n");
		sb.append("<p>Our code monkeys must have had too much banana whisky last night.</p>\r\n");
		sb.append("<p>Please quote the following numbers when contacting our humans relations monkeys (technical support).</p>\r\n");
		sb.append("<p><font size=\"2\" face=\"Courier New\">Reference: <b>[ref]</b><br />Count: <b>[cnt]</b></font></p>\r\n");
		// The table fixes the width and left-aligns the block where the stack trace text goes,
		// while the rest of the page stays centred.
		sb.append("<p><table width=\"800\"><tr><td>");
		sb.append("<p align=\"left\"><font size=\"2\" face=\"Courier New\">[stacktrace]</font></p>\r\n");
		sb.append("</td></tr></table></p>\r\n");
		sb.append("</center>\r\n");
		sb.append("</body>\r\n");
		sb.append("</html>\r\n");
		DATA = sb.toString();
		
		try {
			// Copies the resource in 8192-byte blocks, then compresses the result once. A failure
			// is caught and ignored, so any image field not yet set stays null.
			BufferedInputStream bis = new BufferedInputStream(ClassLoader.getSystemResourceAsStream("com/braledex/crossroads/iris/images/500_internal_server_error.jpg"));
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
	 * Returns the template with [ref], [cnt] and [stacktrace] unreplaced.
	 */
	public static final String getData() {
		return DATA;
	}


	public static final byte[] getImage() {
		return IMAGE;
	}


	/**
	 * Null if the image could not be loaded or compressed when the class was initialized.
	 */
	public static final byte[] getCompressedImage() {
		return IMAGE_GZIP;
	}
}
