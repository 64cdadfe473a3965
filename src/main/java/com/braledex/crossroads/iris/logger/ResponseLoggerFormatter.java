package com.braledex.crossroads.iris.logger;

/**
 * Formats a response block for the log file: the service writes the time stamp, count and
 * section markers itself, so the block is written as it is, ended by a line separator.
 */
public class ResponseLoggerFormatter extends SummaryLoggerFormatter {
}
