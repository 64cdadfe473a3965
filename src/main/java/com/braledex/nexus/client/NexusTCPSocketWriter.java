package com.braledex.nexus.client;

import com.braledex.nexus.common.Network;
import com.braledex.nexus.common.ThreadParentImpl;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A {@code NexusTCPSocketWriter} instance, sends data to server.
 * 
 */
public class NexusTCPSocketWriter extends Network implements ThreadParentImpl {
	
	private volatile boolean isEnd;
	
	private NexusQueueManagerImpl qmi;
	
	private NexusTCPSocketReader nsr;	
	
	private NexusClientImpl ni;	
	
	private String socketID;
	
	private SimpleDateFormat sdfiso;
	
	/**
	 * Pattern formatting the calendar year, day of the year and time of day 
	 * into the socket identifier. 
	 */
	public static final String PATTERN_ISO = "yyyyDDDHHmmss";
	
	/**
	 * Contructs a {@code NexusTCPSocketWriter}.
	 * 
	 * @param ip address of host
	 * @param port socket number
	 * @param ssl flag to use ssl
	 * @param qmi to send data from read
	 * @param ni implemented by parent thread
	 * @throws Exception failure to create socket
	 */
	protected NexusTCPSocketWriter(String ip, int port, boolean ssl, NexusQueueManagerImpl qmi, NexusClientImpl ni) throws Exception {
		super(ip, port, ssl, false);
		isEnd = false;
		this.qmi = qmi;
		this.ni = ni;
		sdfiso = new SimpleDateFormat(PATTERN_ISO);
		// The socket must be connected before the reader starts, because the socket ID is built
		// from it.
		connect();
		nsr = new NexusTCPSocketReader(this, this, qmi, getSocketID());
		nsr.start();
	}

	@Override
	public void doOutput(byte[] data) throws Exception {
		super.doOutput(data);
		// After each write, the reader is restarted if it ended, so replies to this request can
		// still be read.
		if (nsr == null || nsr.isShutdown()) {
			nsr = new NexusTCPSocketReader(this, this, qmi, getSocketID());
			nsr.start();
		}
	}
	
	@Override
	public void callbackShutdown(int id) {
    	if (nsr != null && nsr.isAlive()) nsr.shutdown();
		close();
    	// isEnd is set only by shutdown(). Only an unexpected loss of the connection interrupts
    	// the client to wake a waiting request.
    	if (!isEnd) ni.interrupt();
	}
	
	@Override
	public synchronized void shutdown() {
        isEnd = true;
		nsr.shutdown();
		close();
	}

	/**
	 * Returns socket identifier.
	 * @return socket identifier
	 */
	private String getSocketID() {
		// The address part is computed once, from the thread making the first call. The timestamp
		// suffix differs on each call.
		if (socketID == null) {
			StringBuilder sb = new StringBuilder(48);
			if (getSocket().getClass().getName().equalsIgnoreCase(Socket.class.getName())) {
				sb.append(getSocket().getInetAddress().getHostAddress());
				sb.append(":");
				sb.append(getSocket().getLocalPort());
			} else {
				// For non-plain sockets the text between the "@" after "fd=" and the next ";" is
				// used. The result is empty when that pattern is absent.
				String info = getSocket().toString();
				int fdIndex = info.indexOf("fd=");
				int atIndex = info.indexOf("@", fdIndex);
				int semiIndex = info.indexOf(";", atIndex);
				String detl = "";
				if ((semiIndex > atIndex) && (atIndex > fdIndex) && (fdIndex >= 0)) {
					detl = info.substring(atIndex+1, semiIndex); 
				}
				sb.append(detl);
			}
			sb.append(":");
			sb.append(Thread.currentThread().getId());
		    socketID = sb.toString();
		}
		return socketID+","+sdfiso.format(new Date());
	}
	
}
