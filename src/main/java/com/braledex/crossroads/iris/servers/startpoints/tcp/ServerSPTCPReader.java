package com.braledex.crossroads.iris.servers.startpoints.tcp;

import com.braledex.crossroads.iris.foundation.ClientDescriptorTCP;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.DTAQCheckMessageObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformDSPtoDSPC;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCPImpl;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.RequestLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.builder.XMLBuilder;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.ClientDisconnectException;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.crossroads.phoenix.sockets.TCPMessage;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * This class provides the definition for the class {@code ServerSPTCPReader}
 * that implements a thread for reading input from a TCP connection.
 * 
 */
public class ServerSPTCPReader extends ThreadChild {

	private HTTPQueueImpl q_parser_in;
	private EPQueueImpl q_endpoint_in;
	private CommsLogQueueImpl q_comms_log;
	private StringQueueImpl q_tcp_disconnect;
	private StringQueueImpl q_tcp_reader;

	private String pairedname;
	private String channelURL;
	private String channelMessageType;
	private String channelCcsid;
	private int channelTimeout;

	private ArrayList<ServerWSImpl> wsrequest;

	private WebWorkflowTableImpl wc;
	private WebServiceTableImpl wi;
	private MIMETableImpl mt;

	private SocketRegistryTCPImpl si;

	private HashMap<String, ProprietaryInterface> parser;

	/**
	 * Creates a new {@code ServerSPTCPReader} thread.
	 * 
	 * @param ti
	 *            the parent thread.
	 * @param name
	 *            the thread name.
	 * @param pi
	 *            the partition instance.
	 * @param q_endpoint_in
	 *            the endpoint input queue.
	 * @param q_parser_in
	 *            the parser input queue.
	 * @param q_comms_log
	 *            the communications log queue.
	 * @param q_tcp_disconnect
	 *            the TCP disconnect queue.
	 * @param q_tcp_reader
	 *            the TCP reader queue.
	 * @param pairedname
	 *            the name of the active thread paired with this thread.
	 * @param channelURL
	 *            the channel URL.
	 * @param channelIdentTree
	 *            the XML tree identifier.
	 * @param channelMessageType
	 *            the type of message passed by this channel (MESSAGE).
	 * @param channelCcsid
	 *            the message encoding (CP037).
	 * @param channelTimeout
	 *            the timeout period (milliseconds) for each request.
	 * @param wsrequest
	 *            the ArrayList containing ServerWSImpl objects associated with
	 *            this channel.
	 * @param wc
	 *            the WebWorkflowTable object.
	 * @param wi
	 *            the WebServiceTable object.
	 * @param mid
	 *            the MessageIdentTable object.
	 * @param mt
	 *            the MIMETypeTable object.
	 * @param si
	 *            the SocketRegistryTCPImpl object.
	 */
	public ServerSPTCPReader(ThreadParentImpl ti, String name, String pi, EPQueueImpl q_endpoint_in,
			HTTPQueueImpl q_parser_in, CommsLogQueueImpl q_comms_log, StringQueueImpl q_tcp_disconnect,
			StringQueueImpl q_tcp_reader, String pairedname, String channelURL, String channelIdentTree,
			String channelMessageType, String channelCcsid, int channelTimeout, ArrayList<ServerWSImpl> wsrequest,
			WebWorkflowTableImpl wc, WebServiceTableImpl wi, MessageIdentTableImpl mid, MIMETableImpl mt,
			SocketRegistryTCPImpl si) {
		super(ti, name, pi);

		this.q_endpoint_in = q_endpoint_in;
		this.q_parser_in = q_parser_in;
		this.q_comms_log = q_comms_log;
		this.q_tcp_disconnect = q_tcp_disconnect;
		this.q_tcp_reader = q_tcp_reader;

		this.pairedname = pairedname;

		// strip out prefix '/' on URL.
		this.channelURL = channelURL.startsWith("/") ? channelURL.substring(1)
				: channelURL;

		this.channelMessageType = channelMessageType != null
				&& channelMessageType.trim().length() > 0 ? channelMessageType
				: "mbase";

		this.channelCcsid = channelCcsid != null
				&& channelCcsid.trim().length() > 0 ? channelCcsid : "Cp037";

		this.channelTimeout = channelTimeout;

		this.wsrequest = wsrequest;

		this.wc = wc;
		this.wi = wi;

		this.mt = mt;

		this.si = si;

		// set base URL
		if (this.channelURL.endsWith("/")) {
			this.channelURL = this.channelURL.substring(0,
					this.channelURL.length() - 1);
		}
	}

	/**
	 * Takes socket references from the reader queue and processes the input
	 * outstanding on each socket until the thread is ended.
	 */
	@Override
	public void run() {

		try {
			setPriority(Thread.MAX_PRIORITY - 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName()
				+ ".");
		
		initialize();

		while (true) {

			if (isEnd) {
				break;
			}

			try {

				String ref = null;
				ref = q_tcp_reader.dequeue((120 * 1000));

				if (ref != null) {

					try {
						processRequest(ref);
					} catch (InterruptedException ex) {
						// ignore
					} catch (ClientDisconnectException ex) {
						q_tcp_disconnect.enqueue(ref);
					} catch (SocketException ex) {
						String errmsg = String.valueOf(ex.getMessage());
						if (!errmsg.equalsIgnoreCase("Connection reset")
								&& !errmsg.equalsIgnoreCase("Socket closed")
								&& !errmsg.equalsIgnoreCase("Socket is closed")
								&& !errmsg.equalsIgnoreCase("Software caused connection abort: recv failed")
								&& !errmsg.equalsIgnoreCase("Invalid argument")) {
							ErrorLogger.log(ex.getMessage(), ex, null);
						}
						q_tcp_disconnect.enqueue(ref);
					} catch (IOException ex) {
						String errmsg = String.valueOf(ex.getMessage());
						if (!errmsg.equalsIgnoreCase("Stream closed")) {
							ErrorLogger.log(ex.getMessage(), ex, null);
						}
						q_tcp_disconnect.enqueue(ref);
					} catch (Exception ex) {
						ClientDescriptorTCP cdx = si.getSocket(ref);
						String remoteIP = (cdx != null) ? cdx.getRemoteIp() : "";
						int port = (cdx != null) ? cdx.getRemotePort() : 0;
						String msg = ex.getMessage();
						if (ex.getMessage() != null) {
							msg = "Unexpected error : " + ex.getMessage() + " : " + remoteIP + ":"
									+ Integer.toString(port);
						} else {
							msg = "Unexpected error : " + remoteIP + ":" + Integer.toString(port);
						}
						ErrorLogger.log(msg, ex, null);
						q_tcp_disconnect.enqueue(ref);
					}
				}
			} catch (InterruptedException ex) {
				// ignore
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
				isEnd = true;
			}
		}

		/*
		 * Shutdown the extending parent class once the above has been set to
		 * true.
		 */
		shutdownParent();
	}

	/**
	 * The method used to initialize the different entity objects extending this
	 * class.
	 */
	private final void initialize() {

		try {
			Thread.sleep(1 * 1000);
		} catch (InterruptedException ex) {
			// do nothing
		}

		boolean isError = true;
		int nRetry = 0;
		while (isError) {
			try {

				parser = new HashMap<String, ProprietaryInterface>();

				for (ServerWSImpl wsreq : wsrequest) {
					if (!parser.containsKey(wsreq.getEngineName())) {
						parser.put(wsreq.getEngineName(), wsreq.getParser().clone());
					}
				}

				isError = false;

			} catch (Exception ex) {
				if (++nRetry < 10) {
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException exx) {
						// do nothing
					}
				} else {
					ErrorLogger.log(ex.getMessage(), ex, null);
					break;
				}
			}
		}
	}

	/**
	 * The method used to read the incoming data outstanding on the socket.
	 * 
	 * @param ref
	 *            the TCP reference (from the collector queue).
	 * @throws Exception
	 */
	private final void processRequest(String ref) throws Exception {

		ClientDescriptorTCP cd = si.getSocket(ref);
		/*
		 * Exit if the socket has been deregistered.
		 */
		if (cd != null) {

			if (!cd.isClosed()) {

				// input
				TCPMessage otcp = cd.doInput();

				if ((otcp != null) && (otcp.getError() < 0)) {

					if ((otcp.getData() != null) && (otcp.getData().length > 0)) {
						processRequest(otcp, cd);
					} else if (otcp.getData() == null) {
						/*
						 * End of data read means the connection has been
						 * closed.
						 */
						ErrorLogger.log("Unexpected error : " + cd.getRemoteIp() + ":" + cd.getRemotePort(), null,
								null);
						q_tcp_disconnect.enqueue(ref);
					}
				} else if ((otcp != null) && (otcp.getError() == TCPMessage.ERROR_TIMEOUT_HEADER)) {

					/*
					 * This code block should only be reached when no additional
					 * data has been sent on the connection. Connected socket
					 * that become inactive for 1 hour will be disconnected.
					 */
					long elapsed = System.currentTimeMillis() - cd.getLastActive();
					if (elapsed >= (1 * 60 * 60 * 1000)) {
						// disconnect
						ErrorLogger.log(
								"Socket idle : " + cd.getRemoteIp() + ":" + cd.getRemotePort() + " "
										+ "first connect " + cd.getFirstActive() + " " + "last active "
										+ cd.getLastActive(), null, null);
						q_tcp_disconnect.enqueue(ref);
					} else {
						// return to pool
						EventLogger.debug("Socket idle : " + cd.getRemoteIp() + ":" + cd.getRemotePort() + " "
								+ "first connect " + cd.getFirstActive() + " " + "last active " + cd.getLastActive());
						q_tcp_reader.enqueue(ref);
					}
				} else if ((otcp != null) && (otcp.getError() == TCPMessage.ERROR_TIMEOUT_DATA)) {

					ErrorLogger.log("Socket read timeout : " + cd.getRemoteIp() + ":" + cd.getRemotePort(), null, null);
					q_tcp_disconnect.enqueue(ref);
				} else if ((otcp != null) && (otcp.getError() == TCPMessage.ERROR_TIMEOUT_PARTIAL_READ)) {

					ErrorLogger.log("Socket partial read : " + cd.getRemoteIp() + ":" + cd.getRemotePort(), null,null);
					q_tcp_disconnect.enqueue(ref);
				} else {
					ErrorLogger.log("Unexpected error : " + cd.getRemoteIp() + ":" + cd.getRemotePort(), null, null);
					q_tcp_disconnect.enqueue(ref);
				}
			} else {
				q_tcp_disconnect.enqueue(ref);
			}
		}
	}

	/**
	 * The method used to process the incoming data on the socket.
	 * 
	 * @param otcp
	 *            the TCP message object.
	 * @param cd
	 *            the ClientDescriptorTCP object.
	 * @throws Exception
	 */
	private final void processRequest(TCPMessage otcp, ClientDescriptorTCP cd) throws Exception {

		/*
		 * Create unique string for logging purposes.
		 */
		String senderinfo = new StringBuilder().append(cd.getRemoteIp()).append(":").append(cd.getRemotePort())
				.toString();

		String sfmid = null;
		String strcd = null;

		byte[] data = otcp.getData();
		byte[] data_prior_to_http_update = null;

		/*
		 * Remove ASCII bytes prior to MBASE/MIDAS header
		 */
		if (data != null && data.length > 0) {

			// length before checking for FIREST
			if (data.length > (52 + 10)) {
				if (data[58] == '\\' && data[59] == -60 && data[60] == -30 && data[61] == -41) {
					byte[] ndata = new byte[(data.length - 9)];
					System.arraycopy(data, 9, ndata, 0, ndata.length);
					data = new byte[ndata.length];
					System.arraycopy(ndata, 0, data, 0, data.length);
					ndata = null;
				}
			}

			/*
			 * Either the header marker or a leading '\' byte, in a frame that
			 * holds the transaction code.
			 */
			if (data.length >= (213 + 10) && ((data[46] == '\\' && data[47] == -60 && data[48] == -30 && data[49] == -41)
					|| data[0] == '\\')) {

				byte[] bfmid = new byte[10];
				System.arraycopy(data, 50, bfmid, 0, bfmid.length);
				sfmid = StringTools.fromCp037ByteArray(bfmid).trim();

				byte[] btrcd = new byte[10];
				System.arraycopy(data, 213, btrcd, 0, btrcd.length);
				strcd = StringTools.fromCp037ByteArray(btrcd).trim();

				/* determine an HTTP based URI for the IRIS engine manager */
				String wsuri = null;
				String wsname_ = null;
				if (sfmid.equalsIgnoreCase("MBSD")) {
					wsname_ = wi.getTransactionCodes().get(strcd);
					if (wsname_ != null) {
						if (wsname_.substring(0, 2).equalsIgnoreCase("AB")
								|| wsname_.substring(0, 2).equalsIgnoreCase("HT")) {
							wsuri = new StringBuilder().append("/").append("FIREST").append("/").append(wsname_)
									.toString();
						} else {
							wsuri = new StringBuilder().append("/").append(wsname_.substring(0, 2)).append("REST")
									.append("/").append(wsname_).toString();
						}
					}
				} else if (sfmid.equalsIgnoreCase("ABCS")) {
					wsname_ = "AB_GenericService";
					if (wsname_ != null) {
						wsuri = new StringBuilder().append("/").append("FIREST").append("/").append(wsname_)
								.toString();
					}

				}

				if (wsuri != null) {

					data_prior_to_http_update = new byte[data.length];
					System.arraycopy(data, 0, data_prior_to_http_update, 0, data.length);

					StringBuilder sb = new StringBuilder();
					sb.append(new StringBuilder().append("POST ").append(wsuri).append(" HTTP/1.1\r\n").toString());
					sb.append(new StringBuilder().append("Content-Length: ").append(data.length).append("\r\n")
							.toString());
					sb.append("\r\n");

					ByteArrayOutputStream baos = new ByteArrayOutputStream(12288);
					baos.write(StringTools.toByteArray(sb.toString()));
					baos.write(data);

					data = baos.toByteArray();
					baos.close();

				}
			}

			/*
			 * Convert incoming request to HTTPMessage object.
			 */
			HTTPMessage ohttp = null;
			try {
				ohttp = getHTTPMessage(data, senderinfo, cd.getRemoteIp(), cd.getRemotePort(), cd.getReference(),
						cd.getTransmissionCount());
			} catch (Exception ex) {
				if (ex.getMessage() != null && ex.getMessage().startsWith("Assertion failed")) {
					if (data_prior_to_http_update != null) {
						data = new byte[data_prior_to_http_update.length];
						System.arraycopy(data_prior_to_http_update, 0, data, 0, data_prior_to_http_update.length);
						data_prior_to_http_update = null;
					}
				} else {
					throw ex;
				}
			}

			if (ohttp != null) {

				/*
				 * Enqueue this object to the HTTP parser queue for further
				 * processing.
				 */
				q_parser_in.enqueue(ohttp);

				ohttp.setRemoteIP(cd.getRemoteIp());
				ohttp.setRemotePort(Integer.toString(cd.getRemotePort()));
				RequestLogger.log(ohttp);

				/*
				 * log raw inbound request
				 */
				if ((q_comms_log != null) && (data != null)) {
					q_comms_log.enqueue(
							new CommsLogObject(ohttp.getTimestamp(), ohttp.getReference(), ohttp.getCounter(),
									ohttp.getNode(), "R", data.length, "CP037", "TCPSP", getFullName(), null, data));
				}
			} else if (q_endpoint_in != null) {

				/*
				 * Create and enqueue EndPoint request object for an undefined
				 * target.
				 */
				Long now = System.currentTimeMillis();
				long future = now + channelTimeout;

				EPObject epobj = new EPObject(null, null, null,
						"localhost",
						cd.getRemoteIp(),
						Integer.toString(cd.getRemotePort()),
						null,
						new StringBuilder().append("ServerSPTCPReader").append("-").append(pairedname).toString(),
						"/ServerSPTCP/undefined.nio",
						"POST", null, cd.getReference(), Integer.toString(cd.getTransmissionCount()), "0", now, future,
						0L, 0L, 0L, 0L, 0L, 0L,
						new HashMap<String, String>(),
						data,
						new HashMap<String, String>(),
						-1,
						true,
						"",
						-1,
						"", "", "", "", "", "", "",
						new ArrayList<String>(),
						new HashMap<String, String>(),
						new HashMap<String, String>(),
						"", "", "", "", null);

				/*
				 * Enqueue the object for processing.
				 */
				q_endpoint_in.enqueue(epobj);

				/*
				 * Dummy HTTPMessage for the Request log based on available
				 * attribute values.
				 */
				HTTPMessage olog = new HTTPMessage("127.0.0.1",
						true, // boolean isKeepAlive
						epobj.getUserAgent(),
						epobj.getURI(), // String uri
						"HTTP/1.1", // String version
						epobj.getMethod(),
						"", "", "", "", "",
						"", now, future,
						epobj.getIp(),
						epobj.getPort(),
						epobj.getForwardedFor(), "",
						"", "", "", "", "", "",
						"",
						new ArrayList<String>(), new HashMap<String, String>(), new HashMap<String, String>(),
						new byte[0], // byte[] body
						data);

				olog.setRemoteIP(cd.getRemoteIp());
				olog.setRemotePort(Integer.toString(cd.getRemotePort()));
				olog.setReference(cd.getReference());
				olog.setCounter(Integer.toString(cd.getTransmissionCount()));
				olog.setNode(0);

				// log request and raw
				RequestLogger.log(olog);
				if ((q_comms_log != null) && (data != null)) {
					q_comms_log.enqueue(
							new CommsLogObject(olog.getTimestamp(), olog.getReference(), olog.getCounter(),
									olog.getNode(), "R", data.length, "CP037",
									"TCPSP", getFullName(), null, data));
				}

				/*
				 * Monitor
				 */
				if (strcd != null && sfmid != null) {
					EventLogger.warn("Passthru definition not found for transaction code " + strcd + " and format "
							+ sfmid + ".");
				} else if (strcd != null) {
					EventLogger.warn("Passthru definition not found for transaction code " + strcd + ".");
				} else if (sfmid != null) {
					EventLogger.warn("Passthru definition not found for format " + sfmid + ".");
				}

			} else {

				/*
				 * No endpoint queue available, log the invalid request.
				 */
				EventLogger.info("Invalid request tree on " + getFullName() + ".");
				if (senderinfo != null && senderinfo.length() > 0) {
					ErrorLogger.log("Invalid request tree from " + senderinfo.trim() + " on ["
							+ StringTools.unpackHex(data) + "].", null, null);
				} else {
					ErrorLogger.log("Invalid request tree on [" + StringTools.unpackHex(data) + "].", null, null);
				}
			}
		}
	}

	/**
	 * The method used to derive the HTTP message based on the raw byte data.
	 * 
	 * @param bdata
	 *            the byte data.
	 * @param senderinfo
	 *            the IP address and port number.
	 * @param remoteip
	 *            the IP address.
	 * @param remoteport
	 *            the port number.
	 * @param reference
	 *            the reference used to identify each sender uniquely.
	 * @param count
	 *            the transaction counter (for tracking multiple transactions
	 *            sent by the same user of the same connection).
	 * @return the parsed HTTP object.
	 * @throws Exception
	 */
	private final HTTPMessage getHTTPMessage(byte[] bdata, String senderinfo, String remoteip, int remoteport,
			String reference, int count) throws Exception {

		HTTPMessage orequest = null;

		long now = System.currentTimeMillis();
		long timeout = now + channelTimeout;

		if (isHTTPMessage(bdata)) {
			orequest = getHTTPMessage(bdata, senderinfo, remoteip, remoteport, now, timeout, reference, count);
		}

		return orequest;
	}

	/**
	 * The method used to derive the HTTP message based on the raw byte data.
	 * 
	 * @param bdata
	 *            the byte data.
	 * @param senderinfo
	 *            the IP address and port number.
	 * @param remoteip
	 *            the IP address.
	 * @param remoteport
	 *            the port number.
	 * @param now
	 *            the time of arrival.
	 * @param timeout
	 *            the timeout value.
	 * @param reference
	 *            the reference used to identify each sender uniquely.
	 * @param count
	 *            the transaction counter (for tracking multiple transactions
	 *            sent by the same user of the same connection).
	 * @return the parsed HTTP object.
	 * @throws Exception
	 */
	private final HTTPMessage getHTTPMessage(byte[] bdata, String senderinfo, String remoteip, int remoteport, long now,
			long timeout, String reference, int count) throws Exception {

		/*
		 * A whole message header received.
		 */
		HTTPParser parser = new HTTPParser(bdata);

		/*
		 * Main and header variables.
		 */
		return getRESTRequest(
				parser.getURI(),
				now,
				timeout,
				senderinfo,
				remoteip,
				remoteport,
				reference,
				count, // transaction count
				parser.getURI(),
				parser.getValues(),
				parser.getDSPParameters(),
				parser.getRawBody());
	}

	/**
	 * The method used to derive the DSP Abstract Request object.
	 * 
	 * @param ep
	 *            the endpoint.
	 * @param now
	 *            the time of arrival.
	 * @param timeout
	 *            the timeout value.
	 * @param senderinfo
	 *            the IP address and port number.
	 * @param remoteip
	 *            the IP address.
	 * @param remoteport
	 *            the port number.
	 * @param reference
	 *            the reference used to identify each sender uniquely.
	 * @param count
	 *            the transaction counter (for tracking multiple transactions
	 *            sent by the same user of the same connection).
	 * @param uri
	 *            the GET/POST query string.
	 * @param hhead
	 *            the header collection (name/value).
	 * @param hdspk
	 *            the DSP keys.
	 * @param bdata
	 *            the message data.
	 * @return the HTTPMessage object.
	 * @throws Exception
	 */
	private final HTTPMessage getRESTRequest(String ep, long now, long timeout, String senderinfo, String remoteip,
			int remoteport, String reference, int count, String uri, HashMap<String, String> hhead,
			ArrayList<String> hdspk, byte[] bdata) throws Exception {

		StringBuilder sb_head = new StringBuilder();
		DTAQCheckMessageObject check = null;
		byte[] bdata_ = null;

		String prefer = channelMessageType;

		/*
		 * Check for DTQA datastream or request datastream.
		 */
		check = checkMessage(channelMessageType, channelCcsid, bdata);
		bdata_ = check.getData();

		/*
		 * DSP Request format.
		 */
		if (check.isDSPMessage()) {

			BeanTransformDSPtoDSPC obean = getDSPRequestWithBody(uri, hdspk, bdata_);
			if (obean == null) {
				throw new Exception("Assertion failed");
			} else {
				prefer = obean.getPreferred();
				bdata_ = obean.getData();
			}
		}

		/*
		 * Create the HTTP message prototype.
		 */
		sb_head.append(new StringBuilder().append("POST /")
				.append(ep.startsWith("/") ? ep.substring(1) : ep)
				.append("?__prefer=").append(prefer.toLowerCase())
				.append("&__alias=n HTTP/1.1").append("\r\n")
				.toString());
		sb_head.append("Host: localhost\r\n");
		sb_head.append(new StringBuilder().append("Content-Length: ").append(bdata_.length).append("\r\n").toString());

		sb_head.append(mt.getMIMEAsString(prefer.toLowerCase()));

		/*
		 * Other relevant requester information.
		 */
		if (hhead != null) {

			String val = null;

			if ((val = hhead.get("User-Agent")) != null) {
				sb_head.append(new StringBuilder().append("User-Agent: ").append(val).append("\r\n").toString());
			}

			/*
			 * Include variations to DSP keys.
			 */
			if (hdspk != null) {
				for (String dspk : hdspk) {
					sb_head.append(new StringBuilder().append(dspk).append("\r\n").toString());
				}
			}
		}

		/*
		 * X-Return-Queue and Reference derived from DTQA datastream.
		 */
		if (check != null) {
			if (check.getReturnQueue() != null) {
				sb_head.append(new StringBuilder().append("X-Return-Queue: ").append(check.getReturnQueue()).append("\r\n")
						.toString());
			}

			if (check.getReference() != null) {
				sb_head.append(new StringBuilder().append("X-Sender-Reference: ").append(check.getReference()).append("\r\n")
						.toString());
			}
		}

		/*
		 * Terminate header
		 */
		sb_head.append("Connection: keep-alive\r\n");
		sb_head.append(new StringBuilder().append("X-Requested-With: IrisTCP-").append(pairedname).append(" ")
					   .append("[").append(Long.toString(Thread.currentThread().getId())).append("] ")
					   .append(getFullName()).append("\r\n").toString());
		sb_head.append(new StringBuilder().append("X-Sender-Info: ").append(senderinfo).append("\r\n").toString());

		/*
		 * An HTTP message parser to paste together this fragmented request
		 * heading received.
		 */
		HTTPParser parser = new HTTPParser(StringTools.toByteArray(sb_head.toString()), null);

		/*
		 * Rebuilt remaining values in the HTTPMessage object.
		 */
		HashMap<String, String> hhttp = parser.getValues();
		hhttp.put("X-Original-Method", parser.getValue("Method"));
		hhttp.put("X-Timestamp", Long.toString(now));
		hhttp.put("X-Timeout", Long.toString(timeout));
		hhttp.put("X-Remote-Ip", remoteip);
		hhttp.put("X-Remote-Port", Integer.toString(remoteport));

		HTTPMessage ohttp = new HTTPMessage(
				parser.getHost(),
				parser.isKeepAlive(),
				parser.getUserAgent(),
				parser.getURI(),
				parser.getVersion(),
				parser.getMethod(),
				parser.getAcceptEncoding(),
				parser.getContentType(),
				parser.getContentTypeAdditional(),
				parser.getContentEncoding(),
				parser.getRange(),
				parser.getParameters(),
				now,
				timeout,
				remoteip,
				Integer.toString(remoteport),
				null,
				null,
				parser.getRequestedWith(),
				parser.getMaxAllowedPerRequest(),
				parser.getSenderInfo(),
				parser.getCorrelationID(),
				parser.getMessageId(),
				parser.getMessageSequence(),
				parser.getReturnQueue(),
				parser.getDSPParameters(),
				hhttp,
				null,
				StringTools.toByteArray(sb_head.toString()),
				bdata_);

		/*
		 * Reference and counter information.
		 */
		ohttp.setReference(reference);
		ohttp.setCounter(Integer.toString(count));
		ohttp.setNode("0");

		/*
		 * Return an HTTP based request object.
		 */
		return ohttp;
	}

	/**
	 * A testing method to verify what the incoming data is.
	 * 
	 * @param channelMessageType
	 *            the type of message passed by this channel (MESSAGE).
	 * @param channelCcsid
	 *            the message encoding (CP037).
	 * @param data
	 *            the incoming raw data.
	 * @return A DTAQCheckMessageObject containing the results of testing.
	 */
	private final DTAQCheckMessageObject checkMessage(String channelMessageType, String channelCcsid, byte[] data) {

		String rrno = null;
		String rtnque = null;
		byte[] bdata = null;
		boolean isDSPMessage = false;

		if (data.length >= 303) {

			/*
			 * Look for patterns.
			 */
			if (channelMessageType.equalsIgnoreCase("MBASE") || channelMessageType.equalsIgnoreCase("ABCS")) {

				isDSPMessage = true;
				byte[] btest0 = new byte[4];
				System.arraycopy(data, 58, btest0, 0, btest0.length);

				String stest0 = StringTools.fromCp037ByteArray(btest0);

				byte[] btest1 = new byte[4];
				System.arraycopy(data, 49, btest1, 0, btest1.length);

				String stest1 = StringTools.fromCp037ByteArray(btest1);

				byte[] btest2 = new byte[4];
				System.arraycopy(data, 46, btest2, 0, btest2.length);

				String stest2 = StringTools.fromCp037ByteArray(btest2);

				byte[] btest3 = new byte[1];
				System.arraycopy(data, 0, btest3, 0, btest3.length);

				String stest3 = StringTools.fromCp037ByteArray(btest3);

				/*
				 * Messages may not include DTID.
				 */
				if (stest0.equalsIgnoreCase("*DSP")) {

					/*
					 * No DTID, format field.
					 */
					bdata = new byte[(data.length - 9)];
					System.arraycopy(data, 9, bdata, 0, bdata.length);
				} else if (stest1.equalsIgnoreCase("*DSP")) {

					/*
					 * No DTID, format field.
					 */
					bdata = data;
				} else if (stest2.equalsIgnoreCase("*DSP")) {

					/*
					 * No DTID, no format field.
					 */
					bdata = data;
				} else if (stest3.equalsIgnoreCase("*")) {

					/*
					 * *HTTP datastream
					 */
					bdata = data;
				} else {

					/*
					 * Unknown, assume message without format.
					 */
					bdata = new byte[(data.length + 303)];

					/*
					 * Pad this according to CCSID to be used.
					 */
					if (channelCcsid.equalsIgnoreCase("Cp037")) {
						Arrays.fill(bdata, 0, 303, (byte) 0x40);
					} else {
						Arrays.fill(bdata, 0, 303, (byte) 0x20);
					}
					System.arraycopy(data, 0, bdata, 303, data.length);
				}

				/*
				 * Try to get the DataQ Request Key.
				 */
				try {

					byte[] rn = new byte[22];
					System.arraycopy(bdata, 150, rn, 0, rn.length);

					rrno = StringTools.fromCp037ByteArray(rn).trim();
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(), ex, null);
				}
			} else {

				/*
				 * Message identifier is not available, assume XML.
				 */
				bdata = data;
			}
		} else {

			/*
			 * Minimum DTAQ length not received, assume HTTP.
			 */
			bdata = data;
		}

		/*
		 * Return the results of the test.
		 */
		return new DTAQCheckMessageObject(rrno, rtnque, bdata, isDSPMessage);
	}

	/**
	 * The method used to convert a DSP based request object to a XML abstract
	 * request
	 * 
	 * @param uri
	 *            the GET/POST query string.
	 * @param hdspk
	 *            the DSP keys.
	 * @param bdata_
	 *            the DSP fixed length message.
	 * @return the abstract request.
	 * @throws Exception
	 */
	private final BeanTransformDSPtoDSPC getDSPRequestWithBody(String uri, ArrayList<String> hdspk, byte[] bdata_)
			throws Exception {

		BeanTransformDSPtoDSPC obean = null;

		int n = uri.lastIndexOf("/");
		if (n == uri.length() - 1) {
			n = uri.lastIndexOf("/", n - 1);
		}
		String wsname = uri.substring(n + 1);

		try {
			if (wsname.equalsIgnoreCase("eventsproc.nio")) {
				obean = getEventsProcessingMessage(uri, hdspk, bdata_);
			} else {
				obean = getTransactionProcessingMessage(uri, hdspk, bdata_, wsname);
			}
		} catch (Exception ex) {
			String errmsg = ex.getMessage();
			if (errmsg != null && errmsg.startsWith("Events:")) {
				throw ex;
			} else {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}

		return obean;
	}

	/**
	 * The method used to convert a DSP based request object to a XML abstract
	 * request
	 * 
	 * @param uri
	 *            the GET/POST query string.
	 * @param hdspk
	 *            the DSP keys.
	 * @param bdata_
	 *            the DSP fixed length message.
	 * @param wsname
	 *            the web service name.
	 * @return the abstract request.
	 * @throws Exception
	 */
	private final BeanTransformDSPtoDSPC getTransactionProcessingMessage(String uri, ArrayList<String> hdspk,
			byte[] bdata_, String wsname) throws Exception {

		BeanTransformDSPtoDSPC obean = null;
		HashMap<String, String> hmap = null;

		if (wsname.endsWith("/")) {
			wsname = wsname.substring(0, wsname.length() - 1);
		}

		WebServiceObject wso = wi.getWebService(null, wsname);
		WebWorkflowObject cso = null;

		if (wso == null) {
			cso = (wc == null) ? null : wc.getWorkflows(null, wsname);
		}

		if ((wso == null) && (cso == null)) {
			throw new Exception(new StringBuilder().append("Web Service object ").append(uri).append(" not defined.")
					.toString());
		}

		ArrayList<String> aengines = null;
		if (cso != null) {
			aengines = cso.getEngines();
		} else {
			aengines = wso.getEngines();
		}

		if ((aengines == null) || (aengines != null && aengines.size() == 0)) {
			throw new Exception(new StringBuilder().append("Web Service engine ").append(uri).append(" not defined.")
					.toString());
		}

		if (cso != null) {

			hmap = makeComposite(cso.getInputMessageDefinitions(), bdata_);
			obean = buildCompositeRequest(cso.getInputMessageDefinitions(), hmap);
		} else {

			/*
			 * Find the parser corresponding to the first engine of the
			 * service.
			 */
			ProprietaryInterface pi = parser.get(aengines.get(0));
			if (pi == null) {
				throw new Exception(new StringBuilder().append("Web Service format ").append(uri)
						.append(" not defined.").toString());
			}

			/*
			 * Parsing is dependent on the type of parser being used.
			 */
			if (pi instanceof SLMBASEParser) {
				SLMBASEParser pse = (SLMBASEParser) pi;
				hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), wso.getName(), true);
			} else if (pi instanceof SLABCSParser) {
				SLABCSParser pse = (SLABCSParser) pi;
				hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), true);
			} else {
				throw new Exception("Unsupported data transformation.");
			}

			/*
			 * Build a non-composite XML request from the parsed values.
			 */
			obean = buildNonCompositeRequest(hmap);
		}

		return obean;
	}

	/**
	 * The method used to convert a DSP based request object to a XML abstract
	 * request
	 * 
	 * @param uri
	 *            the GET/POST query string.
	 * @param hdspk
	 *            the DSP keys.
	 * @param bdata_
	 *            the DSP fixed length message.
	 * @return the abstract request.
	 * @throws Exception
	 */
	private final BeanTransformDSPtoDSPC getEventsProcessingMessage(String uri, ArrayList<String> hdspk, byte[] bdata_)
			throws Exception {

		BeanTransformDSPtoDSPC obean = null;
		HashMap<String, String> hmap = null;

		/*
		 * Determine the service name using transaction mapping.
		 */
		String msgtype = null;
		String tc = null;
		for (String dspk : hdspk) {
			String[] astr = StringTools.tokenize(dspk, ":");
			String k = astr[0].trim();
			String v = astr[1].trim();
			if (k.equalsIgnoreCase("X-DSP-MsgType")) {
				msgtype = v;
			} else if (k.equalsIgnoreCase("X-DSP-TC")) {
				tc = v;
			}
		}

		String wsname_ = null;
		if (msgtype.equalsIgnoreCase("mbase")) {
			wsname_ = wi.getTransactionCodes().get(tc);
		} else if (msgtype.equalsIgnoreCase("abcs")) {
			wsname_ = "AB_GenericService";

		} else {
			return null;
		}

		if (wsname_ == null) {
			throw new Exception(new StringBuilder().append("Events: Transaction code to service mapping + ").append(tc)
					.append(" not found.").toString());
		}

		WebServiceObject wso = wi.getWebService(null, wsname_);
		if (wso == null) {
			throw new Exception(new StringBuilder().append("Events: Web Service object ").append(uri).append(" :: ")
					.append(wsname_).append(" not defined.").toString());
		}

		ArrayList<String> aengines = wso.getEngines();

		if ((aengines == null) || (aengines != null && aengines.size() == 0)) {
			throw new Exception(new StringBuilder().append("Events: Web Service engine ").append(uri)
					.append(" not defined.").toString());
		}

		/*
		 * Find the parser corresponding to the first engine of the service.
		 */
		ProprietaryInterface pi = parser.get(aengines.get(0));
		if (pi == null) {
			throw new Exception(new StringBuilder().append("Events: Web Service format ").append(uri)
					.append(" not defined.").toString());
		}

		/*
		 * Parsing is dependent on the type of parser being used.
		 */
		if (pi instanceof SLMBASEParser) {
			SLMBASEParser pse = (SLMBASEParser) pi;
			hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), wso.getName(), true);
		} else if (pi instanceof SLABCSParser) {
			SLABCSParser pse = (SLABCSParser) pi;
			hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), true);
		} else {
			throw new Exception("Events: Unsupported data transformation.");
		}

		/*
		 * Add the service name to the hash map.
		 */
		if (hmap != null) {
			hmap.put("message/header/X-DSP-ServiceName", wsname_);
			hmap.put("message/header/X-DSP-MessageMap", wso.getMessageMapName());
		}

		/*
		 * Build a non-composite XML request from the parsed values.
		 */
		obean = buildNonCompositeRequest(hmap);

		return obean;
	}

	/**
	 * The method used to convert a DSP based request object to a XML abstract
	 * request
	 * 
	 * @param hmap
	 *            the hash of name/value pairs.
	 * @return the abstract request.
	 * @throws Exception
	 */
	private final BeanTransformDSPtoDSPC buildNonCompositeRequest(HashMap<String, String> hmap) throws Exception {
		byte[] bdata_ = null;
		String prefer = null;

		StringBuilder sbhead = new StringBuilder();
		sbhead.append("\t").append("<header>").append("\r\n");
		boolean hasHeader = false;

		StringBuilder sbbody = new StringBuilder();
		sbbody.append("\t").append("<body>").append("\r\n");
		boolean hasBody = false;

		StringBuilder sbbods = new StringBuilder();
		sbbods.append("\t\t").append("<subBody>").append("\r\n");
		boolean hasSubBody = false;

		Iterator<String> ikeys = hmap.keySet().iterator();
		while (ikeys.hasNext()) {

			String k = ikeys.next();
			String v = hmap.get(k);

			if ((v != null) && (v.trim().length() > 0)) {

				/*
				 * A numeric value of zero indicates that the value was not
				 * present and is skipped.
				 */
				int testValue = -1;
				try {
					testValue = Integer.parseInt(v.trim());
					if (testValue == 0) {
						continue;
					}
				} catch (NumberFormatException ex) {
					// not numeric
				}

				String k_ = k.substring(k.lastIndexOf("/") + 1);
				String v_ = v.replaceAll("\\s+$", "");
				if (k.startsWith("message/header/")) {
					sbhead.append("\t\t").append("<").append(k_).append(">").append(v_).append("</").append(k_)
							.append(">").append("\r\n");
					hasHeader = true;
				} else if (k.startsWith("message/body/subBody")) {
					sbbods.append("\t\t\t").append("<").append(k_).append(">").append(v_).append("</").append(k_)
							.append(">").append("\r\n");
					hasSubBody = true;
				} else if (k.startsWith("message/body")) {
					sbbody.append("\t\t").append("<").append(k_).append(">").append(v_).append("</").append(k_)
							.append(">").append("\r\n");
					hasBody = true;
				}
			}
		}

		sbbods.append("\t\t").append("</subBody>").append("\r\n");
		if (hasSubBody) {
			sbbody.append(sbbods);
			hasBody = true;
		}

		sbbody.append("\t").append("</body>").append("\r\n");
		sbhead.append("\t").append("</header>").append("\r\n");

		StringBuilder sbmsg = new StringBuilder();
		sbmsg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\r\n");
		sbmsg.append("<message>").append("\r\n");
		if (hasHeader) {
			sbmsg.append(sbhead);
		}
		if (hasBody) {
			sbmsg.append(sbbody);
		}
		sbmsg.append("</message>").append("\r\n");

		bdata_ = StringTools.toByteArray(sbmsg.toString());
		prefer = "xml";
		sbmsg = null;

		return new BeanTransformDSPtoDSPC(bdata_, prefer);
	}

	/**
	 * The method used to split a DSP fixed length message into name/value
	 * pairs for a composite request, one chunk per message definition.
	 * 
	 * @param amds
	 *            the message definition which will be used to create the
	 *            composite object.
	 * @param bdata
	 *            the DSP fixed length message.
	 * @return the name/value pairs keyed by message and field id.
	 * @throws Exception
	 */
	private final HashMap<String, String> makeComposite(ArrayList<MessageDefinition> amds, byte[] bdata)
			throws Exception {

		LinkedHashMap<String, String> hmap_output = new LinkedHashMap<String, String>();

		int npos = 0;
		for (MessageDefinition md : amds) {

			FormatDefinition fmt_def = new FormatDefinition(
					md.getId(),
					"Fixed",
					md,
					null,
					null,
					null,
					"Cp037");

			int efflen = fmt_def.getDeclaredLength();
			int maxlen = npos + efflen;
			if (maxlen > bdata.length) {
				efflen = bdata.length - npos;
			}

			byte[] bchunk = new byte[efflen];
			System.arraycopy(bdata, npos, bchunk, 0, bchunk.length);

			npos += bchunk.length;

			/*
			 * Parse into name/value pairs for further processing.
			 */
			FixedLengthParser flp = new FixedLengthParser(bchunk, fmt_def);
			HashMap<String, String> hmap_work = flp.getValues();

			/*
			 * Re-add each item to the composite list.
			 */
			ArrayList<FieldDefinition> afds = md.getFields();
			for (FieldDefinition fd : afds) {
				/*
				 * The key is made of the message definition id and the field
				 * id.
				 */
				String key = new StringBuilder().append(md.getId()).append("/").append(fd.getId()).toString();
				String val = hmap_work.get(key);
				hmap_output.put(key, val);
			}

			/*
			 * Stop once the end of the input has been passed.
			 */
			if (npos > bdata.length) {
				break;
			}

		}

		return hmap_output;
	}

	/**
	 * The method used to convert a DSP based request object to a XML abstract
	 * request
	 * 
	 * @param amds
	 *            the message definition which will be used to create the
	 *            composite object.
	 * @param hmap
	 *            the hash map of name and value pairs, where the name is the
	 *            element name in the defined message.
	 * @return the abstract request.
	 * @throws Exception
	 */
	private final BeanTransformDSPtoDSPC buildCompositeRequest(ArrayList<MessageDefinition> amds,
			HashMap<String, String> hmap) throws Exception {

		HashMap<String, MappedDefinition> hm_mapp = new HashMap<String, MappedDefinition>();
		byte[] bdata_ = null;
		String prefer = null;

		/*
		 * Create a generic format declaration since the objects are compiled
		 * merged.
		 */
		FormatDefinition fmtdef = new FormatDefinition("message", "XML", amds, null, null, null, "UTF-8");

		/*
		 * This is a generic composite entity, so create a message map definion
		 * in place so it can be assembled into XML.
		 */
		Iterator<String> ikeys = hmap.keySet().iterator();
		while (ikeys.hasNext()) {

			String key = ikeys.next();
			String val = hmap.get(key);

			if (val != null) {
				TargetDefinition td = new TargetDefinition(key, null, 0, null, null, null, false, false);

				MappedDefinition mp = new MappedDefinition(
						key,
						td,
						Sanitizer.sanitizeXMLValue(val),
						null);
				hm_mapp.put(key, mp);
			}
		}

		/*
		 * Create the object to hold this information.
		 */
		XMLBuilder xmlb = new XMLBuilder(fmtdef, hm_mapp, false, false);
		bdata_ = xmlb.getBytes();
		prefer = "xml";

		/*
		 * Return an abstract request object.
		 */
		return new BeanTransformDSPtoDSPC(bdata_, prefer);
	}

	private final boolean isHTTPMessage(byte[] bdata) {

		boolean isHTTPMessage = false;
		BufferedReader br = null;
		InputStreamReader isr = null;
		ByteArrayInputStream bais = null;

		try {
			bais = new ByteArrayInputStream(bdata);
			isr = new InputStreamReader(bais);
			br = new BufferedReader(isr);

			String line = br.readLine();

			/*
			 * The first line ends with the HTTP version of a request line.
			 */
			if (line.endsWith("HTTP/1.0") || line.endsWith("HTTP/1.1")) {
				isHTTPMessage = true;
			}
		} catch (Exception ex) {
			// do nothing, not an HTTP message
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception ex) {
					// ignore
				}
				br = null;
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (Exception ex) {
					// ignore
				}
				isr = null;
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (Exception ex) {
					// ignore
				}
				bais = null;
			}
		}

		return isHTTPMessage;
	}
}
