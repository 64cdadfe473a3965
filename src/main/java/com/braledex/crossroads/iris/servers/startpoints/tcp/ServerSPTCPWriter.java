/*
 * Writes queued responses back to TCP client sockets. The run loop takes a ResponseObject from the
 * inbound queue and finds the client socket by the response's reference. It picks the payload: the
 * original bytes if present, otherwise XML converted to a fixed-length message, otherwise the data
 * as received. It then frames the payload for the DSP or channel format. enqueue writes the bytes
 * and routes the reference to either the disconnect queue or the reader queue, while summary and
 * comms-log records go to their own queues. initialize must build the per-engine parser map before
 * any XML response is converted.
 */
package com.braledex.crossroads.iris.servers.startpoints.tcp;

import com.braledex.crossroads.iris.foundation.ClientDescriptorTCP;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCPImpl;
import com.braledex.crossroads.iris.helpers.AbstractRESTHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.builder.FixedLengthBuilder;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Thread child that turns responses into socket writes; the parser map is owned by this thread and
 * filled in initialize.
 */
public class ServerSPTCPWriter extends ThreadChild {

	// inbound queues and arraylists
	private ResponseQueueImpl qin = null;

	// outbound queues and arraylists
	private CommsLogQueueImpl q_comms_log = null;
	/**
	 * enqueue puts the reference here when the socket is to be closed, either because the response
	 * asks for it or because the write failed.
	 */
	private StringQueueImpl q_tcp_disconnect = null;
	/**
	 * enqueue puts the reference here after a successful write on a connection that stays open.
	 */
	private StringQueueImpl q_tcp_reader = null;
	/**
	 * Receives one comma-separated timing line per response whose user agent starts with the
	 * reader name.
	 */
	private StringQueueImpl q_summary = null;

	private String channelMessageType = null;
	private String channelCcsid = null;
	/**
	 * Source of parsers; initialize clones one per distinct engine name.
	 */
	private ArrayList<ServerWSImpl> wsrequest = null;
	private WebWorkflowTableImpl wc = null;
	private WebServiceTableImpl wi = null;
	private SocketRegistryTCPImpl si = null;
	/**
	 * Keyed by engine name; stays null until initialize runs.
	 */
	private HashMap<String, ProprietaryInterface> parser = null;

	public ServerSPTCPWriter(ThreadParentImpl ti, String name, String pi,
			ResponseQueueImpl qin, 
			CommsLogQueueImpl q_comms_log, 
			StringQueueImpl q_tcp_disconnect, 
			StringQueueImpl q_tcp_reader,
			StringQueueImpl q_summary,
			String channelMessageType, 
			String channelCcsid, 
			ArrayList<ServerWSImpl> wsrequest, 
			WebWorkflowTableImpl wc,
			WebServiceTableImpl wi, 
			SocketRegistryTCPImpl si	) {
		super(ti, name, pi);

		// inbound queues and arraylists
		this.qin = qin;

		// outbound queues and arraylists
		this.q_comms_log = q_comms_log;
		this.q_tcp_disconnect = q_tcp_disconnect;
		this.q_tcp_reader = q_tcp_reader;
		this.q_summary = q_summary;

		this.channelMessageType = channelMessageType;
		this.channelCcsid = channelCcsid;
		this.wsrequest = wsrequest;
		this.wc = wc;
		this.wi = wi;
		this.si = si;
	}

	@Override
	public void run() {
		try {
			// A failure to raise priority is only logged, and the thread carries on.
			this.setPriority(9);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug(new StringBuilder(  ).append( "Thread started: [" ).append( Long.toString( Thread.currentThread().getId() ) ).append( "] " ).append( getFullName() ).append( "." ).toString() );
		// Must run before the loop, because getDSPResponse reads the parser map.
		initialize();

		// cycle through and process queued requests
		while (!isEnd) {
			try {
				ResponseObject oresp = null;

				// Waits up to 120,000 ms (2*60*1000); a null result on timeout just loops back to
				// re-check isEnd.
				oresp = qin.dequeue(2*60*1000);
				if (oresp != null) {
					long now = System.currentTimeMillis();

					String ref = oresp.getReference();
					ClientDescriptorTCP cd = si.getSocket(ref);
					
					// With no registered socket for the reference, the response is dropped without
					// a log entry.
					if (cd != null) {
						byte[] bdata = oresp.getData();
						if (bdata != null) {
							// Original bytes take precedence, so XML conversion only happens when
							// none were kept.
							if (oresp.getOriginalData() != null) {
								bdata = oresp.getOriginalData();
							} else if (oresp.getType() != null
									&& oresp.getType().startsWith(
											"application/xml")) {
								bdata = getDSPResponse(oresp.getURI(), bdata);
							}

							if (oresp.getUserAgent() != null
									&& oresp.getUserAgent().startsWith(
											"SilverlakeDSP")) {
								boolean isNoResponse = false;
								// Each parameter is "name:value"; for example "X-DSP-NoResp: T"
								// splits into "X-DSP-NoResp" and "T", which skips the write
								// entirely, so the reference goes to neither the disconnect nor
								// the reader queue.
								if (oresp.getDSPParameters() != null) {
									Iterator iterator = oresp.getDSPParameters().iterator();
									while (iterator.hasNext()) {
										String dspParam = (String) iterator.next();
										String[] astr = StringTools.tokenize(
												dspParam, ":");
										if (astr[0]
												.trim()
												.equalsIgnoreCase(
														"X-DSP-NoResp")
												&& astr[1].trim()
														.equalsIgnoreCase("T")) {
											isNoResponse = true;
											break;
										}
									}
								}
								if (!isNoResponse) {
									processDSPResponse(cd, oresp, bdata,
											oresp.getHeader().get(0));
								}
							} else {
								String resp = null;
								if (oresp.getHeader() != null) {
									resp = oresp.getHeader().get(0);
								}
								// Non-DSP responses go through the channel path, where a null
								// header counts as success.
								processResponse(cd, oresp, bdata, resp);
								if (oresp.getUserAgent() != null
										&& oresp.getUserAgent().startsWith("ServerSPTCPReader")) {
									try {
										// Field order is fixed; after the response transformation
										// end time come four commas, leaving three empty fields
										// before the host.
										String ssummary = new StringBuilder(  String.valueOf( oresp.getTimeoutTime() )  ).append( "," ).append( oresp.getReference() ).append( "," ).append( oresp.getCounter() ).append( "," ).append( oresp.getNode() ).append( "," ).append( oresp.getRequestTime() ).append( "," ).append( oresp.getRemoteIP() ).append( "," ).append( oresp.getRemotePort() ).append( "," ).append( oresp.getURI() ).append( "," ).append( oresp.getMethod() ).append( "," ).append( System.currentTimeMillis() ).append( "," ).append( oresp.getTCPWriteTime() ).append( "," ).append( oresp.getTCPReadTime() ).append( "," ).append( oresp.getRequestTransformationStartsTime() ).append( "," ).append( oresp.getRequestTransformationEndsTime() ).append( "," ).append( oresp.getResponseTransformationStartsTime() ).append( "," ).append( oresp.getResponseTransformationEndsTime() ).append( "," ).append( "," ).append( "," ).append( "," ).append( oresp.getHost() ).toString();
										q_summary.enqueue(ssummary);
									} catch (Exception ex) {
										ErrorLogger.log(ex.getMessage(), ex, oresp.getReferenceAndCount() );
									}
								}
							}							
							// Runs for both the DSP and the channel paths, whether or not anything
							// was written.
							ResponseLogger.log(oresp);	
							
							// Records the response's own data and its length, not the transformed
							// bytes actually written.
							if (q_comms_log != null && oresp.getData() != null) {
								q_comms_log.enqueue(new CommsLogObject( 
										now, 
										oresp.getReference(), 
										oresp.getCounter(), 
										oresp.getNode(),
										"S",
										oresp.getData().length,
										"CP037", 
										"TCPSP", 
										getFullName(), 
										null, 
										oresp.getData() ) );
							}
							
						} else {
							ErrorLogger.log(new StringBuilder(  ).append( "Null data received: " ).append( oresp.getReferenceAndCount() ).toString(), null, null );
						}
						bdata = null;
						ref = null;
					}
					cd = null;
				}
			} catch (Exception ex) {
				// Any failure on one response, including conversion exceptions, is logged and the
				// loop moves to the next response.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}

		// Reached only after isEnd is set.
		shutdownParent();
	}

	private final void initialize() {
		try {
			// A one-second pause comes before the first attempt to build parsers.
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
		}
		boolean isError = true;
		int nRetry = 0;
		// Up to ten attempts, one second apart; after the tenth failure the error is logged and
		// parser keeps whatever the last attempt managed to fill.
		while (isError) {
			try {
				parser = new HashMap<String, ProprietaryInterface>();
				for (ServerWSImpl wsreq : wsrequest) {
					// The first request seen for an engine name supplies its parser; later
					// duplicates are skipped.
					if (!parser.containsKey(wsreq.getEngineName())) {
						// Cloning gives this thread its own parser instance rather than sharing
						// the request's.
						parser.put(wsreq.getEngineName(), wsreq.getParser()
								.clone());
					}
				}
				isError = false;
			} catch (Exception ex) {
				if (++nRetry < 10) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex2) {
					}
				} else {
					ErrorLogger.log(ex.getMessage(), ex, null);
					break;
				}
			}
		}
	}

	private final void processResponse(ClientDescriptorTCP cd,
			ResponseObject oresp, byte[] data, String resp) throws Exception {
		// Only a null header or one starting "HTTP/1.1 200" is written; otherwise the status is
		// logged and the reference is not routed to either queue.
		if (resp == null || resp.startsWith("HTTP/1.1 200")) {
			// Null or empty data also leads to no write and no queue routing.
			if (data != null && data.length > 0) {
				byte[] bdata = null;
				// Only the MBASE and ABCS channel types, matched case-insensitively, are stripped
				// by checkMessage; other types are sent unchanged.
				if (channelMessageType.equalsIgnoreCase("MBASE")
						|| channelMessageType.equalsIgnoreCase("ABCS")) {
					bdata = checkMessage(channelMessageType, channelCcsid, data);
				} else {
					bdata = data;
				}
				enqueue(cd, oresp, bdata);
			}
		} else {
			EventLogger.info("Unable to write to socket: " + resp.trim());
		}
		return;
	}

	private final void processDSPResponse(ClientDescriptorTCP cd,
			ResponseObject oresp, byte[] bdata, String resp) throws Exception {
		byte[] ndata = null;
		if (resp == null || resp.startsWith("HTTP/1.1 200")) {
			byte[] btest = new byte[4];
			// Reads bytes 49 to 52 and decodes them as Cp037; a payload shorter than 53 bytes
			// throws here, and the run loop logs that.
			System.arraycopy(bdata, 49, btest, 0, btest.length);
			String stest = StringTools.fromCp037ByteArray(btest);
			if (stest.equalsIgnoreCase("*DSP")) {
				// Example: a 120-byte payload gives a 129-byte buffer, with the length text, made
				// nine characters wide by ensureSufficientZeros, encoded into bytes 0 to 8 and the
				// payload copied from offset 9.
				ndata = new byte[bdata.length + 9];
				String socklen = Integer.toString(bdata.length);
				socklen = StringTools.ensureSufficientZeros(9, socklen);
				byte[] bsocklen = StringTools.toCp037ByteArray(socklen);
				System.arraycopy(bsocklen, 0, ndata, 0, bsocklen.length);
				System.arraycopy(bdata, 0, ndata, 9, bdata.length);
			} else {
				ndata = bdata;
			}
		} else {
			EventLogger.info("Unable to write to socket: " + resp.trim());
		}
		// Runs on both status branches, so the reference is always routed by enqueue when this
		// method completes.
		enqueue(cd, oresp, ndata);
		return;
	}

	private final byte[] getDSPResponse(String uri, byte[] bdata)
			throws Exception {
		byte[] boutp = null;

		HashMap<String, String> hmap = getHashMap(bdata);

		// Example: "/svc/Acct/" ends in a slash, so the search restarts before it and finds index
		// 4; substring gives "Acct/", and the trailing slash is then trimmed to "Acct".
		int n = uri.lastIndexOf("/");
		if (n == uri.length() - 1) {
			n = uri.lastIndexOf("/", uri.length() - 2);
		}
		String wsname = uri.substring(n + 1);
		if (wsname.endsWith("/"))
			wsname = wsname.substring(0, wsname.length() - 1);

		// Web services are searched first, and the workflow table only when no service matches and
		// a workflow table exists.
		WebServiceObject wso = wi.getWebService(null, wsname);
		WebWorkflowObject cso = null;
		if (wso == null) {
			cso = ((wc == null) ? null : wc.getWorkflows(null, wsname));
		}

		if (wso != null || cso != null) {
			ArrayList<String> aengines = null;
			if (cso != null) {
				aengines = cso.getEngines();
			} else {
				aengines = wso.getEngines();
			}
			// An engine list that is null or empty raises an exception, which propagates to the
			// run loop.
			if (aengines != null && (aengines != null && aengines.size() != 0)) {
				if (cso != null) {
					// Workflows build a composite fixed-length message from their output message
					// definitions and the flattened XML values.
					boutp = makeComposite(cso.getOutputMessageDefinitions(),
							hmap);
				} else {
					// Only the service's first engine chooses the parser.
					ProprietaryInterface pi = parser.get(wso.getEngines().get(
							0));
					// The MBASE parser produces the fixed-length Cp037 bytes for the service's
					// message map; any parser type other than the two checked throws.
					if (pi instanceof SLMBASEParser) {
						SLMBASEParser pse = (SLMBASEParser) pi;
						boutp = pse.getResponseWrapperHashMap(hmap, false, wso
								.getMessageMapName(), wso.getName(), "fixed",
								null, true, true, "Cp037").getData();
					} else if (pi instanceof SLABCSParser) {

					} else {
						throw new Exception("Unsupported data transformation.");
					}
				}
			} else {
				throw new Exception("Web Service engine " + uri
						+ " not defined.");
			}
		} else {
			throw new Exception("Web Service object " + uri + " not defined.");
		}
		return boutp;
	}

	private final byte[] checkMessage(String channelMessageType,
			String channelCcsid, byte[] data) {
		byte[] bmsgout = null;
		// Drops the first 303 bytes; for example, a 500-byte message yields 197 bytes, while 303
		// bytes or fewer are returned as is.
		if (data.length > 303) {
			bmsgout = new byte[data.length - 303];
			System.arraycopy(data, 303, bmsgout, 0, bmsgout.length);
		} else {
			bmsgout = data;
		}
		return bmsgout;
	}

	private final byte[] makeComposite(ArrayList<MessageDefinition> amds,
			HashMap<String, String> hmap) throws Exception {
		// Each non-null XML value becomes a sanitized mapping keyed by its element name; entries
		// with null values are left out.
		HashMap<String, MappedDefinition> hm_mapp = new HashMap<String, MappedDefinition>();

		byte[] bdata = null;

		Iterator<String> ikeys = hmap.keySet().iterator();
		while (ikeys.hasNext()) {
			String key = ikeys.next();
			String val = hmap.get(key);
			if (val != null) {
				TargetDefinition td = new TargetDefinition(key, null, 0, null,
						null, null, false, false);
				MappedDefinition mp = new MappedDefinition(key, td,
						Sanitizer.sanitizeXMLValue(val), null);
				hm_mapp.put(key, mp);
			}
		}

		// Fixed format in Cp037; the builder lays out fields according to the given message
		// definitions.
		FormatDefinition fmtdef = new FormatDefinition("", "Fixed",
				amds, null, null, null, "Cp037");
		FixedLengthBuilder flb = new FixedLengthBuilder(fmtdef, hm_mapp);
		bdata = flb.getBytes();
		return bdata;
	}

	private final HashMap<String, String> getHashMap(byte[] bdata)
			throws Exception {
		HashMap<String, String> hmap = new HashMap<String, String>();

		XMLParser xmlp = new XMLParser(bdata);
		XMLElement eRoot = xmlp.getRootElement();
		// The XML tree is flattened into element-name to value pairs, which is the form
		// makeComposite and the MBASE parser read.
		hmap.putAll(AbstractRESTHelper.getAllElementsXML(eRoot));

		return hmap;
	}

	private final void enqueue(ClientDescriptorTCP cd, ResponseObject oresp, byte[] bdata) throws Exception {
		// Starts from the response's own close flag; any write failure forces the connection
		// closed.
		boolean isClose = oresp.isClose();
		try {
			cd.doOutput(bdata);
		} catch (SocketException ex) {
			if (!isClose) isClose = true;
			String errmsg = ex.getMessage();
			// The listed messages are ordinary disconnect cases and are not logged; any other
			// message, or a null one, is logged.
			if (errmsg != null) {
				if (!errmsg.equalsIgnoreCase("Invalid argument") &&
					!errmsg.equalsIgnoreCase("Connection reset") &&
					!errmsg.startsWith("Connection reset by peer")) {
					ErrorLogger.log(ex.getMessage(), ex, oresp != null ? oresp.getReferenceAndCount() : null);
				}
			} else {
				ErrorLogger.log(null, ex, oresp != null ? oresp.getReferenceAndCount() : null);
			}
		} catch (Exception ex) {
			if (!isClose) isClose = true;
			String errmsg = ex.getMessage();
			if (errmsg != null) {
				if (!errmsg.equalsIgnoreCase("Connection reset") &&
					!errmsg.startsWith("Connection reset by peer") &&
					!errmsg.equalsIgnoreCase("Socket closed") &&
					!errmsg.equalsIgnoreCase("Socket is closed") &&
					!errmsg.equalsIgnoreCase("Software caused connection abort: recv failed") &&
					!errmsg.equalsIgnoreCase( "Stream closed" ) ) {
					ErrorLogger.log(ex.getMessage(), ex, oresp != null ? oresp.getReferenceAndCount() : null);
				}
			} else {
				ErrorLogger.log(null, ex, oresp != null ? oresp.getReferenceAndCount() : null);
			}
		}
		// Exactly one queue receives the reference, so each written response either releases the
		// socket for reading or schedules its disconnect.
		if (isClose) {
			q_tcp_disconnect.enqueue(oresp.getReference());
		} else {
			q_tcp_reader.enqueue(oresp.getReference());
		}
	}
}
