/*
 * Turns endpoint replies into HTTP responses on its own thread. Each object taken from the
 * proxy-response queue is passed to RESTMBASEHelper with the configured gzip threshold, the gzip
 * flag and the xml MIME type, and the result goes to the parser-response queue. If building or
 * queuing fails, an internal-error object is queued instead, carrying the request details, the
 * current time and the exception. The loop runs until isEnd is set.
 */
package com.braledex.crossroads.iris.servers.core;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.InternalErrorObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.RESTMBASEHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

public class ServerProxyOutput extends ThreadChild {

	private EPQueueImpl q_proxy_response;
	private ResponseQueueImpl q_parser_response;
	private InternalErrorQueueImpl q_internal_error;
	/**
	 * Size threshold passed to RESTMBASEHelper together with the gzip flag.
	 */
	private int gzipsize;
	private boolean gzip;
	private MIMETableImpl mi;

	public ServerProxyOutput(ThreadParentImpl ti, String name, String pi, EPQueueImpl q_proxy_response,
			ResponseQueueImpl q_parser_response, InternalErrorQueueImpl q_internal_error, int gzipsize, boolean gzip,
			MIMETableImpl mi) {
		super(ti, name, pi);
		this.q_proxy_response = q_proxy_response;
		this.q_parser_response = q_parser_response;
		this.q_internal_error = q_internal_error;
		this.gzipsize = gzipsize;
		this.gzip = gzip;
		this.mi = mi;
	}


	@Override
	public void run() {

		try {
			this.setPriority(Thread.NORM_PRIORITY + 3);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		EventLogger.debug(
				new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId()))
						.append("] ").append(this.getFullName()).append(".").toString());
		while (!this.isEnd) {
			EPObject otcp = null;
			try {

				// The 120000 timeout means a null result loops back to recheck isEnd.
				otcp = this.q_proxy_response.dequeue(120000);

				if (otcp != null) {

					ResponseObject ro = null;

					ro = RESTMBASEHelper.makeHTTPResponse(otcp,
							this.mi,
							this.gzipsize, this.gzip, otcp.getData(), null, null, null, null, Boolean.toString(false), null, null, null, null,
							this.mi.getMIMEAsString("xml"));

					this.q_parser_response.enqueue(ro);

				}

			} catch (Exception ex) {

				// otcp is reset on each pass, so only an object that was actually dequeued is
				// reported. A failure while queuing the error is ignored.
				if (otcp != null) {
					try {
						this.q_internal_error.enqueue(new InternalErrorObject(otcp.getHost(), otcp.getTimeoutTime(),
								otcp.getReference(), otcp.getCounter(), otcp.getNode(), otcp.getRequestTime(),
								otcp.getIp(), otcp.getPort(), otcp.getUserAgent(), otcp.getURI(), otcp.getMethod(),
								otcp.getRequestedWith(), otcp.getCorrelationId(), otcp.getMessageId(),
								otcp.getMessageSequence(), otcp.getReturnQueue(), otcp.getDSPParameters(),
								System.currentTimeMillis(), otcp.getCookies(), ex));
					} catch (Exception e) {
					}

				}

				// The reference is logged only when an object was dequeued.
				ErrorLogger.log(ex.getMessage(), ex, otcp != null ? otcp.getReferenceAndCount() : null);

			}

		}

	}

}
