/*
 * Holds one fixed icon as a byte array and a GZIP-compressed copy built once when the class loads.
 * Both getters return these same shared arrays, not copies, so a caller that changes one changes
 * it for every later caller.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.common.SerializeTools;

/**
 *<p>
 * The icon served on /favicon.ico: a blank (transparent) 16x16 GIF placeholder, plain and GZIP compressed.
 *<p>
 */
public class FavoriteIcon {

	private static final byte[] ICON = {
		(byte) 0x47, (byte) 0x49, (byte) 0x46, (byte) 0x38, (byte) 0x39, (byte) 0x61, (byte) 0x10, (byte) 0x00,
		(byte) 0x10, (byte) 0x00, (byte) 0xF0, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x21, (byte) 0xF9, (byte) 0x04, (byte) 0x01, (byte) 0x00,
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x2C, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
		(byte) 0x10, (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x40, (byte) 0x02, (byte) 0x0E, (byte) 0x84,
		(byte) 0x8F, (byte) 0xA9, (byte) 0xCB, (byte) 0xED, (byte) 0x0F, (byte) 0xA3, (byte) 0x9C, (byte) 0xB4,
		(byte) 0xDA, (byte) 0x8B, (byte) 0xB3, (byte) 0x3E, (byte) 0x05, (byte) 0x00, (byte) 0x3B
	};
	private static byte[] ICON_GZIP;

	static {
		try {
			// If compression throws, the exception is dropped and ICON_GZIP stays null.
			ICON_GZIP = SerializeTools.compressGZIP(ICON);
		} catch(Exception e) {
		}
	}


	public static final byte[] getIcon() {
		return ICON;
	}


	public static final byte[] getIconCompressed() {
		// Null when compression failed during class loading.
		return ICON_GZIP;
	}
}
