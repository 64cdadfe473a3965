/*
 * Builds cookie values: an expiry date text in English and GMT from epoch milliseconds, and a
 * random UUID text for a global cookie.
 */
package com.braledex.crossroads.iris.foundation;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class CookieTools
{

	private static final String DATE_PATTERN="E, dd MMM yyyy HH:mm:ss z";

	public static final String getCookieExpiry(long tstm)
	{
		// A new formatter on each call, since SimpleDateFormat cannot be shared between threads.
		SimpleDateFormat format=new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(tstm);
	}
	
	public static final String getGlobalCookie()
	{
		return UUID.randomUUID().toString();
	}

}
