package com.braledex.crossroads.iris.servers.startpoints.http;

import com.braledex.crossroads.iris.foundation.ClientDescriptorHTTP;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.HTTPResponse;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The <code>ServerHTTPWriter</code> class writes back the response to the
 * client and queues the comms log, if required.
 */
public class ServerHTTPWriter extends ThreadChild {

	private StringQueueImpl q_http_disconnect;
	private ResponseQueueImpl q_http_writer;
	private StringQueueImpl q_http_reader;
	private CommsLogQueueImpl q_comms_log;
	private SocketRegistryHTTPImpl si;
	private ByteBuffer buff_head;

	/** The Constant MINIMUM_BUFFER_ALLOCATION. */
	public static final int MINIMUM_BUFFER_ALLOCATION = 65535;

	/**
	 * Constructor for <code>ServerHTTPWriter</code>.
	 * 
	 * @param ti
	 *            which is the parent's thread implementation.
	 * @param name
	 *            which is the child's thread name.
	 * @param pi
	 *            which is the parent's name.
	 * @param q_http_disconnect
	 *            a <code>StringQueueImpl</code> that will be enqueued with the
	 *            client reference to disconnect.
	 * @param q_http_writer
	 *            a <code>ResponseQueueImpl</code> where the data to be written
	 *            back to the socket is queued.
	 * @param q_http_reader
	 *            a <code>StringQueueImpl</code> where the client reference is
	 *            queued in order to signal the <code>ServerHTTPReader</code> to
	 *            read the next request.
	 * @param q_comms_log
	 *            a <code>CommsLogQueueImpl</code> where the response data is
	 *            queued for logging.
	 * @param si
	 *            is the <code>SocketRegistryHTTPImpl</code> where the client
	 *            connection reference is validated.
	 */
	public ServerHTTPWriter(ThreadParentImpl ti, String name, String pi, StringQueueImpl q_http_disconnect,
			ResponseQueueImpl q_http_writer, StringQueueImpl q_http_reader, CommsLogQueueImpl q_comms_log,
			SocketRegistryHTTPImpl si) {
		super(ti, name, pi);
		this.q_http_disconnect = q_http_disconnect;
		this.q_http_writer = q_http_writer;
		this.q_http_reader = q_http_reader;
		this.q_comms_log = q_comms_log;
		this.si = si;
		buff_head = ByteBuffer.allocate(MINIMUM_BUFFER_ALLOCATION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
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
				// wait for q_http_writer
				ResponseObject oresp = null;
				// A null result after the 120000 ms wait only resets the buffer and loops, so
				// isEnd is rechecked at least every 2 minutes.
				oresp = q_http_writer.dequeue(120000);
				if (oresp != null) {
					long now = System.currentTimeMillis();
					String ref = oresp.getReference();
					ClientDescriptorHTTP cd = si.getSocket(ref);
					if (cd != null) {
						ArrayList<String> ahead = oresp.getHeader();
						byte[] bdata = oresp.getData();
						// A failed write below can also set isClose. It decides whether the
						// reference goes to q_http_disconnect or back to q_http_reader, even when
						// there were no header lines and nothing was written.
						boolean isClose = oresp.isClose();
						// log output
						ResponseLogger.log(oresp);
						// The comms log entry is queued before the write, so it is recorded even
						// when writing to the client fails. Null or empty bodies are not logged.
						if (q_comms_log != null && bdata != null && bdata.length > 0) {
							q_comms_log.enqueue(new CommsLogObject(now, oresp.getReference(), oresp.getCounter(),
									oresp.getNode(), "R", bdata.length, "UTF-8", "HTTPSP", getFullName(),
									oresp.getCompression(), bdata));
						}

						// write back to client
						if (ahead != null && ahead.size() > 0) {
							try {
								buff_head.clear();
								// if buffer less than required
								int need = HTTPResponse.TERMINATE_HEADER.length;
								for (String h : ahead) {
									need += StringTools.toByteArray(h).length;
								}
								if (bdata != null) {
									need += bdata.length;
								}
								if (buff_head.capacity() < need) {
									// increase buffer capacity
									buff_head = ByteBuffer.allocate(need + MINIMUM_BUFFER_ALLOCATION);
								}
								for (String head : ahead) {
									buff_head.put(StringTools.toByteArray(head));
								}
								buff_head.put(HTTPResponse.TERMINATE_HEADER);
								if (bdata != null && bdata.length > 0) {
									buff_head.put(bdata);
								}
								// The array is sized from the position before rewind resets it to
								// zero, so exactly the bytes written are copied out.
								byte[] head = new byte[buff_head.position()];
								buff_head.rewind();
								buff_head.get(head);
								cd.doOutput(head);
							} catch (SocketException ex) {
								// A failed write forces a disconnect instead of a return to the
								// reader queue. Common peer-reset messages are kept out of the
								// error log.
								if (!isClose) {
									isClose = true;
								}
								String errmsg = ex.getMessage();
								if (errmsg != null) {
									if (!errmsg.equalsIgnoreCase("Invalid argument")
											&& !errmsg.equalsIgnoreCase("Connection reset")
											&& !errmsg.startsWith("Connection reset by peer")) {
										ErrorLogger.log(ex.getMessage(), ex, (oresp != null) ? oresp
												.getReferenceAndCount() : null);
									}
								} else {
									ErrorLogger.log(null, ex, (oresp != null) ? oresp.getReferenceAndCount() : null);
								}
							} catch (Exception ex) {
								if (!isClose) {
									isClose = true;
								}
								String errmsg = ex.getMessage();
								if (errmsg != null) {
									if (!errmsg.equalsIgnoreCase("Connection reset")
											&& !errmsg.startsWith("Connection reset by peer")
											&& !errmsg.equalsIgnoreCase("Socket closed")
											&& !errmsg.equalsIgnoreCase("Socket is closed")
											&& !errmsg.equalsIgnoreCase("Software caused connection abort: recv failed")
											&& !errmsg.equalsIgnoreCase("Stream closed")) {
										ErrorLogger.log(ex.getMessage(), ex, (oresp != null) ? oresp
												.getReferenceAndCount() : null);
									}
								} else {
									ErrorLogger.log(null, ex, (oresp != null) ? oresp.getReferenceAndCount() : null);
								}
							}
						}

						// close client if required
						if (isClose) {
							// queue q_http_disconnect
							q_http_disconnect.enqueue(ref);
						} else {
							// queue q_http_reader
							q_http_reader.enqueue(ref);
						}
						ahead = null;
						bdata = null;
						ref = null;
						cd = null;
					} else {
						// The buffer goes back to a fresh 65535-byte allocation, releasing any
						// larger one grown for an earlier response.
						buff_head.clear();
						buff_head = ByteBuffer.allocate(MINIMUM_BUFFER_ALLOCATION);
					}
				} else {
					// With nothing to write, the buffer is likewise shrunk back to its 65535-byte
					// minimum.
					buff_head.clear();
					buff_head = ByteBuffer.allocate(MINIMUM_BUFFER_ALLOCATION);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		shutdownParent();
	}
}
