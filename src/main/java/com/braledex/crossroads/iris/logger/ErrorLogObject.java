package com.braledex.crossroads.iris.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An error as given to ErrorLogger, queued for the ErrorLoggerService.
 */
public class ErrorLogObject {

	private final long timestamp;
	private final String threadName;
	private final String message;
	private final Exception exception;
	private final String reference;

	public ErrorLogObject(long timestamp, String threadName, String message, Exception exception, String reference) {
		this.timestamp = timestamp;
		this.threadName = threadName;
		this.message = message;
		this.exception = exception;
		this.reference = reference;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getThreadName() {
		return threadName;
	}

	/**
	 * @return the message, or the exception itself when there is no message
	 */
	public String getMessage() {
		// The message wins when present, otherwise the exception's toString. With both null the
		// result is null, shown as "null" by toString.
		return (message == null && exception != null) ? exception.toString() : message;
	}

	public String getReference() {
		return reference;
	}

	/**
	 * @return stack trace of the exception, "" if there is none
	 */
	public String getStackTrace() {
		if (exception == null) return "";
		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * @return the error as written to the log: "[ERROR] [thread] [reference] message", then the stack trace
	 */
	@Override
	public String toString() {
		// For thread "main", reference "r:1:n" and message "x" this gives "[ERROR] [main] [r:1:n]
		// x". The reference part is left out when null, and a stack trace follows on a new line
		// only with an exception.
		return "[ERROR] [" + threadName + "] " + (reference != null ? "[" + reference + "] " : "") + getMessage()
			+ (exception != null ? System.getProperty("line.separator") + getStackTrace() : "");
	}
}
