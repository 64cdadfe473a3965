/*
 * Formats a millisecond timestamp string with the given pattern, or with one chosen by len. When
 * the string is null or empty, the current time is used.
 */
package com.braledex.crossroads.phoenix.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Dating {
	
	public static final String date(int len, String format, String val) {
		SimpleDateFormat sdf = null;
		if (format == null) {
			if (len == 6) {
				sdf = new SimpleDateFormat("HHmmss");
			} else if (len == 8) {
				sdf = new SimpleDateFormat("yyyyMMdd");
			}
		} else {
			sdf = new SimpleDateFormat(format);
		}
		
		Date d = null;
		if (val != null && val.length() != 0) {
			d = new Date(Long.parseLong(val));
		} else {
			d = new Date(System.currentTimeMillis());
		}
		
		// With no format and a len other than 6 or 8, sdf is still null here and this throws
		// NullPointerException.
		return sdf.format(d);
	}
}
