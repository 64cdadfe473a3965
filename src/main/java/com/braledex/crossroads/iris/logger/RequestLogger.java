package com.braledex.crossroads.iris.logger;

import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

/**
 * Request logger - queues requests for the RequestLoggerService. Never throws; until a queue is set
 * a request is written to the console as one line.
 */
public final class RequestLogger {

	/** queue read by the request logger service */
	private static volatile HTTPQueueImpl queue;

	private RequestLogger() {
	}

	/**
	 * set the queue the requests go to
	 *
	 * @param q queue impl
	 */
	public static void setMessageQueue(HTTPQueueImpl q) {
		queue = q;
	}

	/**
	 * log a request
	 *
	 * @param ohttp request
	 */
	public static void log(HTTPMessage ohttp) {
		// Read once, so a concurrent setMessageQueue cannot change the queue between the null
		// check and enqueue.
		HTTPQueueImpl q = queue;
		try {
			// Without a queue, one line "[REQUEST] reference method URI" is printed. Exceptions go
			// to ErrorLogger, not the console.
			if (q != null) q.enqueue(ohttp);
			else EventLogger.print(System.out, "[REQUEST] " + ohttp.getReferenceAndCount() + " " + ohttp.getMethod() + " " + ohttp.getURI());
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
	}
}
