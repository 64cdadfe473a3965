/*
 * Accepts client sockets from the server in a loop and sends each one either to rejection or to a
 * reader queue. Each socket is wrapped in a ClientDescriptorHTTP whose reference combines the
 * accept timestamp, refCount and a running counter. The client then passes the IP allow table, a
 * socket linger setting and a per-client concurrency limit of 200. If it passes all three, it is
 * put in the socket registry and its reference is queued to the reader queues in round robin. When
 * the loop ends, by isEnd or by an exception, the parent is notified.
 */
package com.braledex.crossroads.iris.servers.startpoints.http;

import com.braledex.crossroads.iris.foundation.ClientDescriptorHTTP;
import com.braledex.crossroads.iris.foundation.ClientReference;
import com.braledex.crossroads.iris.foundation.Server;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.tables.IPValidTableImpl;
import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.net.Socket;
import java.net.SocketException;

public class ServerHTTPAcceptor extends ThreadChild {

	/**
	 * Stored in lower case and used as the instance key for the IP allow table lookup.
	 */
	private String name_instance = null;

	private Server server = null;
	/**
	 * Passed into each client reference next to the timestamp and the running counter.
	 */
	private int refCount = 0;
	private String path = null; // Webpath
	private int maxupload = 0;

	private StringQueueImpl[] q_http_reader = null;
	/**
	 * Index of the reader queue that gets the next accepted client; it wraps to 0 after the last
	 * queue.
	 */
	private int idx_q_http_reader = 0;

	private SocketRegistryHTTPImpl si = null;

	private RoutingTableImpl ri = null;

	private IPValidTableImpl ip = null;

	/**
	 * Running counter for client references, bumped before each use. It resets to 0 at 99999 or
	 * when negative, so references carry values 1 through 99999.
	 */
	private int refRun = 0;

	public ServerHTTPAcceptor(ThreadParentImpl ti, String name, String pi, String name_instance, Server server,
			int refCount, String path, int maxupload, StringQueueImpl q_http_reader, SocketRegistryHTTPImpl si,
			RoutingTableImpl ri, IPValidTableImpl ip) {
		// Wraps the single queue in a one-element array, so the round robin index goes back to 0
		// after every client.
		this(ti, name, pi, name_instance, server, refCount, path, maxupload, new StringQueueImpl[] { q_http_reader }, si,
				ri, ip);
	}

	public ServerHTTPAcceptor(ThreadParentImpl ti, String name, String pi, String name_instance, Server server,
			int refCount, String path, int maxupload, StringQueueImpl[] q_http_reader, SocketRegistryHTTPImpl si,
			RoutingTableImpl ri, IPValidTableImpl ip) {
		super(ti, name, pi);

		// A null name_instance fails here with a NullPointerException.
		this.name_instance = name_instance.toLowerCase();

		this.server = server;
		this.refCount = refCount;
		this.path = path;
		this.maxupload = maxupload;
		this.q_http_reader = q_http_reader;

		this.si = si;

		this.ri = ri;

		this.ip = ip;
	}

	// ---------------------------------------------------------------------------------------

	@Override
	public void run() {
		try {
			// A failure to raise the priority is only logged, and the thread still runs.
			setPriority(Thread.MAX_PRIORITY - 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName()
				+ ".");

		try {
			while (!isEnd) {
				Socket client = null;
				client = server.acceptConnection();

				// A null result from acceptConnection skips straight back to the isEnd check.
				if (client != null) {
					// Create Client Descriptor (Acceptor shall be responsible for
					// adding to the socket registry, then put to the read queue)
					// The acceptor shall never remove anything from the socket
					// registry, this shall be handled by ServerHTTPDisconnect.

					long tstm = System.currentTimeMillis();

					if (refRun < 0 || refRun >= 99999)
						refRun = 0;

					ClientDescriptorHTTP cd = new ClientDescriptorHTTP(client,
							ClientReference.getReference(tstm, refCount, ++refRun), path, maxupload, ri, tstm);

					if (isAllowed(cd, tstm)) {
						boolean isAborted = false;
						try {
							cd.setSocketLinger(true, 1);
						} catch (SocketException ex) {
							// A SocketException while setting linger is treated as a client that
							// has already dropped, so the concurrency check and registration are
							// skipped.
							isAborted = true;

							EventLogger.warn("Attack suspect: Client connects and disconnects on "
									+ cd.getRemoteIp() + " on " + server.getName() + ".");

							rejectClient(cd);
						}

						if (!isAborted) {
							// The count is taken before putSocket, so the new connection is not
							// part of it. With 200 already counted, this client gets a 429 and is
							// closed.
							if (si.getConcurrentCount(cd) >= 200) {
								EventLogger.warn("Attack suspect: Maximum connection allowed for " + cd.getRemoteIp()
										+ " on " + server.getName() + ".");

								cd.doOutput(get429TooManyRequests());

								rejectClient(cd);
							} else {
								si.putSocket(cd);

								EventLogger.info(
										"Server " + server.getName() + " accepted client " + cd.getRemoteIp() + ":"
												+ cd.getRemotePort() + ".");

								// Post-increment spreads clients over the queues; with 3 queues
								// the indexes run 0, 1, 2, 0.
								q_http_reader[idx_q_http_reader++].enqueue(cd.getReference());

								if (idx_q_http_reader >= q_http_reader.length) // Round robin
									idx_q_http_reader = 0;
							}
						}
					} else {
						cd.doOutput(get401Unauthorized(cd.getRemoteIp(), cd.getRemotePort()));
						rejectClient(cd);
					}
				}
			}
		} catch (Exception ex) {
			// A SocketException that arrives after isEnd is set is not logged. Any other exception
			// is logged, and in both cases the accept loop ends.
			if (!(ex instanceof java.net.SocketException && isEnd)) {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}

		shutdownParent();
	}

	/**
	 * Sets server to null after closing, so repeat calls do nothing; errors from close are
	 * ignored.
	 */
	public final void shutdownServer() {
		try {
			if (server != null) {
				server.close();
				server = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The descriptor is destroyed first, and the log line then reads the IP and port from the
	 * destroyed descriptor.
	 */
	private final void rejectClient(ClientDescriptorHTTP cd) {
		cd.destroy();

		EventLogger.info(
				"Server " + server.getName() + " rejected client " + cd.getRemoteIp() + ":" + cd.getRemotePort() + ".");
	}

	private final boolean isAllowed(ClientDescriptorHTTP cd, long now) {
		String remoteIP = cd.getRemoteIp();

		boolean isAllowed = true;

		// A client on the server's own local IP, compared without case, skips the allow table.
		if (!remoteIP.equalsIgnoreCase(server.getLocalIP())) {
			isAllowed = ip.isAllowed(name_instance, remoteIP, now);
		}

		return isAllowed;
	}

	private byte[] get401Unauthorized(String remoteIP, int remotePort) {
		// The body repeats the status line text, and Content-Length is taken from that body's byte
		// count.
		byte[] bbody = StringTools.toByteArray("HTTP/1.1 401 Unauthorized\r\n");
		StringBuilder sb_head = new StringBuilder();
		sb_head.append("HTTP/1.1 401 Unauthorized\r\n");
		sb_head.append("Server: scc\r\n");
		sb_head.append("Content-Type: text/plain\r\n");
		sb_head.append("Content-Length: " + bbody.length + "\r\n");
		sb_head.append("X-Offender-IP: " + remoteIP + "\r\n");
		sb_head.append("X-Offender-Port: " + Integer.toString(remotePort) + "\r\n");
		sb_head.append("Connection: close\r\n");
		sb_head.append("\r\n");

		byte[] bhead = StringTools.toByteArray(sb_head.toString());
		// Header and body are joined into one array so doOutput sends them in a single call.
		byte[] bresp = new byte[bhead.length + bbody.length];
		System.arraycopy(bhead, 0, bresp, 0, bhead.length);
		System.arraycopy(bbody, 0, bresp, bhead.length, bbody.length);
		return bresp;

	}

	private byte[] get429TooManyRequests() {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 429 Too Many Requests\r\n");
		sb.append("Server: scc\r\n");
		sb.append("Content-Length: 0\r\n");
		sb.append("Connection: close\r\n");
		sb.append("\r\n");
		return StringTools.toByteArray(sb.toString());
	}

}
