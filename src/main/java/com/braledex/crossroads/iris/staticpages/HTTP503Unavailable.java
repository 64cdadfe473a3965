/*
 * Prepares a 503 Temporarily Unavailable page once at class load: an HTML template with [ref] and
 * [cnt] markers and the JPEG named in its img tag. The image bytes are read from the classpath,
 * and a gzip copy is stored next to them. The three getters return the template string and the two
 * image arrays.
 */
package com.braledex.crossroads.iris.staticpages;

import com.braledex.crossroads.phoenix.common.SerializeTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

public class HTTP503Unavailable {

	private static byte[] IMAGE;
	private static byte[] IMAGE_GZIP;

	private static String DATA;

	static {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>\r\n");
		sb.append("<head>\r\n");
		sb.append("<title>Error 503 (Temporarily Unavailable)</title>\r\n");
		sb.append("</head>\r\n");
		sb.append("<body align=\"center\">\r\n");
		sb.append("<center>\r\n");
		sb.append("<br /><br />\r\n");
		sb.append("<img src=\"/error/images/503_unavailable.jpg\" /><br />\r\n");
		sb.append("<p><b>503</b>. Resource is temporarily unavailable.</p>\r\n");
		sb.append("<p>The resource you requested is temporarily out of service.</p>\r\n");
		sb.append("<p>Please quote the following numbers when contacting technical support.</p>\r\n");
		sb.append("<p><font size=\"2\" face=\"Courier New\">Reference: <b>[ref]</b><br />Count: <b>[cnt]</b></font></p>\r\n");
		sb.append("</center>\r\n");
		sb.append("</body>\r\n");
		sb.append("</html>\r\n");
		DATA = sb.toString();
		
		try {
			// Reads until read returns no more bytes, using an 8192-byte buffer, and then gzips
			// the whole image. The empty catch means that a failure leaves the image fields that
			// were not yet assigned null.
			BufferedInputStream bis = new BufferedInputStream(ClassLoader.getSystemResourceAsStream("com/braledex/crossroads/iris/images/503_unavailable.jpg"));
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
	 * The [ref] and [cnt] markers remain in the returned string.
	 */
	public static final String getData() {
		return DATA;
	}


	public static final byte[] getImage() {
		return IMAGE;
	}


	public static final byte[] getCompressedImage() {
		// The same array is returned each time, and it is null if initialization of the image
		// failed.
		return IMAGE_GZIP;
	}
}
