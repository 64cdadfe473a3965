/*
 * Takes parsed proxy requests off a queue on its own thread and forwards each valid one to the
 * endpoint request queue that matches its route path. Only POST requests with a non-empty body are
 * forwarded. Any other request raises an exception, which sends its message to the bad-request
 * queue. Unknown paths go to the route-not-found queue and are logged, and the loop runs until
 * isEnd is set before shutting the parent down.
 */
package com.braledex.crossroads.iris.servers.core;

import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.HashMap;

public class ServerProxyInput extends ThreadChild {

	private ParseableQueueImpl q_proxy_request;
	private final HashMap<String, EPQueueImpl> hmap_q_endpoint_request;
	private HTTPQueueImpl q_route_not_found;
	private BadRequestQueueImpl q_bad_request;
	/**
	 * Return-queue index copied into every endpoint object that routeProxyRequest builds.
	 */
	private int idx_q_return;

	public ServerProxyInput(ThreadParentImpl ti, String name, String pi, ParseableQueueImpl q_proxy_request,
			HashMap<String, EPQueueImpl> hmap_q_endpoint_request, HTTPQueueImpl q_route_not_found,
			BadRequestQueueImpl q_bad_request, int idx_q_return) throws Exception {
		super(ti, name, pi);
		this.q_proxy_request = q_proxy_request;
		this.hmap_q_endpoint_request = hmap_q_endpoint_request;
		this.q_route_not_found = q_route_not_found;
		this.q_bad_request = q_bad_request;
		this.idx_q_return = idx_q_return;
	}

	@Override
	public void run() {

		try {
			// Runs three steps above normal priority; a failure to set it is logged and ignored.
			this.setPriority(Thread.NORM_PRIORITY + 3);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		EventLogger.debug(
				new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId()))
						.append("] ").append(this.getFullName()).append(".").toString());
		while (!this.isEnd) {

			ParseableObject po = null;
			try {

				// The 120000 timeout means a null result loops back to recheck isEnd.
				po = this.q_proxy_request.dequeue(120000);

				if (po != null) {

					HTTPMessage ohttp = po.getHttpMessage();

					// The method check ignores case, so "post" and "POST" both pass.
					if (!ohttp.getMethod().equalsIgnoreCase("POST")) {

						throw new UnsupportedOperationException(
								new StringBuilder(ohttp.getMethod()).append(" method not supported.").toString());
						
					} else if (ohttp.getData() == null || ohttp.getData().length == 0) {

						throw new UnsupportedOperationException("No data received.");
						
					} else {
						RoutingObject ro = po.getRoutingObject();
						// Endpoint queues are keyed by the routing object's path, not by the raw
						// URI.
						EPQueueImpl q = this.hmap_q_endpoint_request.get(ro.getPath());
						if (q == null) {
							this.q_route_not_found.enqueue(ohttp);
							ErrorLogger.log("Route not found on " + ohttp.getURI(), null, ohttp.getReferenceAndCount());
						} else {
							this.routeProxyRequest(ohttp, q);
						}
					}
				}

			} catch (Exception ex) {
				// po is reset on each pass, so only a failure after a message was dequeued is
				// reported as a bad request. A failure while queuing that report is ignored.
				if (po != null) {
					try {
						this.q_bad_request.enqueue(new BadRequestObject(po.getHttpMessage(), ex));
					} catch (Exception e) {
					}
				}

				ErrorLogger.log(ex.getMessage(), ex, null);
			}

		}

		this.shutdownParent();

	}

	private final void routeProxyRequest(HTTPMessage ohttp, EPQueueImpl q) throws Exception {
		// Copies the request's caller, URI, method, cookies, body and correlation fields into a
		// new endpoint object. Six timing fields are set to -1, and the object carries this
		// thread's return-queue index.
		EPObject to = new EPObject(null, null, null, ohttp.getHost(), ohttp.getRemoteIP(), ohttp.getRemotePort(),
				ohttp.getForwardedFor(), ohttp.getUserAgent(), ohttp.getURI(), ohttp.getMethod(),
				ohttp.getAcceptEncoding(), ohttp.getReference(), ohttp.getCounter(), ohttp.getNode(),
				ohttp.getTimestamp(), ohttp.getTimeout(), (long) -1, (long) -1, (long) -1, (long) -1, (long) -1,
				(long) -1, ohttp.getCookies(), ohttp.getData(), null, this.idx_q_return, ohttp.isKeepAlive(), null, 0,
				"", ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(),
				ohttp.getMessageId(), ohttp.getMessageSequence(), ohttp.getReturnQueue(), ohttp.getDSPParameters(),
				null, null, null, null, null, null, null);

		q.enqueue(to);
	}

}
