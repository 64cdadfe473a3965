/*
 * Maps lower-cased file extensions to ready-made "Content-Type: ...\r\n" header lines, with the
 * key "*" as the fallback for unknown extensions. getMIMEAsByteArray returns the same line
 * converted to bytes by StringTools.toByteArray.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.gui.objects.Extension;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.util.HashMap;

public class MIMETable implements MIMETableImpl {

	private HashMap<String, String> hmap_mimes = new HashMap<String, String>();

	// --------------------------------------------------
	// -- function mimes
	// --------------------------------------------------

	@Override
	public final String getMIMEAsString(String extension) {
		String mime = hmap_mimes.get(StringTools.toASCIILowerCase(extension));
		if ( mime == null ) {
			// Falls back to the "*" entry; the result is null only when neither the extension nor
			// "*" has been set.
			mime = hmap_mimes.get("*");
		}
		return mime;
	}
	@Override
	public final byte[] getMIMEAsByteArray(String extension) {
		String mime = getMIMEAsString(extension);
		return (mime == null ? null : StringTools.toByteArray(mime)	);
	}

	public final void setMIME(Extension extension) {
		setMIME(
				extension.getExtension(),
				extension.getType()
		);
	}
	public final void setMIME(String extension, String application) {
		// Stores the whole header line ending in CRLF; for example, ("HTML", "Text/Html") stores
		// the key "html" with "Content-Type: text/html\r\n".
		String mime = new StringBuilder("Content-Type: ").append(StringTools.toASCIILowerCase(application)).append("\r\n").toString();
		hmap_mimes.put(StringTools.toASCIILowerCase(extension), mime);
	}

	// --------------------------------------------------

	@Override
	public final void updateMIMES(MIMETableImpl mt) {
		// Takes the other table's map itself, so when mt is a MIMETable the two tables share one
		// map afterwards.
		hmap_mimes = mt.getMIMES();
	}

	@Override
	public final HashMap<String, String> getMIMES() {
		return hmap_mimes;
	}

	// --------------------------------------------------

}
