package com.braledex.crossroads.iris.logger;

import com.braledex.crossroads.iris.queues.ErrorQueueImpl;

/**
 * Error logger - queues errors for the ErrorLoggerService. Never throws; until a queue is set (or when
 * the queue does not take the error) the error and its stack trace are written to the console.
 */
public final class ErrorLogger {

	/** queue read by the error logger service */
	private static volatile ErrorQueueImpl queue;

	private ErrorLogger() {
	}

	/**
	 * set the queue the errors go to
	 *
	 * @param q queue impl
	 */
	public static void setMessageQueue(ErrorQueueImpl q) {
		queue = q;
	}

	/**
	 * log an error
	 *
	 * @param message error message (may be null)
	 * @param ex exception (may be null)
	 * @param reference reference of the transaction "ref:count:node" (may be null)
	 */
	public static void log(String message, Exception ex, String reference) {
		// Time and thread are taken here, in the caller, not when the service dequeues the error.
		ErrorLogObject eo = new ErrorLogObject(System.currentTimeMillis(), Thread.currentThread().getName(), message, ex, reference);
		// Read once, so a concurrent setMessageQueue cannot change the queue between the null
		// check and enqueue.
		ErrorQueueImpl q = queue;
		try {
			if (q != null) {
				q.enqueue(eo);
				return;
			}
		} catch (Exception x) {
		}
		// Reached when no queue is set or enqueue throws. That failure is dropped so logging never
		// throws.
		EventLogger.print(System.err, eo.toString());
	}
}
