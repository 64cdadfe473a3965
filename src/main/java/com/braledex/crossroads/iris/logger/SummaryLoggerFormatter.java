package com.braledex.crossroads.iris.logger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a summary record for the log file: the record as built by the service, one per line.
 */
public class SummaryLoggerFormatter extends Formatter {

	/** line separator */
	private final String sep = System.getProperty("line.separator");

	@Override
	public String format(LogRecord r) {
		String s = r.getMessage();
		// The separator is added only when missing: "a" becomes "a" plus sep, and a block that
		// already ends in one stays single-spaced.
		return s.endsWith(sep) ? s : s + sep;
	}
}
