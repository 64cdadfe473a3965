package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.phoenix.sockets.ServerSSLUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The Server Listener establishes and maintains the servers.
 * 
 */
public class Server {
	private ServerSocket server = null;
	private String ip = null;
	/**
	 * The constructor assigns every one of these, so these initial values are always replaced.
	 */
	private int port = 13001;
	private int backlog = 200;
	private int timeout = 30 * 1000;
	private String serv = null;
	private boolean ssl = false;
	private String jks = null;
	private String jkp = null;
	private String ctx = null;
	private String localIp = null;

	/**
	 * Creates an Iris Server Object
	 * 
	 * @param ip String that identifies the IP address of the server
	 * @param port integer value of the port the server listens on
	 * @param backlog integer value of the concurent listening backlog
	 * @param timeout integer value of the socket timeout
	 * @param serv String that declares the listener name (for example HTTP or SOAP, etc)
	 * @param ssl boolean defines if the listener binds for SSL/Secure connection
	 * @param jks String that defines the ksy store if the server is meant to be an SSL listener
	 * @param jkp String that defines the key password if the server is meant to be an SSL listener
	 * @param ctx String that defines the context if the server is meant to be an SSL listener
	 */
	public Server(final String ip, final int port, final int backlog, final int timeout, final String serv, final boolean ssl, final String jks, final String jkp, final String ctx) {
		this.ip = ip;
		this.port = port;
		this.backlog = backlog;
		this.timeout = timeout;
		this.serv = serv;
		this.ssl = ssl;
		this.jks = jks;
		this.jkp = jkp;
		this.ctx = ctx;
	}

	/**
	 * Binds a server socket to the listener. The configuration parameters are defined by the
	 * constructor. Tries to bind on the declared ip, falling back to the local host or loopback
	 * address depending on the declaration.
	 * 
	 * @throws Exception if for any reason the bind to ip+port fails
	 */
	public final void initialize() throws Exception {
		// A blank, "default" or missing ip binds to the local host address. If that name cannot be
		// resolved, the socket binds to loopback instead. Matching ignores case and surrounding
		// spaces.
		if ((ip == null) || (ip.trim().length() == 0) || (ip.trim().equalsIgnoreCase("default"))) {
			try {
				server = getServer(new InetSocketAddress(InetAddress.getLocalHost(), port), backlog, ssl);
			} catch (final UnknownHostException uhe) {
				server = getServer(new InetSocketAddress("127.0.0.1", port), backlog, ssl);
			}
		} else if (ip.trim().equalsIgnoreCase("localhost")) {
			// Loopback is tried first. Any failure retries on the local host address, and a second
			// failure propagates.
			try {
				server = getServer(new InetSocketAddress("127.0.0.1", port), backlog, ssl);
			} catch (final Exception be) {
				server = getServer(new InetSocketAddress(InetAddress.getLocalHost(), port), backlog, ssl);
			}
		} else if (ip.trim().equalsIgnoreCase("all")) {
			try {
				// A null address binds the wildcard address, so the server accepts connections on
				// every interface.
				server = getServer(new InetSocketAddress((InetAddress) null, port), backlog, ssl);
			} catch (final UnknownHostException uhe) {
				server = getServer(new InetSocketAddress(InetAddress.getLocalHost(), port), backlog, ssl);
			}
		} else {
			try {
				// Only a BindException falls back to the local host address. Other exceptions
				// propagate to the caller.
				server = getServer(new InetSocketAddress(ip, port), backlog, ssl);
			} catch (final BindException be) {
				server = getServer(new InetSocketAddress(InetAddress.getLocalHost(), port), backlog, ssl);
			}
		}
		server.setReuseAddress(true);
		// accept waits at most 60 seconds, and acceptConnection then returns null. This fixed
		// value is independent of the timeout passed to the constructor, which only getTimeout
		// reports.
		server.setSoTimeout(60 * 1000);
		// Relative weights: connection time 0, latency 2, bandwidth 1, so latency ranks highest.
		// The socket implementation may ignore these preferences.
		server.setPerformancePreferences(0, 2, 1);
		// Records the address actually bound. After a fallback it can differ from the declared ip,
		// and for "all" it is the wildcard address.
		localIp = server.getInetAddress().getHostAddress();
		EventLogger.info("Server established on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + " for " + serv + (ssl ? " using SSL." : "."));
	}

	/**
	 * Creates and binds either an SSL or a plain server socket
	 * 
	 * @param iadr InetSocketAddress defining the listening ip address and port of the server
	 * @param backlog integer value of the concurent listening backlog of the server
	 * @param ssl boolean defines if the listener binds for SSL/Secure connection
	 * @return returns ssl or not serversocket to the user
	 * @throws Exception will throw and object in the creation process
	 */
	private final ServerSocket getServer(final InetSocketAddress iadr, final int backlog, final boolean ssl) throws Exception {
		if (ssl) {
			// Both branches create an unbound socket and then bind it with the backlog. This way
			// bind errors such as BindException reach the fallback handlers in initialize.
			final ServerSocket ss = ServerSSLUtil.getInstance(jks, jkp, ctx).getSSLSocketFactory().createServerSocket();
			ss.bind(iadr, backlog);
			return ss;
		} else {
			final ServerSocket ss = new ServerSocket();
			ss.bind(iadr, backlog);
			return ss;
		}
	}

	/**
	 * Method tries to accept a client connection within the socket timeout returning either the Socket
	 * connected to the client or null
	 * 
	 * @return Returns the accepted server socket
	 * @throws IOException when ServerSocket fails to accept a socket
	 */
	public final Socket acceptConnection() throws IOException {
		Socket s = null;

		try {
			// Only an accept timeout is swallowed, giving a null return that callers must check.
			// Other IOExceptions propagate.
			s = server.accept();
		} catch (final SocketTimeoutException ste) {
		}
		return s;
	}

	/**
	 * Returns the local address we listen to in terms of Ip and port
	 * 
	 * @return String representation of the server listening ip and port
	 */
	public final String getLocalAddress() {
		return new String(localIp + ":" + port);
	}

	/**
	 * Returns the local ip address string we listen to
	 * 
	 * @return returns the local ip address as a string
	 */
	public final String getLocalIP() {
		return localIp;
	}

	/**
	 * Returns the configured port we listen to
	 * 
	 * @return returns the local port
	 */
	public final int getLocalPort() {
		return port;
	}

	/**
	 * Closes the srever but the on going sessions will continue until completed !
	 * 
	 */
	public final void close() {
		try {
			// Before initialize, server is null and the resulting exception is caught and ignored.
			// Once the socket is closed, repeated calls do nothing.
			if (!server.isClosed()) {
				server.close();
				EventLogger.info("Server closed on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + " for " + serv + ".");

			}
		} catch (final Exception ex) {

		}
	}

	/**
	 * Getter returning the server name
	 * 
	 * @return returns the listening server name
	 */
	public final String getName() {
		return serv;
	}

	/**
	 * Getter returning the server declared Ip; can be localhost, all, default or ip address
	 * 
	 * @return returns the listening serevr declared ip
	 */
	public final String getDeclaredIpAddress() {
		return ip;
	}

	/**
	 * Getter returning the local host ip address
	 * 
	 * @return returns the local host ip address as string, or null if it cannot be resolved
	 */
	public final String getIpAddress() {
		try {
			// Resolved again on every call, so it can differ from localIp, which holds the address
			// actually bound.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Getter returning the server port
	 * 
	 * @return returns the listening server port
	 */
	public final int getListeningPort() {
		return port;
	}

	/**
	 * Getter returning the server timeout value
	 * 
	 * @return returns the server timeout value
	 */
	public final int getTimeout() {
		return timeout;
	}

	/**
	 * Getter returning boolean true if server socket is an sslserver socket
	 * 
	 * @return returns true if the serversocket is SSL secure socket
	 */
	public final boolean isSSL() {
		return ssl;
	}

	/**
	 * Getter returning the server socket object
	 * 
	 * @return returns the server socket
	 */
	public final ServerSocket socket() {
		return server;
	}
}
