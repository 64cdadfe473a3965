package com.braledex.crossroads.iris.servers.startpoints.tcp;

import com.braledex.crossroads.iris.foundation.ClientDescriptorTCP;
import com.braledex.crossroads.iris.foundation.ClientReference;
import com.braledex.crossroads.iris.foundation.Server;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCPImpl;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.tables.IPValidTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.net.Socket;
import java.net.SocketException;

/**
 * The <code>ServerSPTCPAcceptor</code> class is the acceptor for TCP server.
 * This class shall instantiate <code>ClientDescriptorTCP</code> and put it into
 * SocketRegistryTCPImpl for the other threads to validate socket connections
 * provided by the client connected.
 */
public class ServerSPTCPAcceptor extends ThreadChild {

	private String name_instance;
	private Server server;
	private int refCount;
	private int initTyp;
	private int initLen;
	private StringQueueImpl[] q_tcp_reader;
	private SocketRegistryTCPImpl si;
	private IPValidTableImpl ip;
	private int idx_q_tcp_reader = 0;
	private int refRun;

	/**
	 * Constructor for <code>ServerSPTCPAcceptor</code>.
	 * 
	 * @param ti
	 *            which is the parent's thread implementation.
	 * @param name
	 *            which is the child's thread name.
	 * @param pi
	 *            which is the parent's name.
	 * @param name_instance
	 *            is the name of the TCP server instance.
	 * @param server
	 *            is the TCP server that listens to client.
	 * @param initTyp
	 *            is passed to the created <code>ClientDescriptorTCP</code>.
	 * @param initLen
	 *            is passed to the created <code>ClientDescriptorTCP</code>.
	 * @param refCount
	 *            is used to create client reference.
	 * @param q_tcp_reader
	 *            an array of <code>StringQueueImpl</code>, filled in turn
	 *            with the client reference to signal the readers to read
	 *            data.
	 * @param si
	 *            is the SocketRegistryTCPImpl where the newly instantiated
	 *            <code>ClientDescriptorTCP</code> is registered.
	 * @param ip
	 *            is the <code>IPValidTableImpl</code> where client IP address
	 *            is validated.
	 */
	public ServerSPTCPAcceptor(ThreadParentImpl ti, String name, String pi, String name_instance, Server server,
			int initTyp, int initLen, int refCount, StringQueueImpl[] q_tcp_reader, SocketRegistryTCPImpl si,
			IPValidTableImpl ip) {
		super(ti, name, pi);
		this.name_instance = name_instance.toLowerCase();
		this.server = server;
		this.initTyp = initTyp;
		this.initLen = initLen;
		this.refCount = refCount;
		this.q_tcp_reader = q_tcp_reader;
		this.si = si;
		this.ip = ip;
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
		try {
			while (!isEnd) {
				Socket client = null;
				// wait for client
				client = server.acceptConnection();
				if (client != null) {
					long tstm = System.currentTimeMillis();
					// Run numbers cycle from 1 to 99999. After 99999 the counter is reset to 0,
					// and the pre-increment then yields 1.
					if (refRun < 0 || refRun >= 99999) {
						refRun = 0;
					}
					ClientDescriptorTCP cd = new ClientDescriptorTCP(client, ClientReference.getReference(tstm,
							refCount, ++refRun), tstm, initTyp, initLen);
					// Connections refused by the IP table get a 401 and are closed, so only
					// allowed ones reach the registry.
					if (isAllowed(cd, tstm)) {
						boolean isAborted = false;

						// set linger; a failure means the client has already
						// disconnected
						try {
							// Sets a 1-second linger on close. A SocketException here is taken to
							// mean the client has already left, and it is rejected without a
							// response.
							cd.setSocketLinger(true, 1);
						} catch (SocketException e) {
							isAborted = true;
							EventLogger.warn("Attack suspect: Client connects and disconnects on " + cd.getRemoteIp()
									+ " on " + server.getName() + ".");
							rejectClient(cd);
						}

						// Each remote IP may hold at most 200 registered connections; the next one
						// gets a 429 and is closed.
						if (!isAborted) {
							// do validation
							if (si.getConcurrentCount(cd) >= 200) {
								// ip is over allowed connection count
								EventLogger.warn("Attack suspect: Maximum connection allowed for " + cd.getRemoteIp()
										+ " on " + server.getName() + ".");
								cd.doOutput(get429TooManyRequests());
								rejectClient(cd);
							} else {
								// put registry
								si.putSocket(cd);
								// queue client and enqueue signal
								EventLogger.info("Server " + server.getName() + " accepted client " + cd.getRemoteIp()
										+ ":" + cd.getRemotePort() + ".");
								// The descriptor is registered before its reference is queued,
								// because readers look the reference up in the registry. Readers
								// are filled in turn: with three queues, references go to 0, 1, 2,
								// 0 and so on.
								q_tcp_reader[idx_q_tcp_reader++].enqueue(cd.getReference());
								if (idx_q_tcp_reader >= q_tcp_reader.length) {
									idx_q_tcp_reader = 0;
								}
							}
						}
					} else {
						cd.doOutput(get401Unauthorized(cd.getRemoteIp(), cd.getRemotePort()));
						rejectClient(cd);
					}
				}
			}
		} catch (Exception ex) {
			// A SocketException once isEnd is set is part of shutdown and is not logged. Either
			// way the loop ends and shutdownParent runs.
			if (!(ex instanceof SocketException && isEnd)) {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		shutdownParent();
	}

	/**
	 * This method shuts down the TCP server instance.
	 */
	public final void shutdownServer() {
		// Can be called more than once, because server is cleared after closing and close failures
		// are ignored.
		try {
			if (server != null) {
				server.close();
				server = null;
			}
		} catch (Exception ex) {
		}
	}

	private final void rejectClient(ClientDescriptorTCP cd) {
		// close socket
		cd.destroy();
		// rejection logging
		EventLogger.info("Server " + server.getName() + " rejected client " + cd.getRemoteIp() + ":"
				+ cd.getRemotePort() + ".");
	}

	/**
	 * Connections from the server's own local IP skip the table check and are always allowed.
	 */
	private final boolean isAllowed(ClientDescriptorTCP cd, long now) {
		String remoteIP = cd.getRemoteIp();
		boolean isAllowed = true;
		if (!remoteIP.equalsIgnoreCase(server.getLocalIP())) {
			isAllowed = ip.isAllowed(name_instance, remoteIP, now);
		}
		return isAllowed;
	}

	/**
	 * The body is the status line itself, and Content-Length is its byte count. The client's IP
	 * and port are echoed back in headers.
	 */
	private byte[] get401Unauthorized(String remoteIP, int remotePort) {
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
