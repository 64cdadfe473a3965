/*
 * Polls an IBM i data queue and turns each entry into an HTTPMessage on the parser input queue,
 * optionally copying the raw bytes to the comms log. run() connects through initialize() and then
 * loops on a 5-second dequeue. Entries with the recognised 9-byte prefix are trimmed, entries with
 * an echo marker are skipped, and the rest go through getHTTPMessage. Entries whose first line
 * ends with an HTTP version are parsed as HTTP; any other entry becomes a synthesized POST routed
 * by the message-ident table, with DSP-style bodies re-encoded as XML through per-thread engine
 * parsers. The as400 and dataqueue fields are shared by connect, disconnect, dequeue and
 * resolveLibrary, and severeConnection clears them from another thread.
 */
package com.braledex.crossroads.iris.servers.startpoints;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.ObjectDescription;
import com.braledex.crossroads.iris.foundation.ClientReference;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.DTAQCheckMessageObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformDSPtoDSPC;
import com.braledex.crossroads.iris.helpers.CommDataHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.RequestLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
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
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ServerSPDTAQReader extends ThreadChild {
	
	/**
	 * Passed with refRun to ClientReference.getReference to build each message's reference.
	 */
	private int refCount;
	
	/**
	 * Every HTTPMessage built from an entry is enqueued here.
	 */
	private HTTPQueueImpl q_parser_in; 
	/**
	 * Optional; when null, raw entries are not copied to the comms log.
	 */
	private CommsLogQueueImpl q_comms_log;
	
	/**
	 * Appears only in the X-Requested-With header of built requests.
	 */
	private String pairedname;
	private String dtaqhost;
	private String dtaquser;
	private String dtaqpassword;
	/**
	 * Queue path handed to the DataQueue created in connect().
	 */
	private String dtaqqueue;
	/**
	 * Stored without a leading or trailing slash; used as the prefix of endpoints built for
	 * non-HTTP entries.
	 */
	private String channelURL;
	private String channelIdentTree;
	/**
	 * Defaults to "mbase" when blank; it selects the DSP handling in checkMessage and the __prefer
	 * query value.
	 */
	private String channelMessageType;
	/**
	 * Defaults to "Cp037" when blank; it decides the pad byte and the decoding of the fallback
	 * return queue in checkMessage.
	 */
	private String channelCcsid;
	/**
	 * Milliseconds added to the receipt time to give each request's X-Timeout.
	 */
	private int channelTimeout;
	
	/**
	 * Source of the engine parsers that initialize() clones into the parser map.
	 */
	private ArrayList<ServerWSImpl> wsrequest;
	private WebWorkflowTableImpl wc;
	private WebServiceTableImpl wi;
	private MessageIdentTableImpl mid;
	private MIMETableImpl mt;
	
	/**
	 * Engine name to a cloned parser owned by this thread; only the first ServerWSImpl seen for a
	 * name is cloned.
	 */
	private HashMap<String, ProprietaryInterface> parser;
	
	private AS400 as400;
	private DataQueue dataqueue;
    
    /**
     * Set once in initialize() and stamped on every request as X-Remote-Ip and X-Remote-Port.
     */
    private String remoteip;
    private String remoteport;
    
    /**
     * Caches queue name to resolved library for *LIBL return queues, so each name is looked up on
     * the system only once per thread.
     */
    private HashMap<String, String> hqueues;
    
    /**
     * refCnt runs from 1 to 9999; the call after 9999 resets it and bumps refRun, which wraps from
     * 99998 back to 0.
     */
    private int refRun;
    private int refCnt;
    
    /**
     * Set through setFreeze; when true the loop stops after the current pass and the thread waits
     * for isEnd before shutting down.
     */
    private boolean isFrozen;
	
	/**
	 * channelURL must be non-null. One leading and one trailing slash are removed, so "/api/v1/"
	 * is stored as "api/v1".
	 */
	public ServerSPDTAQReader (
			ThreadParentImpl ti,
			String name,
			String pi,
			int refCount,
			HTTPQueueImpl q_parser_in,
			CommsLogQueueImpl q_comms_log,
			String pairedname,
			String dtaqhost,
			String dtaquser,
			String dtaqpassword,
			String dtaqqueue,
			String channelURL,
			String channelIdentTree,
			String channelMessageType,
			String channelCcsid,
			int channelTimeout,
			ArrayList<ServerWSImpl> wsrequest,
			WebWorkflowTableImpl wc,
			WebServiceTableImpl wi,
			MessageIdentTableImpl mid, MIMETableImpl mt) {
		super(ti, name, pi);
		this.refCount = refCount;
		this.q_parser_in = q_parser_in;
		this.q_comms_log = q_comms_log;
		this.pairedname = pairedname;
		this.dtaqhost = dtaqhost;
		this.dtaquser = dtaquser;
		this.dtaqpassword = dtaqpassword;
		this.dtaqqueue = dtaqqueue;
		this.channelURL = channelURL.startsWith("/") ? channelURL.substring(1) : channelURL;
        this.channelIdentTree = channelIdentTree; 
        this.channelMessageType = channelMessageType != null && channelMessageType.trim().length() > 0 ? channelMessageType : "mbase"; 
        this.channelCcsid = channelCcsid != null && channelCcsid.trim().length() > 0 ? channelCcsid : "Cp037";
        this.channelTimeout = channelTimeout; 
		this.wsrequest = wsrequest;
		this.wc = wc;
		this.wi = wi;
		this.mid = mid;
		this.mt = mt;
		if (this.channelURL.endsWith("/")) {
			this.channelURL = this.channelURL.substring(0, this.channelURL.length() - 1);
		}

	}
	
	/**
	 * Main loop: each pass reads at most one entry, and an empty read rebuilds the connection. An
	 * "Events:" exception is only warned about, InterruptedException just restarts the pass, and
	 * any other exception ends the loop.
	 */
	public void run() {
        // The thread runs one step below maximum priority; a failure to set it is only logged.
        try { setPriority(Thread.MAX_PRIORITY - 1); } catch (Exception ex) { ErrorLogger.log(ex.getMessage(), ex, null); }
        EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
		
		DataQueueEntry msg;
		byte[] data;
		String senderinfo;
		byte[] ndata;
        HTTPMessage ohttp;
        boolean isEcho;

        //	Initialize.
        initialize();
        
        isEcho = false;
		while (!this.isEnd) {			
			try {
				// Reset on every pass, so the shutdown-echo debug line after the loop reflects
				// only the last entry read.
				isEcho = false;
				msg = null;
				// Waits up to 5 seconds; null means no entry arrived in that time.
				msg = dequeue(5);
				if (msg != null) {
					// Sender information is trimmed once and reused for X-Sender-Info and error
					// messages.
					senderinfo = msg.getSenderInformation().trim();
					data = msg.getData();
					if (data != null && data.length > 0
							) {
						/*	Test for CLP.
						 */
						if (data.length > 62 &&
								data [58] == 0x5C &&
				                data [59] == (byte) 0xC4 &&
				                data [60] == (byte) 0xE2 &&
				                data [61] == (byte) 0xD7) {
							// When the entry is longer than 62 bytes and offsets 58–61 hold the
							// marker, the first 9 bytes are dropped. This moves those four bytes
							// to offsets 49–52, which is where checkMessage looks in an unprefixed
							// entry.
							ndata = new byte[data.length - 9];
							System.arraycopy(data, 9, ndata, 0, ndata.length);
							data = new byte[ndata.length];
							System.arraycopy(ndata, 0, data, 0, data.length);
							ndata = null;
						} else if (
								(data.length >= 5 && 
								data [0] == 0x2A &&
								data [1] == 0x45 &&
								data [2] == 0x43 &&
								data [3] == 0x48 &&
								data [4] == 0x4F)
								) {
							// Entries starting with either five-byte echo marker are skipped
							// without parsing, logging or enqueueing.
							isEcho = true;
							continue;
						} else if (data.length >= 5 &&
								data [0] == 0x5C &&
								data [1] == (byte) 0xC5 &&
								data [2] == (byte) 0xC3 &&
								data [3] == (byte) 0xC8 &&
				                data [4] == (byte) 0xD6) {
							isEcho = true;
							continue;
						}
						// A null result means no service path could be resolved for a non-HTTP
						// entry.
						ohttp = getHTTPMessage(data, senderinfo);
						if (ohttp != null) {
							q_parser_in.enqueue(ohttp);
							ohttp.setRemoteIP(remoteip);
							ohttp.setRemotePort(remoteport);
							RequestLogger.log(ohttp);
							// The bytes logged are those after any prefix trim, tagged with
							// direction "R".
							if (q_comms_log != null &&
									data != null) {
								q_comms_log.enqueue(
										new CommsLogObject(
												ohttp.getTimestamp(),
												ohttp.getReference(),
												ohttp.getCounter(),
												ohttp.getNode(),
												"R",
												data.length,
												"CP037",
												"DTAQSP",
												getFullName(),
												null,
												data
												));
							}
						} else {
							// Unresolved entries are dumped as hex to the error log, including the
							// sender when known.
							EventLogger.info("Invalid request tree on " + getFullName() + ".");
							if (senderinfo != null && senderinfo.length() > 0) {
								ErrorLogger.log("Invalid request tree from " + senderinfo.trim() + " on [" + StringTools.unpackHex(data) + "].", null, null);
							} else {
								ErrorLogger.log("Invalid request tree on [" + StringTools.unpackHex(data) + "].", null, null);
							}
						}
					}
				} else {
				    // An idle read tears down and reopens the connection, so it is rebuilt roughly
				    // every 5 seconds while the queue is empty.
				    disconnect();
				    connect();					
				}
			} catch (InterruptedException ex) {
				//	Just re-run loop.
			} catch (Exception ex) {
				// Exceptions whose message starts with "Events:" come from events processing and
				// leave the thread running.
				String errmsg = ex.getMessage();
				if (errmsg != null && errmsg.startsWith("Events:")) {
					EventLogger.warn("Events processing ignored");		
				} else {
					ErrorLogger.log(ex.getMessage(), ex, null);
					this.isEnd = true;
				}
			}
			// The freeze flag is checked only at the end of a pass, after any entry read in that
			// pass has been handled.
			if (this.isFrozen) {
				break;
			}
		}
		if (isEcho) {
		    EventLogger.debug("[" + Long.toString(Thread.currentThread().getId()) + "] " + "Shutdown echo received."); 
		}
        // The connection is released before any frozen wait, so a frozen thread holds no
        // connection.
        disconnect();
		if (this.isFrozen) {
			// A frozen thread polls every 2 seconds until another thread sets isEnd, and only then
			// calls shutdownParent.
			while (!this.isEnd) {
				try {Thread.sleep(2000);} catch (InterruptedException ex) {;}
			}
		}
		shutdownParent();
	}
	
	/**
	 * Connects, fixes the reported remote address and port, then clones the engine parsers.
	 * Connect failures are only logged because dequeue() reconnects whenever as400 or dataqueue is
	 * null.
	 */
	private final void initialize() {
		try {
        	connect();
        } catch (Exception ex) {
        	ErrorLogger.log(ex.getMessage(), ex, null);
        }

    	if (dtaqhost != null && dtaqhost.trim().length() > 0) {
    		this.remoteip = dtaqhost;
    		
    		// The remote port is the data queue service port, and a negative value is reported as
    		// "0".
    		int remoteport_ = as400.getServicePort(AS400.DATAQUEUE);
    		if (remoteport_ < 0) {
    			remoteport_ = 0;
    		}
    		
    		this.remoteport = Integer.toString(remoteport_);
    	} else {
    		this.remoteip = "127.0.0.1";
    		this.remoteport = "0";
    	}
    	
        // The *LIBL cache starts empty on every initialize().
        this.hqueues = new HashMap<String, String>();
        
		// Waits one second before cloning the parsers.
		try { Thread.sleep(1000L); } catch (InterruptedException ex) {;}
        
		boolean isError = true;
		int nRetry = 0;
        // Makes up to 10 attempts 1 second apart, rebuilding the map each time. After the tenth
        // failure it logs and stops, keeping whatever that attempt had already put in the map.
        while (isError) {
        	try {
        		this.parser = new HashMap<String, ProprietaryInterface>();
        		for (ServerWSImpl wsreq : wsrequest) {
        			if (!this.parser.containsKey(wsreq.getEngineName())) {
        				// Each thread gets its own clone, so the parser state is not shared with
        				// the ServerWSImpl instances.
        				this.parser.put(wsreq.getEngineName(), wsreq.getParser().clone());
        			}
        		}
        		isError = false;
        	} catch (Exception ex) {
        		nRetry++;
        		if (nRetry < 10) {
					try { Thread.sleep(1000L); } catch (InterruptedException pex) {;}
        		} else {
    				ErrorLogger.log(ex.getMessage(), ex, null);
            		break;
        		}
        	}
        }
	}
	
	/**
	 * The receipt time and the deadline are computed once and shared by the request fields and
	 * headers. For example, with channelTimeout 30000 the deadline is 30 seconds after receipt.
	 */
	private final HTTPMessage getHTTPMessage(byte[] bdata, String senderinfo) throws Exception {
		HTTPMessage orequest = null;
		long now = System.currentTimeMillis();
		long timeout = now + this.channelTimeout;
				
		/*	Create HTTP Message object.
		 */
		if (isHTTPMessage(bdata)) {
			orequest = getHTTPMessage(bdata, senderinfo, now, timeout);
		} else {
			orequest = getRawMessage(bdata, senderinfo, now, timeout, channelURL);
		}
		
		//	Return
		return orequest;
	}
	
	/**
	 * Decodes with the platform default charset and checks only whether the first line ends in
	 * "HTTP/1.0" or "HTTP/1.1". Any exception, including a null first line, gives false.
	 */
	private final boolean isHTTPMessage(byte[] bdata) {
		boolean isHTTPMessage = false;
		
		//	Vars
		BufferedReader br = null;
		InputStreamReader isr = null;
		ByteArrayInputStream bais = null;
		String line;
		
		try {
			bais = new ByteArrayInputStream(bdata);
			isr = new InputStreamReader(bais);
			br = new BufferedReader(isr);
			line = br.readLine();
			if (line.endsWith("HTTP/1.0") ||
					line.endsWith("HTTP/1.1")) {
				isHTTPMessage = true;
			}
		} catch (Exception ex) {
			;
		} finally {
			if (br != null) {
				try { br.close(); } catch (Exception ex) {;}
				br = null;
			}
			if (isr != null) {
				try { isr.close(); } catch (Exception ex) {;}
				isr = null;
			}
			if (bais != null) {
				try { bais.close(); } catch (Exception ex) {;}
				bais = null;
			}
		}
		return isHTTPMessage;
	}
	
	/**
	 * The parsed URI is passed as both endpoint and uri. Header values, DSP parameter lines and
	 * the raw body come from the same parse.
	 */
	private final HTTPMessage getHTTPMessage(byte[] bdata, String senderinfo, long now, long timeout) throws Exception {
		HTTPParser parser = new HTTPParser(bdata);
		return getRESTRequest(parser.getURI(), now, timeout, senderinfo, parser.getURI(), parser.getValues(), parser.getDSPParameters(), parser.getRawBody());
	}
	
	/**
	 * Asks the message-ident table for a service path and appends it to ep. For example, ep "api"
	 * with "svc" gives "api/svc", and an empty ep with "/svc" gives "svc". A null or empty path
	 * returns null, which run() logs as an invalid request tree.
	 */
	private final HTTPMessage getRawMessage(byte[] bdata, String senderinfo, long now, long timeout, String ep) throws Exception {
		HTTPMessage ohttp = null;
		String ep_ = new String(ep);
		String serviceURL = CommDataHelper.getMessageIdent(this.mid, this.channelIdentTree, this.channelMessageType, this.channelCcsid, bdata);
		if (serviceURL != null && serviceURL.length() > 0) {
			if (ep_ != null && ep_.length() > 0) {
				ep_ = ep_ + (serviceURL.startsWith("/") ? serviceURL : "/" + serviceURL);				
			} else {
				ep_ = serviceURL.startsWith("/") ? serviceURL.substring(1) : serviceURL;			
			}

			ohttp = getRESTRequest(ep_, now, timeout, senderinfo, ep_, null, null, bdata);
		}
		
		//	Return
		return ohttp;
	}
	
	/**
	 * Writes a request head as text and parses it back with HTTPParser, so synthesized requests
	 * carry the same fields as real HTTP ones. Then it stamps the timing, remote address,
	 * reference and counter.
	 */
	private final HTTPMessage getRESTRequest(String ep, long now, long timeout, String senderinfo, String uri, HashMap<String, String> hhead, ArrayList<String> hdspk, byte[] bdata) throws Exception {
		StringBuilder sb_head = new StringBuilder();
		DTAQCheckMessageObject check = null;
		byte[] bdata_ = null;
		//	Build data.
		if (bdata == null) {
			// A null body gives a bodiless GET; the __prefer value is the channel message type in
			// lower case.
			sb_head.append("GET /" + (ep.startsWith("/") ? ep.substring(1) : ep) + "?__prefer=" + this.channelMessageType.toLowerCase() + " HTTP/1.1" + "\r\n");
			sb_head.append("Host: localhost\r\n");
		} else {
			String prefer = this.channelMessageType;
			// checkMessage may trim a prefix or prepend a padded header. For a DSP message the
			// body is re-encoded, and __prefer and the MIME header switch to what the transform
			// reports ("xml").
			check = checkMessage(this.channelMessageType, this.channelCcsid, bdata);
			bdata_ = check.getData();
			if (check.isDSPMessage()) {
				BeanTransformDSPtoDSPC obean = getDSPRequestWithBody(uri, hdspk, bdata_);
				// A null bean, from a logged transform failure or an unsupported events type,
				// leaves the checked bytes and the channel message type in place.
				if (obean != null) {
					prefer = obean.getPreferred();
					bdata_ = obean.getData();
				}
			}
			sb_head.append("POST /" + (ep.startsWith("/") ? ep.substring(1) : ep) + "?__prefer=" + prefer.toLowerCase() + "&__alias=n" + " HTTP/1.1" + "\r\n");
			sb_head.append("Host: localhost\r\n");
			// The length given is that of the final body, after any transform.
			sb_head.append("Content-Length: " + bdata_.length + "\r\n");
			sb_head.append(mt.getMIMEAsString(prefer.toLowerCase()));
		}
		// User-Agent and DSP parameter lines are copied only for entries that arrived as HTTP,
		// since only that path passes a header map.
		if (hhead != null) {
			String val = hhead.get("User-Agent");
			if (val != null) {
					sb_head.append("User-Agent: " + val + "\r\n");
			}
			if (hdspk != null) {
				for (String dspk : hdspk) {
					sb_head.append(dspk + "\r\n");
				}
			}
		}
		// The return queue and sender reference exist only when checkMessage ran, which requires a
		// body.
		if (check != null && check.getReturnQueue() != null) {
			sb_head.append("X-Return-Queue: " + check.getReturnQueue() + "\r\n");
		}
		if (check != null && check.getReference() != null) {
			sb_head.append("X-Sender-Reference: " + check.getReference() + "\r\n");
		}
		sb_head.append("Connection: keep-alive\r\n");
		sb_head.append("X-Requested-With: IrisDTAQ-" + this.pairedname + " " + "[" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + "\r\n");
		sb_head.append("X-Sender-Info: " + senderinfo + "\r\n");
		//	Create HTTP Parser.
		HTTPParser parser = new HTTPParser(StringTools.toByteArray(sb_head.toString()), null);
		HashMap<String, String> hhttp = parser.getValues();
		// Adds the original method and the timing and address values to the header map stored on
		// the message.
		hhttp.put("X-Original-Method", parser.getValue("Method"));
		hhttp.put("X-Timestamp", Long.toString(now));
		hhttp.put("X-Timeout", Long.toString(timeout));
		hhttp.put("X-Remote-Ip", this.remoteip);
		hhttp.put("X-Remote-Port", this.remoteport);
		//	Create HTTP Object.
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
				this.remoteip,
				this.remoteport,
				parser.getForwardedFor(),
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
		// The counter is checked before the increment, so the values run 1..9999, and refRun
		// advances each time the counter wraps.
		if (refCnt < 0 || refCnt >= 9999) {
			refCnt = 0;
			refRun++;
			if (refRun < 0 || refRun >= 99999) {
				refRun = 0;
			}
		}
		refCnt++;
		ohttp.setReference(ClientReference.getReference(now, refCount, refRun));
		ohttp.setCounter(Integer.toString(refCnt));
		// The node is always "0" for requests read from the data queue.
		ohttp.setNode("0");
		
		return ohttp;
	}
	
	
	/**
	 * Takes the last path segment as the service name, keeping a single trailing slash; for
	 * example, "a/b/svc/" yields "svc/". Exceptions starting with "Events:" are rethrown, and any
	 * other is logged and yields null.
	 */
	private final BeanTransformDSPtoDSPC getDSPRequestWithBody(String uri, ArrayList<String> hdspk, byte[] bdata_) throws Exception {
		BeanTransformDSPtoDSPC obean = null;
		//	Acquire the service from URI.
		int n = uri.lastIndexOf("/");
		if (n == uri.length() - 1) {
			n = uri.lastIndexOf("/", uri.length() - 2);
		}
		String wsname = uri.substring(n + 1);
		try {
			// "eventsproc.nio" routes to events processing; every other name is looked up as a
			// service or workflow.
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
	 * A web service is looked up first and a workflow only when the service is missing and a
	 * workflow table exists. A workflow yields a composite XML body; a service is parsed by its
	 * first engine's cloned parser.
	 */
	private final BeanTransformDSPtoDSPC getTransactionProcessingMessage(String uri, ArrayList<String> hdspk, byte[] bdata_, String wsname) throws Exception {
		BeanTransformDSPtoDSPC obean = null;
		HashMap<String, String> hmap = null;
		ArrayList<String> aengines;
		if (wsname.endsWith("/")) {
			// Strips the trailing slash kept by getDSPRequestWithBody.
			wsname = wsname.substring(0, wsname.length() - 1);
		}
		WebServiceObject wso = wi.
			getWebService(null, wsname);
		WebWorkflowObject cso = null;
		if (wso == null) {
			cso = wc == null ? null : wc.getWorkflows(null, wsname);
		}
		if (wso == null && cso == null) {
			throw new Exception("Web Service object " + uri + " not defined.");
		}
		aengines = null;
		if (cso != null) {
			aengines = cso.getEngines();
		} else {
			aengines = wso.getEngines();
		}
		if (aengines == null ||
				(aengines != null && aengines.size() == 0)
				) {
			throw new Exception("Web Service engine " + uri + " not defined.");
		}
		if (cso != null) {
			hmap = makeComposite(cso.getInputMessageDefinitions(), bdata_);
			obean = buildCompositeRequest(cso.getInputMessageDefinitions(), hmap);
		} else {
			// Only the first listed engine decides which parser is used.
			ProprietaryInterface pi = parser.get(aengines.get(0)); 
			if (pi == null) {
				throw new Exception("Web Service format " + uri + " not defined.");
			}
			// Only two parser types are supported; the SLMBASEParser call also takes the service
			// name.
			if (pi instanceof SLMBASEParser) {
				SLMBASEParser pse = (SLMBASEParser) pi;
				hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), wso.getName(), true);
			} else if (pi instanceof SLABCSParser) {
				SLABCSParser pse = (SLABCSParser) pi;
				hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), true);
			} else {
				throw new Exception("Unsupported data transformation.");
			}
			obean = buildNonCompositeRequest(hmap);
		}
		return obean;
	}
	
	/**
	 * Reads X-DSP-MsgType and X-DSP-TC from the "key: value" DSP lines. "mbase" maps the
	 * transaction code to a service, "abcs" and "rmabcs" use fixed services, and any other type
	 * returns null. Every exception thrown here starts with "Events:", so run() only warns.
	 */
	private final BeanTransformDSPtoDSPC getEventsProcessingMessage(String uri, ArrayList<String> hdspk, byte[] bdata_) throws Exception {
		BeanTransformDSPtoDSPC obean = null;
		HashMap<String, String> hmap = null;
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
		
		//	Get event service.
		String wsname_ = null;
		if (msgtype.equalsIgnoreCase("mbase")) {
			wsname_ = wi.getTransactionCodes().get(tc);
		} else if (msgtype.equalsIgnoreCase("abcs")) {
			wsname_ = "HT_GenericService";
		} else if (msgtype.equalsIgnoreCase("rmabcs")) {
			wsname_ = "RM_GenericService";
		} else {
			return null;
		}
		if (wsname_ == null) {
			throw new Exception("Events: Transaction code to service mapping + " + tc + " not found.");
		}
		WebServiceObject wso = wi.
				getWebService(null, wsname_);
		if (wso == null) {
			throw new Exception("Events: Web Service object " + uri + " :: " + wsname_ + " not defined.");
		}
		ArrayList<String> aengines = null;
		aengines = wso.getEngines();
		if (aengines == null ||
				(aengines != null && aengines.size() == 0)
				) {
			throw new Exception("Events: Web Service engine " + uri + " not defined.");
		}
		ProprietaryInterface pi = parser.get(aengines.get(0)); 
		if (pi == null) {
			throw new Exception("Events: Web Service format " + uri + " not defined.");
		}
		if (pi instanceof SLMBASEParser) {
			SLMBASEParser pse = (SLMBASEParser) pi;
			hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), wso.getName(), true);
		} else if (pi instanceof SLABCSParser) {
			SLABCSParser pse = (SLABCSParser) pi;
			hmap = pse.getRequestHashMap(bdata_, wso.getMessageMapName(), true);
		} else {
			throw new Exception("Events: Unsupported data transformation.");
		}
		if (hmap != null) {
			// Records the chosen service and message map in the XML header section.
			hmap.put("message/header/X-DSP-ServiceName", wsname_);
			hmap.put("message/header/X-DSP-MessageMap", wso.getMessageMapName());
		}
		obean = buildNonCompositeRequest(hmap);
		return obean;
	}
	
	/**
	 * Runs only when the type is MBASE or ABCS and the data has at least 303 bytes; otherwise the
	 * data passes unchanged and isDSPMessage is false. It normalizes the entry so that a 303-byte
	 * header comes first, then reads the reference and return queue from that header.
	 */
	private final DTAQCheckMessageObject checkMessage(String channelMessageType, String channelCcsid, byte[] data) {
    	String rrno = null;
    	String rtnque = null;
        byte[] bdata = null;
        int idxadj = 0;
        boolean isDSPMessage = false;
        if (data.length >= 303 &&
        		(
        		channelMessageType.equalsIgnoreCase("MBASE") ||
        		channelMessageType.equalsIgnoreCase("ABCS"))) {
        	
        	isDSPMessage = true;
			idxadj = 303;
			byte[] btest0 = new byte[4];
    		System.arraycopy(data,  58, btest0, 0, btest0.length);
            String stest0 = StringTools.fromCp037ByteArray(btest0);
            byte[] btest1 = new byte[4];
    		System.arraycopy(data,  49, btest1, 0, btest1.length);
            String stest1 = StringTools.fromCp037ByteArray(btest1);
            // Both tests decode with Cp037 whatever channelCcsid is. A match at offset 58 means
            // the 9-byte prefix is still present and is dropped; a match at 49 keeps the data as
            // is.
            if (stest0.equalsIgnoreCase("*DSP")) {
            	//	Contains CLP prefix.
                bdata = new byte[data.length - 9];
        		System.arraycopy(data,  9, bdata, 0, bdata.length);
        	} else if (stest1.equalsIgnoreCase("*DSP")) {
        		//	No CLP.
        		bdata = data;
        	} else {
        		//	Header unknown, prepend a blank header.
            	bdata = new byte[data.length + 303];
            	// With an unknown header, 303 pad bytes are prepended, filled with 0x40 under
            	// Cp037 and 0x20 otherwise, so the body starts at offset 303.
            	if (channelCcsid.equalsIgnoreCase("Cp037")) {
            		Arrays.fill(bdata, 0, 303, (byte) 0x40);
            	} else {
            		Arrays.fill(bdata, 0, 303, (byte) 0x20);
            	}
         		System.arraycopy(data,  0, bdata, 303, data.length);
        	}
            
            String queue_name = null;
            String queue_library = null;
            
            try {
                // The sender reference is 22 bytes at offset 150 of the normalized data; a failure
                // only leaves it null.
                byte[] rn = new byte[22];
        		System.arraycopy(bdata, 150, rn, 0, rn.length);
                rrno = StringTools.fromCp037ByteArray(rn).trim();
            } catch (Exception ex) {
            	ErrorLogger.log(ex.getMessage(), ex, null);
            }
            
            //	DSP Sender Queue and library.
            try {
            	// The sender queue name is 10 bytes at offset 110, and its library is 10 bytes at
            	// offset 120.
            	byte[] qn = new byte[10];
        		System.arraycopy(bdata, 110, qn, 0, qn.length);
                queue_name = StringTools.fromCp037ByteArray(qn).trim();
            	byte[] ql = new byte[10];
        		System.arraycopy(bdata, 120, ql, 0, ql.length);
                queue_library = StringTools.fromCp037ByteArray(ql).trim();
                // *LIBL is resolved once per queue name and cached. If resolution fails it is
                // logged and *LIBL is kept.
                if (queue_library.equals("*LIBL")) {
                	try {
                    	String queue_library_ = this.hqueues.get(queue_name);
                    	if (queue_library_ != null) {
                    		queue_library = queue_library_;
                    	} else {
                    		queue_library = resolveLibrary(queue_name);
                    		this.hqueues.put(queue_name, queue_library);
                    		EventLogger.info("Resolved *LIBL to " + queue_library + " for " + queue_name + ".");
                    	}
                	} catch (Exception ex) {
                		ErrorLogger.log(ex.getMessage(), ex, null);
                	}
                }
            } catch (Exception ex) {
            	ErrorLogger.log(ex.getMessage(), ex, null);
            }
            
            if (queue_name != null && queue_name.length() > 0 
            		&& queue_library != null && queue_library.length() > 0) {
            	// For example, queue "RTNQ" in library "APPLIB" gives
            	// "/QSYS.LIB/APPLIB.LIB/RTNQ.DTAQ".
            	rtnque = "/QSYS.LIB/" + queue_library.trim() + ".LIB/" + queue_name.trim() + ".DTAQ";
            } else {
            	//	Return queue to which response must be sent.
                if (channelMessageType.equalsIgnoreCase("MBASE")) {
                	byte[] brtnq = new byte[10];
            		System.arraycopy(bdata, idxadj + 31, brtnq, 0, brtnq.length);
                    if (channelCcsid.equalsIgnoreCase("Cp037")) {
                    	rtnque = StringTools.fromCp037ByteArray(brtnq).trim();
                    } else {
                    	rtnque = StringTools.toString(brtnq).trim();
                    }
                } else if (channelMessageType.equalsIgnoreCase("ABCS")) {
                	byte[] brtnq = new byte[10];
            		System.arraycopy(bdata, idxadj + 38, brtnq, 0, brtnq.length);
                    if (channelCcsid.equalsIgnoreCase("Cp037")) {
                    	rtnque = StringTools.fromCp037ByteArray(brtnq).trim();
                    } else {
                    	rtnque = StringTools.toString(brtnq).trim();
                    }
                }
            }
        } else {
        	bdata = data;
        }
        
        return new DTAQCheckMessageObject(rrno, rtnque, bdata, isDSPMessage);
	}
	
	/**
	 * Looks up the queue's object description using the %LIBL% library segment and returns the
	 * library it reports. The default "%25LIBL%25" stays when the reported library is *LIBL or the
	 * lookup fails with a message starting "CPF9801"; any other AS400Exception propagates.
	 */
	private final String resolveLibrary(String queue_name) throws Exception {
		String queue_library = "%25LIBL%25";
		if (this.as400 == null || this.dataqueue == null) {
			connect();
		}
		String qpath = "/QSYS.LIB/%LIBL%.LIB/" + queue_name + ".DTAQ";
		ObjectDescription obj = new ObjectDescription(this.as400, qpath);
		try {
			obj.refresh();
			String lib = obj.getLibrary();
			if (!lib.trim().equalsIgnoreCase("*LIBL")) {
				queue_library = lib;
			}
		} catch (AS400Exception ex) {
			if (ex.getMessage().startsWith("CPF9801")) {
				// Will allow reference of *LIBL
				EventLogger.warn(ex.getMessage());
			} else {
				throw ex;
			}
		}
		return queue_library;		
	}
	
	/**
	 * Connects first if either connection field is null, then waits up to waittime seconds for one
	 * entry.
	 */
	private final DataQueueEntry dequeue(int waittime) throws Exception {
		if (this.as400 == null || this.dataqueue == null) {
			connect();
		}
        return dataqueue.read(waittime);		
	}
	
    /**
     * Drops the queue reference and resets all AS400 services, ignoring reset errors.
     */
    private final void disconnect() {
    	if (this.dataqueue != null) {
    		this.dataqueue = null;
    	}
    	if (this.as400 != null) {
    		try { this.as400.resetAllServices(); } catch (Exception ex) {;}
    		this.as400 = null;
    	}
    }
	
	/**
	 * Always clears the old connection before building a new one. If connectService fails, as400
	 * stays set but dataqueue stays null, so the next dequeue() or resolveLibrary() connects
	 * again.
	 */
	private final void connect() throws Exception {
    	if (this.dataqueue != null) {
    		this.dataqueue = null;
    	}
    	if (this.as400 != null) {
    		try { this.as400.resetAllServices(); } catch (Exception ex) {;}
    		this.as400 = null;
    	}
		if (this.dtaqhost != null &&
				this.dtaqhost.length() != 0) {
			this.as400 = new AS400();
			this.as400.setSystemName(this.dtaqhost);
			this.as400.setUserId(this.dtaquser);
			this.as400.setPassword(this.dtaqpassword);
		} else {
			this.as400 = new AS400();
			this.as400.setMustUseSockets(false);
			this.as400.setMustUseNetSockets(false);
		}
        this.as400.connectService(AS400.DATAQUEUE);		
        this.dataqueue = new DataQueue(this.as400, this.dtaqqueue);
	}
	
	/**
	 * Cuts bdata into consecutive chunks by each definition's declared length and parses each
	 * chunk as fixed-length Cp037. The last chunk is cut short to the remaining bytes. For
	 * example, lengths 100 and 200 over 250 bytes give 0–99 and 100–249. Keys are
	 * "definitionId/fieldId", in definition and field order.
	 */
	private final HashMap<String, String> makeComposite(ArrayList<MessageDefinition> amds, byte[] bdata) throws Exception {
		
		HashMap<String, String> hmap_output = new LinkedHashMap<String, String>();
		int efflen;
		int maxlen;
		int npos = 0;
		byte[] bchunk;
		String key;
		String val;
		for (MessageDefinition md : amds) {
			FormatDefinition fmt_def = new FormatDefinition(md.getId(), "Fixed", md, null, null, null, "Cp037");
			efflen = fmt_def.getDeclaredLength();
			maxlen = npos + efflen;
			if (maxlen > bdata.length) {
				efflen = bdata.length - npos;
			}
			bchunk = new byte[efflen];
			System.arraycopy(bdata, npos, bchunk, 0, bchunk.length);
			npos += bchunk.length;
			FixedLengthParser flp = new FixedLengthParser(bchunk, fmt_def);
			HashMap<String, String> hmap_work = flp.getValues();
			ArrayList<FieldDefinition> afds = md.getFields();
			for (FieldDefinition fd : afds) {
				key = md.getId() + "/" + fd.getId();
				val = hmap_work.get(key);
				hmap_output.put(key, val);
			}
			if (npos > bdata.length) {
				break;
			}
		}
		return hmap_output;
	}
	
	/**
	 * Groups non-blank values into header, body and nested subBody by key prefix, using the text
	 * after the last slash as the element name. Empty sections are omitted, and keys with any
	 * other prefix are dropped. Element order follows the map's iteration order.
	 */
	private final BeanTransformDSPtoDSPC buildNonCompositeRequest(HashMap<String, String> hmap) throws Exception {
		byte[] bdata_ = null;
		String prefer = null;
		StringBuilder sbhead = new StringBuilder();
		sbhead.append("\t<header>\r\n");
		boolean hasHeader = false;
		StringBuilder sbbody = new StringBuilder();
		sbbody.append("\t<body>\r\n");
		boolean hasBody = false;
		StringBuilder sbbods = new StringBuilder();
		sbbods.append("\t\t<subBody>\r\n");
		boolean hasSubBody = false;
		
		Iterator<String> ikeys = hmap.keySet().iterator();
		String k;
		String v;
		String k_;
		int testValue;
		while (ikeys.hasNext()) {
			k = ikeys.next();
			v = hmap.get(k);
			if (v != null && v.trim().length() > 0) {
				// Ignore zero values.
				testValue = -1;
				// Values that parse as integer zero, such as " 00 ", are skipped; non-numeric
				// values are kept.
				try {testValue = Integer.parseInt(v.trim());if (testValue == 0) {continue;}} catch (NumberFormatException ex) {;}
				k_ = k.substring(k.lastIndexOf("/") + 1);
				if (k.startsWith("message/header/")) {
					// Ignore the I13 field.
					if (k_.startsWith("I13")) {continue;}
					sbhead.append("\t\t<" + k_ + ">" + Sanitizer.sanitizeXMLValue(v.trim()) + "</" + k_ + ">\r\n");
					
					hasHeader = true;
				} else if (k.startsWith("message/body/subBody")) {
					sbbods.append("\t\t\t<" + k_ + ">" + Sanitizer.sanitizeXMLValue(v.trim()) + "</" + k_ + ">\r\n");
					hasSubBody = true;
				} else if (k.startsWith("message/body")) {
					sbbody.append("\t\t<" + k_ + ">" + Sanitizer.sanitizeXMLValue(v.trim()) + "</" + k_ + ">\r\n");	
					hasBody = true;
				}
			}
		}
		sbbods.append("\t\t</subBody>\r\n");
		if (hasSubBody) {
			sbbody.append(sbbods);
			hasBody = true;
		}
		sbbody.append("\t</body>\r\n");
		sbhead.append("\t</header>\r\n");
		StringBuilder sbmsg = new StringBuilder();
		sbmsg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sbmsg.append("<message>\r\n");
		if (hasHeader) {
			sbmsg.append(sbhead);
		}
		if (hasBody) {
			sbmsg.append(sbbody);
		}
		sbmsg.append("</message>\r\n");
		bdata_ = StringTools.toByteArray(sbmsg.toString());
		prefer = "xml";
		sbhead = null;
		sbbody = null;
		sbbods = null;
		sbmsg = null;
		return new BeanTransformDSPtoDSPC(bdata_, prefer);
	}
	
	/**
	 * Wraps every non-null value as a mapped definition keyed by its "definitionId/fieldId" path.
	 * XMLBuilder then lays them out under a "message" root according to the workflow's input
	 * definitions.
	 */
	private final BeanTransformDSPtoDSPC buildCompositeRequest(ArrayList<MessageDefinition> amds, HashMap<String, String> hmap) throws Exception {
		HashMap<String, MappedDefinition> hm_mapp = new HashMap<String, MappedDefinition>(); 
		byte[] bdata_ = null;
		String prefer = null;
		FormatDefinition fmtdef = new FormatDefinition("message", "XML", amds, null, null, null, "UTF-8");
		String key;
		String val;
		Iterator<String> ikeys = hmap.keySet().iterator();
		while (ikeys.hasNext()) {
			key = ikeys.next();
			val = hmap.get(key);
			if (val != null) {
				TargetDefinition td = new TargetDefinition(key, null, 0, null, null, null, false, false);
				MappedDefinition mp = new MappedDefinition(key, td, Sanitizer.sanitizeXMLValue(val), null);
				hm_mapp.put(key, mp);
			}
		}
		XMLBuilder xmlb = new XMLBuilder(fmtdef, hm_mapp, false, false);
		
		bdata_ = xmlb.getBytes();
		prefer = "xml";
		return new BeanTransformDSPtoDSPC(bdata_, prefer);		
	}
	
	/**
	 * Synchronized so the flag can be set from another thread; run() reads it at the end of each
	 * pass.
	 */
	protected final synchronized void setFreeze(boolean isFrozen) {
		this.isFrozen = isFrozen;
	}
	
	/**
	 * Clears the connection and interrupts the thread. An InterruptedException that reaches the
	 * loop only restarts the pass, and the next dequeue() reconnects.
	 */
	protected final synchronized void severeConnection() {
		disconnect();
		this.interrupt();
	}
}
