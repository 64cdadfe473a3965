/*
 * Worker that takes client references from the reader queue, looks up each descriptor in the
 * registry and reads one HTTP message through doInput. A message without errors and with a known
 * method goes to the parser queue, and its body goes to the comms log. A header timeout on a
 * connection that is not virgin and has a loop count under 20 puts the reference back on the
 * reader queue. Unknown methods are sent to the bad request queue and logged, and most other
 * outcomes put the reference on the disconnect queue. An exception outside per-request handling,
 * other than InterruptedException, ends this reader.
 */
package com.braledex.crossroads.iris.servers.startpoints.http;

import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.ClientDescriptorHTTP;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.RequestLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.ClientDisconnectException;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.io.IOException;
import java.net.SocketException;

public class ServerHTTPReader extends ThreadChild {

	private StringQueueImpl q_http_disconnect = null;
	private StringQueueImpl q_http_reader = null;
	private HTTPQueueImpl q_parser_request = null;

	private BadRequestQueueImpl q_bad_request = null;

	private CommsLogQueueImpl q_comms_log = null;

	/**
	 * Passed as the last argument of doInput for every read.
	 */
	private int timeout = 0;

	private SocketRegistryHTTPImpl si = null;

	public ServerHTTPReader(ThreadParentImpl ti, String name, String pi, StringQueueImpl q_http_disconnect,
			StringQueueImpl q_http_reader, HTTPQueueImpl q_parser_request, BadRequestQueueImpl q_bad_request,
			CommsLogQueueImpl q_comms_log, int timeout, SocketRegistryHTTPImpl si) {
		super(ti, name, pi);

		this.q_http_disconnect = q_http_disconnect;
		this.q_http_reader = q_http_reader;
		this.q_parser_request = q_parser_request;

		this.q_bad_request = q_bad_request;

		this.q_comms_log = q_comms_log;

		this.timeout = timeout;

		this.si = si;
	}

	// ---------------------------------------------------------------------------------------

	@Override
	public void run() {
		try {
			setPriority(Thread.MAX_PRIORITY - 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName()
				+ ".");

		while (!isEnd) {
			try {
				String ref = null;

				// A bounded wait, so the isEnd flag is rechecked even while the queue stays empty.
				ref = q_http_reader.dequeue(120000);

				if (ref != null) {
					try {
						processRequest(ref);
					} catch (InterruptedException ex) {
						// Not needed
					} catch (ClientDisconnectException ex) {
						q_http_disconnect.enqueue(ref);
					} catch (SocketException ex) {
						// String.valueOf turns a null message into "null", so the comparisons
						// below cannot throw.
						String errmsg = String.valueOf(ex.getMessage());

						// These messages mark routine client drops and are not logged, but the
						// connection is still disconnected.
						if (!errmsg.equalsIgnoreCase("Connection reset") && !errmsg.equalsIgnoreCase("Socket closed")
								&& !errmsg.equalsIgnoreCase("Socket is closed")
								&& !errmsg.equalsIgnoreCase("Software caused connection abort: recv failed")
								&& !errmsg.equalsIgnoreCase("Invalid argument"))
							ErrorLogger.log(ex.getMessage(), ex, null);

						q_http_disconnect.enqueue(ref);
					} catch (IOException ex) {
						String errmsg = String.valueOf(ex.getMessage());

						if (!errmsg.equalsIgnoreCase("Stream closed"))
							ErrorLogger.log(ex.getMessage(), ex, null);

						q_http_disconnect.enqueue(ref);
					} catch (Exception ex) {
						// When the descriptor is still registered, its remote endpoint is logged
						// before the exception.
						ClientDescriptorHTTP cd = si.getSocket(ref);
						if (cd != null)
							ErrorLogger.log(cd.getRemoteIp() + ":" + cd.getRemotePort(), ex, null);
						ErrorLogger.log(ex.getMessage(), ex, null);
						q_http_disconnect.enqueue(ref);
					}
				}
			} catch (InterruptedException ex) {
				// Not needed
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
				// An error outside per-request handling stops this reader thread.
				isEnd = true;
			}
		}

		shutdownParent();
	}

	// ---------------------------------------------------------------------------------------

	private final void processRequest(String ref) throws Exception {
		ClientDescriptorHTTP cd = si.getSocket(ref);

		// A reference whose descriptor is no longer registered is dropped without queueing it
		// anywhere.
		if (cd != null) {
			if (!cd.isClosed()) {
				HTTPMessage ohttp = cd.doInput(0, 3000, 45000, timeout);

				if (ohttp != null) {
					// A negative error code means a complete message; the non-negative codes are
					// checked below.
					if (ohttp.getError() < 0) {
						String method = ohttp.getMethod();

						if (method == null) {
							// No method, cascade to disconnect service.
							q_http_disconnect.enqueue(ref);
						} else if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("PUT")
								|| method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("HEAD")
								|| method.equalsIgnoreCase("DELETE") || method.equalsIgnoreCase("PROPFIND")
								|| method.equalsIgnoreCase("OPTIONS")) {
							RequestLogger.log(ohttp);

							q_parser_request.enqueue(ohttp);

							// Resets the loop count after a good request, so later header timeouts
							// again get up to 20 requeues.
							cd.resetLoopCount(); // reset

							// The comms log is optional, and it is also skipped when the message
							// has no body.
							if (q_comms_log != null && ohttp.getData()!=null) { // may be HEAD or GET with no data
								q_comms_log.enqueue(new CommsLogObject(ohttp.getTimestamp(), ohttp.getReference(),
										ohttp.getCounter(), ohttp.getNode(), "S", ohttp.getData().length,
										"UTF-8", "HTTPSP", getFullName(), null, ohttp.getData()));
							}
						} else {
							try {
								// A failure to queue the bad request is ignored, so the header is
								// still logged below.
								q_bad_request.enqueue(new BadRequestObject(ohttp));
							} catch (Exception ex) {
							}

							String shead = null;

							byte[] bhead = ohttp.getHeader();

							if (bhead != null) {
								byte[] bhead_ = null;

								// The logged header is capped at 1024 bytes; a 5000-byte header
								// logs only its first 1024.
								if (bhead.length > 1024)
									bhead_ = new byte[1024];
								else
									bhead_ = new byte[bhead.length];

								System.arraycopy(bhead, 0, bhead_, 0, bhead_.length);

								try {
									shead = StringTools.toString(bhead_);
								} catch (Exception ex) {
								}
							}

							// Unexpected request
							String msg = "Unexpected header: " + (shead == null ? method : shead);
							ErrorLogger.log(msg, null, null);
						}
					} else if (ohttp.getError() == HTTPMessage.ERROR_TIMEOUT_HEADER) {
						// A header timeout is requeued only while the loop count is under 20 and
						// the descriptor is not virgin. A virgin descriptor, or one that has
						// reached 20 loops, is disconnected.
						if (cd.getLoopCount() < 20 && !cd.isVirgin()) {
							// Requeue for later reading
							q_http_reader.enqueue(ref);
						} else {
							q_http_disconnect.enqueue(ref);
						}
					} else if (ohttp.getError() == HTTPMessage.ERROR_TIMEOUT_PARTIAL_READ) { // Read timeout
						ErrorLogger.log("Read timeout", null, null);
						q_http_disconnect.enqueue(ref);
					} else if (ohttp.getError() == HTTPMessage.ERROR_ABOVE_SIZE_LIMIT) { // Size over limit
						ErrorLogger.log("Size over limit", null, null);
						q_http_disconnect.enqueue(ref);
					} else if (ohttp.getError() == HTTPMessage.ERROR_EXPECTATION_FAILED) { // Expectation failed
						String uri = ohttp.getURI();
						String err = "Expectation failed on " + cd.getRemoteIp();

						if (uri != null && uri.length() > 0)
							err += " " + uri;

						ErrorLogger.log(err, null, null);
						q_http_disconnect.enqueue(ref);
					} else if (ohttp.getError() == HTTPMessage.ERROR_SUSPECT_ATTACK_ROUTE_NOT_FOUND) { // Route not found
						EventLogger.warn("Attack suspect: Route not found on " + cd.getRemoteIp() + " "
								+ ohttp.getURI());

						q_http_disconnect.enqueue(ref);
					} else if (ohttp.getError() == HTTPMessage.ERROR_SUSPECT_ATTACK_DRAG_HEADER) { // Header reading took too long
						EventLogger.warn("Attack suspect: Header read took too long on " + cd.getRemoteIp());
						q_http_disconnect.enqueue(ref);
					} else if (ohttp.getError() == HTTPMessage.ERROR_SUSPECT_ATTACK_DRAG_BODY) { // Body reading iterations same block size
						EventLogger.warn(
								"Attack suspect: Body read iterations same block size on " + cd.getRemoteIp());
						q_http_disconnect.enqueue(ref);
					} else if (ohttp.getError() == HTTPMessage.ERROR_PHOENIX_MESSAGE) {
						q_http_disconnect.enqueue(ref);
					} else {
						// For an unrecognised error code, the data is logged as hex when present,
						// otherwise the code itself.
						if (ohttp.getData() != null && ohttp.getData().length > 0) {
							EventLogger.debug(getFullName() + ": Unexpected data: "
									+ StringTools.unpackHex(ohttp.getData()));
						} else {
							EventLogger.debug(getFullName() + ": Unexpected error code: " + ohttp.getError());
						}

						String shead = null;

						byte[] bhead = ohttp.getHeader();

						if (bhead != null) {
							byte[] bhead_ = null;

							if (bhead.length > 1024)
								bhead_ = new byte[1024];
							else
								bhead_ = new byte[bhead.length];

							System.arraycopy(bhead, 0, bhead_, 0, bhead_.length);

							try {
								shead = StringTools.toString(bhead_);
							} catch (Exception ex) {
							}
						}

						String msg = "Unexpected data from " + cd.getRemoteIp() + ":" + cd.getRemotePort()
								+ (shead == null ? "" : shead);

						ErrorLogger.log(msg, null, null);
						q_http_disconnect.enqueue(ref);
					}
				} else {
					// Null request
					q_http_disconnect.enqueue(ref);
				}
			} else {
				// A descriptor that is registered but already closed is logged and sent to
				// disconnect.
				ErrorLogger.log("Unexpected socket close", null, null);
				q_http_disconnect.enqueue(ref);
			}
		}
	}

}
