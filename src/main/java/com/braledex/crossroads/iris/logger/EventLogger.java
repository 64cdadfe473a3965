package com.braledex.crossroads.iris.logger;

import com.braledex.crossroads.iris.queues.StringQueueImpl;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Event logger - queues "[LEVEL] message" lines for the EventLoggerService. Never throws; until a queue
 * is set (or when the queue does not take the line) the line is written to the console.
 */
public final class EventLogger {

	/** queue read by the event logger service */
	private static volatile StringQueueImpl queue;

	private EventLogger() {
	}

	/**
	 * set the queue the lines go to
	 *
	 * @param q queue impl
	 */
	public static void setMessageQueue(StringQueueImpl q) {
		queue = q;
	}

	public static void debug(String msg) {
		log("[DEBUG] " + msg);
	}

	public static void info(String msg) {
		log("[INFO] " + msg);
	}

	public static void warn(String msg) {
		log("[WARNING] " + msg);
	}

	private static void log(String line) {
		// Read once, so a concurrent setMessageQueue cannot change the queue between the null
		// check and enqueue.
		StringQueueImpl q = queue;
		try {
			if (q != null) {
				q.enqueue(line);
				return;
			}
		} catch (Exception ex) {
		}
		// Reached when no queue is set or enqueue throws. Unlike ErrorLogger, this writes to
		// standard output.
		print(System.out, line);
	}

	/**
	 * write a line to the console, time stamped as in the event log file
	 *
	 * @param out console stream
	 * @param line line to write
	 */
	static void print(PrintStream out, String line) {
		// A new formatter per call, so no date format is shared. The record is stamped with the
		// time of printing.
		out.print(new EventLoggerFormatter().format(new LogRecord(Level.INFO, line)));
	}
}
