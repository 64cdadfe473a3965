package com.braledex.crossroads.iris.foundation;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class CookieTools
{

	private static SimpleDateFormat DATE_FORMAT=new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");

	public static final String getCookieExpiry(long tstm)
	{
		SimpleDateFormat format=new SimpleDateFormat(DATE_FORMAT.toPattern(), Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(tstm);
	}
	
	public static final String getGlobalCookie()
	{
		return UUID.randomUUID().toString();
	}

}
