package com.braledex.crossroads.iris.logger;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;

/**
 * Response logger - queues responses for the ResponseLoggerService. Never throws; until a queue is set
 * a response is written to the console as one line.
 */
public final class ResponseLogger {

	/** queue read by the response logger service */
	private static volatile ResponseQueueImpl queue;

	/**
	 * Static methods only; the class is never instantiated.
	 */
	private ResponseLogger() {
	}

	/**
	 * set the queue the responses go to
	 *
	 * @param q queue impl
	 */
	public static void setMessageQueue(ResponseQueueImpl q) {
		queue = q;
	}

	/**
	 * log a response
	 *
	 * @param oresp response
	 */
	public static void log(ResponseObject oresp) {
		// Read the volatile field once, so the null check and the enqueue use the same queue even
		// if setMessageQueue runs meanwhile.
		ResponseQueueImpl q = queue;
		try {
			if (q != null) q.enqueue(oresp);
			else EventLogger.print(System.out, "[RESPONSE] " + oresp.getReferenceAndCount() + " " + oresp.getMethod() + " " + oresp.getURI());
		} catch (Exception ex) {
			// Enqueue failures, such as a full queue after its retries, are logged here so log
			// never throws to its caller.
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
	}
}
