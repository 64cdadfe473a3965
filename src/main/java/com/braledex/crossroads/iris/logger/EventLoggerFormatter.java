package com.braledex.crossroads.iris.logger;

import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats an event line for the log file: the time of the record, then the line as queued ("[LEVEL] message").
 */
public class EventLoggerFormatter extends Formatter {

	/** time stamp format */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd-HH.mm.ss.SSS] ");

	/** line separator */
	private final String sep = System.getProperty("line.separator");

	/**
	 * Synchronized because SimpleDateFormat is not thread-safe and this instance's format is
	 * shared by every caller.
	 */
	@Override
	public synchronized String format(LogRecord r) {
		return dateFormat.format(r.getMillis()) + r.getMessage() + sep;
	}
}
