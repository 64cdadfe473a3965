/*
 * Runs a worker thread that takes responses off a response queue and writes them as entries to IBM
 * i data queues through the AS400 toolbox. XML bodies are first turned into fixed-length bytes.
 * Each response then goes out either as a SilverlakeDSP reply that keeps its header or as a bare
 * body. enqueue picks the target from the return queue name or from bytes inside the payload, and
 * otherwise uses the configured queue. The AS400 link and the DataQueue objects are shared state:
 * connect and disconnect reset them, and enqueue reconnects when they are null. initialize runs
 * before the loop so that the per-engine parser clones exist for XML conversion.
 */
package com.braledex.crossroads.iris.servers.startpoints;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.HTTPResponse;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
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

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ServerSPDTAQWriter extends ThreadChild {

	/**
	 * Source of responses; the run loop keeps taking from it until isEnd is set.
	 */
	private ResponseQueueImpl qin = null;
	/**
	 * Optional; when null, no comms log entries are written.
	 */
	private CommsLogQueueImpl q_comms_log = null;

	private String dtaqhost = null;
	private String dtaquser = null;
	private String dtaqpassword = null;
	private String dtaqqueue = null;

	private String channelMessageType = null;
	private String channelCcsid = null;

	private ArrayList<ServerWSImpl> wsrequest = null;
	private WebWorkflowTableImpl wc = null;
	private WebServiceTableImpl wi = null;
	private HashMap<String, ProprietaryInterface> parser = null;

	private AS400 as400 = null;
	private DataQueue dataqueue = null;
	/**
	 * Directory part of dtaqqueue, including its trailing slash, used to build full paths for
	 * short return queue names.
	 */
	private String dtaqqueue_lib = null;

	/**
	 * Cached queue objects that enqueue reuses when the next return path matches; connect and
	 * disconnect clear dataqueue_last_1.
	 */
	private DataQueue dataqueue_last_0 = null;
	private DataQueue dataqueue_last_1 = null;

	public ServerSPDTAQWriter(ThreadParentImpl ti, String name, String pi, 
		ResponseQueueImpl qin, CommsLogQueueImpl q_comms_log,
		String dtaqhost, String dtaquser, String dtaqpassword, String dtaqqueue, 
		String channelMessageType, String channelCcsid,
		ArrayList<ServerWSImpl> wsrequest, WebWorkflowTableImpl wc, WebServiceTableImpl wi) {
		super(ti, name, pi);

		this.qin = qin;
		this.q_comms_log = q_comms_log;

		this.dtaqhost = dtaqhost;
		this.dtaquser = dtaquser;
		this.dtaqpassword = dtaqpassword;
		this.dtaqqueue = dtaqqueue;

		// MBASE or ABCS
		this.channelMessageType = (channelMessageType == null || channelMessageType.trim().length() <= 0)? "mbase" : channelMessageType;
		// A blank or null ccsid falls back to Cp037, which decides how enqueue decodes return
		// queue names read from the payload.
		this.channelCcsid = (channelCcsid == null || channelCcsid.trim().length() <= 0)? "Cp037" : channelCcsid;

		// Example: dtaqqueue /QSYS.LIB/MYLIB.LIB/IN.DTAQ gives dtaqqueue_lib /QSYS.LIB/MYLIB.LIB/;
		// with no slash, n is -1 and the library part is empty.
		int n = dtaqqueue.lastIndexOf("/");
		dtaqqueue_lib = dtaqqueue.substring(0, n + 1);

		this.wsrequest = wsrequest;
		this.wc = wc;
		this.wi = wi;
	}

	@Override
	public void run() {
		try {
			// A failure to raise the priority is only logged, and the thread carries on.
			setPriority(Thread.MAX_PRIORITY - 1);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		EventLogger.debug(new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());

		// A failed first connection is only logged inside initialize; enqueue connects again
		// before its first write.
		initialize();

		byte[] data = null;
		while (!this.isEnd) {
			
			ResponseObject oresp = null;
			try {
				oresp = qin.dequeue(120000);
				
				if(oresp != null) {
					long now = System.currentTimeMillis();
					data = oresp.getData();
					if(data != null) {
						// XML bodies are converted to fixed-length bytes before either path below
						// sees them.
						if(oresp.getType().startsWith("application/xml")) {
							data = getDSPResponse(oresp.getURI(), data);
						}

						String returnq = oresp.getReturnQueue();

						// Replies whose user agent begins with SilverlakeDSP keep their HTTP
						// header in the written entry; all others are written as the body alone.
						if(oresp.getUserAgent().startsWith("SilverlakeDSP")) {
							
							boolean isNoResponse = false;
							if(oresp.getDSPParameters() != null) {
								Iterator iterator = oresp.getDSPParameters().iterator();
								while(iterator.hasNext()) {
									String dspParam = (String) iterator.next();
									String[] astr = StringTools.tokenize(dspParam, ":");
									// A parameter such as X-DSP-NoResp:T, in any letter case,
									// suppresses the write, but the response is still logged
									// below.
									if(astr[0].trim().equalsIgnoreCase("X-DSP-NoResp") && astr[1].trim().equalsIgnoreCase("T")) {
										isNoResponse = true;
										break;
									}
								}
							}
							
							if(!isNoResponse) {
								processDSPResponse(oresp.getHeaderAsByteArray(), data, oresp.getHeader().get(0), oresp.getReferenceAndCount(), returnq);
							}
							
						} else {
							processResponse(data, oresp.getHeader().get(0), oresp.getReferenceAndCount(), returnq);
						}

						ResponseLogger.log(oresp);
						
						// The entry carries the response object's own data, so for XML input the
						// logged bytes are the XML, not the converted output.
						if(q_comms_log != null && oresp.getData() != null) {

							q_comms_log.enqueue(new CommsLogObject(
								now, oresp.getReference(), oresp.getCounter(), oresp.getNode(), "S",
								oresp.getData().length,
								"CP037",
								"DTAQSP",
								getFullName(),
								null, oresp.getData()));
						}

					} else {
						ErrorLogger.log(new StringBuilder("Null data received: ").append(oresp.getReferenceAndCount()).toString(), null, null);
					}

				} else {
					// No response was returned; unless the thread is ending, the AS400 link is
					// torn down and rebuilt before it waits again.
					if(!this.isEnd) {
						disconnect();
						connect();
					}
				}

			} catch(InterruptedException ex) {
				// Do nothing.
			
			} catch(Exception ex) {
				// Any other failure is logged with the response reference, when a response was
				// taken, and ends the loop.
				String ref = null;
				if(oresp != null) {
					ref = oresp.getReferenceAndCount();
				}
				ErrorLogger.log(ex.getMessage(), ex, ref);
				isEnd = true;
			
			}
		}
		// Runs however the loop ends, releasing the AS400 services before the parent is told to
		// shut down.
		disconnect();
		shutdownParent();
	}

	/**
	 * Connects, waits a second, then fills parser with one clone per distinct engine name; for a
	 * repeated name, the first ServerWSImpl wins. The map is rebuilt from scratch on each attempt.
	 * After the tenth failed attempt the error is logged, and parser keeps whatever that attempt
	 * put in it.
	 */
	private final void initialize() {
		// Ensure the connection is ready.
		try {
			connect();
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		try {
			Thread.sleep(1000);
		} catch(InterruptedException ex) {
		}

		boolean isError = true;
		int nRetry = 0;
		while(isError) {
			try {
				parser = new HashMap<String, ProprietaryInterface>();
				for(ServerWSImpl wsreq : wsrequest) {
					if(parser.containsKey(wsreq.getEngineName())) {
						continue;
					}
					parser.put(wsreq.getEngineName(), wsreq.getParser().clone());
				}
				isError = false;
			
			} catch(Exception ex) {
				
				// nRetry counts 1 to 9 on retried failures; the tenth failure reaches the else
				// branch.
				if(++nRetry < 10) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException exi) {
					}
				
				} else {
					ErrorLogger.log(ex.getMessage(), ex, null);
					break;
				}
			
			}
		}
	}

	/**
	 * Flattens the XML into path/value pairs and builds fixed-length bytes for the web service or
	 * workflow named by the last segment of uri. Services are looked up before workflows. An
	 * unknown name, or one with no engines, throws, which ends the run loop.
	 */
	private final byte[] getDSPResponse(String uri, byte[] bdata) throws Exception {
		HashMap<String, String> hmap = getHashMap(bdata);

		// Example: uri /ws/Inquiry/ ends in a slash, so the search restarts before it, giving
		// Inquiry/ and then Inquiry once the slash is trimmed; /ws/Inquiry gives Inquiry directly.
		int n = uri.lastIndexOf("/");
		if(n == (uri.length() - 1)) {
			n = uri.lastIndexOf("/", (uri.length() - 2));
		}
		String wsname = uri.substring(n + 1);
		if(wsname.endsWith("/")) {
			wsname = wsname.substring(0, wsname.length() - 1);
		}
		byte[] boutp = null;

		WebServiceObject wso = wi.getWebService(null, wsname);
		WebWorkflowObject cso = null;
		if(wso == null) {
			cso = (wc == null)? null : wc.getWorkflows(null, wsname);
		}

		if(wso == null && cso == null) {
			throw new Exception(new StringBuilder("Web Service object ").append(uri).append(" not defined.").toString());
		}

		ArrayList<String> aengines = null;
		if(cso != null) {
			aengines = cso.getEngines();
		} else {
			aengines = wso.getEngines();
		}
		if(aengines != null && (aengines != null && !(aengines.size() == 0))) {
			if(cso != null) {
				boutp = makeComposite(cso.getOutputMessageDefinitions(), hmap);

			} else {
				// Only the first engine's parser is used; an SLMBASEParser builds a fixed-format
				// Cp037 response from the map.
				ProprietaryInterface pi = parser.get(wso.getEngines().get(0));
				if(pi instanceof SLMBASEParser) {
					SLMBASEParser pse = (SLMBASEParser) pi;
					boutp = pse.getResponseWrapperHashMap(hmap, false, wso.getMessageMapName(), wso.getName(), "fixed", null, true, true, "Cp037").getData();
				} else if(pi instanceof SLABCSParser) {
				} else {
					throw new Exception("Unsupported data transformation.");
				}
			}

		} else {
			throw new Exception(new StringBuilder("Web Service engine ").append(uri).append(" not defined.").toString());
		}
		return boutp;
	}

	private final HashMap<String, String> getHashMap(byte[] bdata) throws Exception {
		HashMap<String, String> hmap = new HashMap<String, String>();

		XMLParser xmlp = new XMLParser(bdata);
		walkthroughXML(xmlp.getRootElement(), hmap);

		return hmap;
	}

	/**
	 * Only leaf elements are stored, keyed by getPath; a repeated path overwrites the earlier
	 * value, so the last one in document order wins.
	 */
	private final void walkthroughXML(XMLElement eElem, HashMap<String, String> hmap) throws Exception {
		if(eElem.hasChild()) {
			ArrayList<XMLElement> eChildElems = eElem.getChildren();
			for(XMLElement eChildElem : eChildElems) {
				walkthroughXML(eChildElem, hmap);
			}

		} else {
			String val = eElem.getValue();
			hmap.put(eElem.getPath(), val);
		}
	}

	/**
	 * A null status line counts as success; a status not starting with HTTP/1.1 200 is logged and
	 * the message dropped, and null or empty data writes nothing.
	 */
	private final void processResponse(byte[] data, String resp, String ref, String returnq) throws Exception {
		if(resp != null && !(resp.startsWith("HTTP/1.1 200"))) {
			EventLogger.info(new StringBuilder("Unable to write to data queue: ").append(resp.trim()).toString());
		
		} else if(data != null && data.length > 0) {
			byte[] bdata = null;
			// For MBASE and ABCS channels checkMessage strips the leading block; no header is sent
			// on this path.
			if(channelMessageType.equalsIgnoreCase("MBASE") || channelMessageType.equalsIgnoreCase("ABCS")) {
				bdata = checkMessage(channelMessageType, channelCcsid, data);
			} else {
				bdata = data;
			}

			enqueue(null, bdata, ref, returnq);

		}
	}

	private final void processDSPResponse(byte[] bhead, byte[] bdata, String resp, String ref, String returnq) throws Exception {
		byte[] ndata = null;

		// On a non-200 status ndata stays null, so enqueue below still receives the header with no
		// body.
		if(resp != null && !(resp.startsWith("HTTP/1.1 200"))) {
			EventLogger.info(new StringBuilder("Unable to write to data queue: ").append(resp.trim()).toString());
		
		} else {
			// Reads four bytes at offset 49 as Cp037 text; bdata shorter than 53 bytes makes
			// arraycopy throw.
			byte[] btest = new byte[4];
			System.arraycopy(bdata, 49, btest, 0, btest.length);
			String stest = StringTools.fromCp037ByteArray(btest);
			if(stest.equalsIgnoreCase("*DSP")) {
				ndata = new byte[bdata.length + 9];

				// Example: 250 bytes of data give socklen from "250" via ensureSufficientZeros
				// with width 9, and it fills the first 9 bytes as Cp037; the *DSP marker then sits
				// at offset 58, which enqueue checks for.
				String socklen = Integer.toString(bdata.length);
				socklen = StringTools.ensureSufficientZeros(9, socklen);
				byte[] bsocklen = StringTools.toCp037ByteArray(socklen);

				System.arraycopy(bsocklen, 0, ndata, 0, bsocklen.length);
				System.arraycopy(bdata, 0, ndata, 9, bdata.length);

			} else {
				ndata = bdata;
			}
		}

		enqueue(bhead, ndata, ref, returnq);
	}

	/**
	 * Writes the header, TERMINATE_HEADER and body as a single data queue entry. The target is the
	 * decoded return queue name: a full /QSYS.LIB/ path is used as given, a short name is placed
	 * in dtaqqueue_lib, and when there is no name the configured dataqueue is used.
	 */
	private final void enqueue(byte[] bhead, byte[] bdata, String reference, String returnq) throws Exception {
		if(as400 == null || dataqueue == null) {
			connect();
		}

		String rtnq = returnq;
		boolean isError = false;
		// Without a return queue, the name comes from the payload: 10 bytes at idxadj+31 for MBASE
		// or idxadj+38 for ABCS. idxadj is 312 when *DSP sits at 58, 303 when it sits at 49, else
		// 0. Example: MBASE with *DSP at 49 reads bytes 334 to 343.
		if(rtnq == null && bdata != null && bdata.length > 0) {
			try {
				int idxadj = 0;

				byte[] btest0 = new byte[4];
				System.arraycopy(bdata, 58, btest0, 0, btest0.length);
				String stest0 = StringTools.fromCp037ByteArray(btest0);

				byte[] btest1 = new byte[4];
				System.arraycopy(bdata, 49, btest1, 0, btest1.length);
				String stest1 = StringTools.fromCp037ByteArray(btest1);

				if(stest0.equalsIgnoreCase("*DSP")) {
					idxadj = 312;
				} else if(stest1.equalsIgnoreCase("*DSP")) {
					idxadj = 303;
				}

				if(channelMessageType.equalsIgnoreCase("MBASE")) {
					byte[] brtnq = new byte[10];
					System.arraycopy(bdata, idxadj + 31, brtnq, 0, brtnq.length);

					if(channelCcsid.equalsIgnoreCase("Cp037")) {
						rtnq = StringTools.fromCp037ByteArray(brtnq).trim();
					} else {
						rtnq = StringTools.toString(brtnq).trim();
					}

				} else if(channelMessageType.equalsIgnoreCase("ABCS")) {
					byte[] brtnq = new byte[10];
					System.arraycopy(bdata, idxadj + 38, brtnq, 0, brtnq.length);
					
					if(channelCcsid.equalsIgnoreCase("Cp037")) {
						rtnq = StringTools.fromCp037ByteArray(brtnq).trim();
					} else {
						rtnq = StringTools.toString(brtnq).trim();
					}
				}

			} catch(Exception ex) {
				// A payload too short for these offsets lands here; isError then keeps the message
				// off the default queue.
				isError = true;
				ErrorLogger.log(ex.getMessage(), ex, reference);
			}
		}

		if(rtnq != null) {
			// An escaped name such as %2FQSYS.LIB%2FMYLIB.LIB%2FR.DTAQ becomes
			// /QSYS.LIB/MYLIB.LIB/R.DTAQ and is then used as a full path.
			rtnq = URLDecoder.decode(rtnq, "UTF-8");
		} else {
			EventLogger.warn(new StringBuilder("Return queue is null for ").append(reference).toString());
		}

		if(rtnq != null && rtnq.length() > 0) {
			DataQueue dq = null;

			// Paths are compared with the cached queue ignoring case; a match reuses that
			// DataQueue object instead of creating a new one.
			if(rtnq.startsWith("/QSYS.LIB/")) {
				if(dataqueue_last_0 != null && dataqueue_last_0.getPath().equalsIgnoreCase(rtnq)) {
					dq = dataqueue_last_0;
				
				} else {
					dq = new DataQueue(as400, rtnq);
				}

			} else {
				// Example: rtnq RTN1 with dtaqqueue_lib /QSYS.LIB/MYLIB.LIB/ gives
				// /QSYS.LIB/MYLIB.LIB/RTN1.DTAQ.
				String path = new StringBuilder(String.valueOf(dtaqqueue_lib)).append(rtnq).append(".DTAQ").toString();
				if(dataqueue_last_1 != null && dataqueue_last_1.getPath().equalsIgnoreCase(path)) {
					dq = dataqueue_last_1;
				
				} else {
					dq = new DataQueue(as400, new StringBuilder(String.valueOf(dtaqqueue_lib)).append(rtnq).append(".DTAQ").toString());
				}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream(12288);
			// Prepend the response header, if any.
			if(bhead != null) {
				baos.write(bhead);
				baos.write(HTTPResponse.TERMINATE_HEADER);
			}
			if(bdata != null) {
				baos.write(bdata);
			}
			dq.write(baos.toByteArray());

			dataqueue_last_1 = dq;

		} else if(!isError) {
			// An empty or null name with no extraction error goes to the configured dataqueue,
			// which is set only by a successful connect.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(12288);
			// Prepend the response header, if any.
			if(bhead != null) {
				baos.write(bhead);
				baos.write(HTTPResponse.TERMINATE_HEADER);
			}
			if(bdata != null) {
				baos.write(bdata);
			}
			dataqueue.write(baos.toByteArray());
		
		} else {
			// Reached only when extraction failed; the payload is logged as hex and not written.
			EventLogger.info(new StringBuilder("Can't send this message: ").append(StringTools.unpackHex(bdata)).toString());
		}
	}

	/**
	 * Drops the default queue and dataqueue_last_1 and resets all AS400 services, ignoring any
	 * error from the reset; the next enqueue then reconnects because as400 is null.
	 */
	private final void disconnect() {
		if(dataqueue != null) {
			dataqueue = null;
		}
		if(dataqueue_last_1 != null) {
			dataqueue_last_1 = null;
		}
		if(as400 != null) {
			try {
				as400.resetAllServices();
			} catch(Exception ex) {
			}
			as400 = null;
		}
	}

	/**
	 * Starts by dropping any existing link the same way disconnect does. With no host, a bare
	 * AS400 object is used with both socket options off; otherwise the host, user and password are
	 * set. connectService opens the data queue service at once, so a bad host or bad credentials
	 * throw here.
	 */
	private final void connect() throws Exception {
		if(dataqueue != null) {
			dataqueue = null;
		}
		if(dataqueue_last_1 != null) {
			dataqueue_last_1 = null;
		}
		if(as400 != null) {
			try {
				as400.resetAllServices();
			} catch(Exception ex) {
			}
			as400 = null;
		}

		if(dtaqhost == null || dtaqhost.length() == 0) {
			as400 = new AS400();
			as400.setMustUseSockets(false);
			as400.setMustUseNetSockets(false);

		} else {
			as400 = new AS400();
			as400.setSystemName(dtaqhost);
			as400.setUserId(dtaquser);
			as400.setPassword(dtaqpassword);
		}
		as400.connectService(AS400.DATAQUEUE);

		dataqueue = new DataQueue(as400, dtaqqueue);
	}

	/**
	 * Example: a 500-byte message returns its last 197 bytes; a message of 303 bytes or fewer is
	 * returned unchanged.
	 */
	private final byte[] checkMessage(String channelMessageType, String channelCcsid, byte[] data) {
		byte[] bdata = null;

		// Strip the leading 303-byte block when the message is longer than it.
		if(data.length > 303) {
			bdata = new byte[data.length - 303];
			System.arraycopy(data, 303, bdata, 0, bdata.length);

		} else {
			bdata = data;

		}

		return bdata;
	}

	/**
	 * Each non-null leaf value becomes a MappedDefinition keyed by its XML path, with the value
	 * passed through Sanitizer.sanitizeXMLValue; null values are left out. FixedLengthBuilder then
	 * lays the values out as Cp037 fixed-length data, following the workflow's output message
	 * definitions.
	 */
	private final byte[] makeComposite(ArrayList<MessageDefinition> amds, HashMap<String, String> hmap) throws Exception {
		HashMap<String, MappedDefinition> hm_mapp = new HashMap<String, MappedDefinition>();
		byte[] bdata = null;

		Iterator<String> ikeys = hmap.keySet().iterator();
		while(ikeys.hasNext()) {
			String key = ikeys.next();
			String val = hmap.get(key);
			if(val != null) {
				TargetDefinition td = new TargetDefinition(key, null, 0, null, null, null, false, false);
				MappedDefinition mp = new MappedDefinition(key, td, Sanitizer.sanitizeXMLValue(val), null);
				hm_mapp.put(key, mp);
			}
		}

		FormatDefinition fmtdef = new FormatDefinition("", "Fixed", amds, null, null, null, "Cp037");
		FixedLengthBuilder flb = new FixedLengthBuilder(fmtdef, hm_mapp);
		bdata = flb.getBytes();

		return bdata;
	}

	/**
	 * Lets callers outside the loop drop the connection; the next enqueue, or the reconnect when
	 * no response arrives, rebuilds it.
	 */
	protected final void severeConnection() {
		disconnect();
	}
}
