/*
 * Runs a worker thread that takes workflow reversal items off a queue and handles each one by its
 * kind. For a request item, it looks up the web service named by the last path segment of the
 * original URI and that service's first engine. It then rebuilds an XML message from the original
 * input (and, for non-SLABCSParser engines, output) fields and queues a POST request for the
 * parser. If no enabled reversal service is defined, nothing is sent. For a response item, it only
 * logs the response and queues a comms-log entry.
 */
package com.braledex.crossroads.iris.servers.core.webservices.workflow;

import com.braledex.crossroads.iris.foundation.ClientReference;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.WorkflowReversalObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.RequestLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceReversalObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLABCSParser;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerWSWorkflowReversal extends ThreadChild {

	/**
	 * Passed unchanged to ClientReference.getReversalReference with the time and refRun to build
	 * each request reference.
	 */
	private int refCount;
	private WebServiceTableImpl wt;
	private HashMap<String, ServerWSImpl> wsrequest;
	private WorkflowReversalQueueImpl q_reversal;
	private HTTPQueueImpl q_parser_request;
	private CommsLogQueueImpl q_comms_log;
	/**
	 * refRun advances each time refCnt wraps, and itself wraps back to 0 at 99999, so it stays
	 * within 0..99998.
	 */
	private int refRun;
	/**
	 * Per-request counter, kept in 1..9999 by makeHTTPRequest; these counters are only touched
	 * from this thread's own run loop.
	 */
	private int refCnt;

	public ServerWSWorkflowReversal(ThreadParentImpl ti, String name, String pi, int refCount, WebServiceTableImpl wt, HashMap<String, ServerWSImpl> wsrequest, WorkflowReversalQueueImpl q_reversal, HTTPQueueImpl q_parser_request, CommsLogQueueImpl q_comms_log) throws Exception {
		super(ti, name, pi);
		this.refCount = refCount;
		this.wt = wt;
		this.wsrequest = wsrequest;
		this.q_reversal = q_reversal;
		this.q_parser_request = q_parser_request;
		this.q_comms_log = q_comms_log;
	}
	public void run() {
		try {
			setPriority(Thread.MAX_PRIORITY - 2);
		} catch (Exception _oex) {
			ErrorLogger.log(_oex.getMessage(), _oex, null);
		}
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
		while (!isEnd) {
			WorkflowReversalObject oreverse = null;
			try {
				// The two-minute (120000 ms) timeout lets the loop wake up and recheck isEnd even
				// when no reversal arrives.
				oreverse = q_reversal.dequeue(2 * 60 * 1000);
				if (oreverse != null) {
					long now = System.currentTimeMillis();
					if (oreverse.isRequest()) {
						processRequest(now, oreverse);
					} else {
						processResponse(now, oreverse);
					}
				}
			} catch (Exception _oex) {
				String ref = null;
				if (oreverse != null) {
					ref = "";
				}
				ErrorLogger.log(_oex.getMessage(), _oex, ref);
			}
		}
		// Reached only after isEnd is set.
		shutdownParent();
	}
	private final void processRequest(long now, WorkflowReversalObject oreverse) throws Exception {
		boolean isAbortReversal = false;
		String reversal_uri = null;
		String name = oreverse.getURI();
		// Takes the service name from the last path segment without the query, e.g. "/ws/Pay?x=1"
		// gives x=7, then "/ws/Pay", then y=3 and name "Pay".
		int x = name.indexOf("?");
		if (x > 0)
			name = name.substring(0, x);
		int y = name.lastIndexOf("/");
		name = name.substring(y + 1);
		WebServiceObject wso = wt.getWebService(null, name);
		// Only the first engine listed for the service is used to pick the parser and message
		// definitions.
		String wsenginename = wso.getEngines().get(0);
		ServerWSImpl wsengine = wsrequest.get(wsenginename);
		ProprietaryInterface phintf = wsengine.getParser();
		HashMap<String,String> hm_inp = oreverse.getInput();
		HashMap<String,String> hm_out = oreverse.getOutput();
		StringBuilder sbbody = new StringBuilder(12 * 1024);
		sbbody.append("<message>");
		MessageDefinition mdhdr = phintf.getHeaderDefinitions();
		if (mdhdr != null && mdhdr.getFields().size() > 0) {
			sbbody.append("<header>");
			for (FieldDefinition fd : mdhdr.getFields()) {
				String key_alias = null;
				String key_base = null;
				String val = null;
				// When a field has aliases, its first alias is tried before its id; the element is
				// then named after the alias key even if the value was found under the id key.
				if (fd.getAlias() != null && fd.getAlias().size() > 0) {
					key_alias = "message/header/" + fd.getAlias().get(0);
					key_base = "message/header/" + fd.getId();
				} else {
					key_base = "message/header/" + fd.getId();
				}
				if (key_alias != null) {
					val = hm_inp.get(key_alias);
					if (val == null)
						val = hm_inp.get(key_base);
				} else {
					val = hm_inp.get(key_base);
				}
				// Fields with no input value are left out of the header.
				if (val != null) {
					String key = (key_alias != null) ? key_alias : key_base;
					String node = Sanitizer.sanitizeCompositeNode(key);
					sbbody.append("<").append(node).append(">").
							append(Sanitizer.sanitizeXMLValue(val)).
							append("</").append(node).append(">");
				}
			}
			sbbody.append("</header>");
		}
		// SLABCSParser engines rebuild the body from the original service's own map and keep the
		// original URI; other engines need an enabled reversal service.
		if (phintf instanceof SLABCSParser) {
			loadABCSContext(wso, wsenginename, phintf, hm_inp, sbbody);
		} else {
			WebServiceObject wso_reversal = null;
			WebServiceReversalObject oreversal_object = wso.getReversal();
			if (oreversal_object != null && oreversal_object.isEnabled()) {
				wso_reversal = wt.getWebService(null, oreversal_object.getServiceName());
			}
			if (wso_reversal != null) {
				loadMBASEContext(wso_reversal, wsenginename, phintf, hm_inp, hm_out, sbbody);
				reversal_uri = oreverse.getURI();
				// Swaps the last path segment for the reversal service name and keeps the query,
				// e.g. "/ws/Pay?x=1" with reversal "PayRev" becomes "/ws/PayRev?x=1".
				int n = reversal_uri.lastIndexOf("/");
				if (n == reversal_uri.length() - 1)
					n = reversal_uri.lastIndexOf("/", reversal_uri.length() - 1);
				reversal_uri = reversal_uri.substring(0, n + 1) + wso_reversal.getName();
				int m = oreverse.getURI().indexOf("?");
				if (m > 0)
					reversal_uri += oreverse.getURI().substring(m);
			} else {
				isAbortReversal = true;
				EventLogger.debug("Reversal not defined for " + wso.getName());
			}
		}
		sbbody.append("</message>");
		// When aborted, nothing is sent or logged beyond the debug line, and the built body is
		// discarded.
		if (!isAbortReversal) {
			byte[] bbody = StringTools.toByteArray(sbbody.toString());
			reversal_uri = (reversal_uri == null) ? oreverse.getURI() : reversal_uri;
			HTTPMessage reqs = makeHTTPRequest(now, oreverse.getHTTPMessage(), reversal_uri, sbbody, bbody);
			RequestLogger.log(reqs);
			// The request is also written to the comms log, tagged "S", when a log queue is set
			// and the request has data.
			if (q_comms_log != null && reqs.getData() != null) {
				q_comms_log.enqueue(new CommsLogObject(now, reqs.getReference(), reqs.getCounter(), reqs.getNode(), "S", reqs.getData().length, "UTF-8", "RVSLEP", getFullName(), null, reqs.getData()));
			}
			EventLogger.info("Reversal requested for " + reversal_uri + " on " + oreverse.getHTTPMessage().getReferenceAndCount());
			// The rebuilt request goes to the same parser queue that incoming HTTP requests use.
			q_parser_request.enqueue(reqs);
		}
	}
	private final void loadABCSContext(WebServiceObject wso, String name, ProprietaryInterface phintf, HashMap<String,String> hm_inp, StringBuilder sbbody) throws Exception {
		String original_sequence = null;
		String mmap_name_I = wso.getMessageMapName();
		// Uses the original service's message map, unlike loadMBASEContext, which uses the
		// reversal service.
		ArrayList<FieldDefinition> afdsbody = phintf.getApplicationMessageMap(mmap_name_I);
		if (afdsbody != null && afdsbody.size() > 0) {
			sbbody.append("<body>");
			for (FieldDefinition fd : afdsbody) {
				String key_alias = null;
				String key_base = null;
				String val = null;
				if (fd.getAlias() != null && fd.getAlias().size() > 0) {
					key_alias = "message/body/" + fd.getAlias().get(0);
					key_base = "message/body/" + fd.getId();
				} else {
					key_base = "message/body/" + fd.getId();
				}
				// The TLBSEQ field must come before TLBOSQ in the map, or original_sequence is
				// still null and TLBOSQ is left out. A missing or non-numeric sequence makes
				// parseLong throw, which abandons this reversal in run's catch.
				if (fd.getId().startsWith("TLBSEQ")) {
					if (key_alias != null) {
						original_sequence = hm_inp.get(key_alias);
						if (original_sequence == null)
							original_sequence = hm_inp.get(key_base);
					} else {
						original_sequence = hm_inp.get(key_base);
					}
					long next_sequence = 0L;
					next_sequence = Long.parseLong(original_sequence);
					// Reversal sequence is the original sequence offset by a fixed amount
					next_sequence += 15 * 60 * 1000;
					val = Long.toString(next_sequence);
				} else if (fd.getId().startsWith("TLBCOR")) {
					val = "Y";
				} else if (fd.getId().startsWith("TLBOSQ")) {
					// Carries the unmodified original sequence into the reversal.
					val = original_sequence;
				} else if (key_alias != null) {
					val = hm_inp.get(key_alias);
					if (val == null)
						val = hm_inp.get(key_base);
				} else {
					val = hm_inp.get(key_base);
				}
				if (val != null) {
					String key = (key_alias != null) ? key_alias : key_base;
					String node = Sanitizer.sanitizeCompositeNode(key);
					sbbody.append("<").append(node).append(">").
							append(Sanitizer.sanitizeXMLValue(val)).
							append("</").append(node).append(">");
				}
			}
			sbbody.append("</body>");
		} else {
			// An empty or missing map still yields an empty body element, so the message keeps its
			// structure.
			sbbody.append("<body />");
		}
	}
	private final void loadMBASEContext(WebServiceObject wso, String name, ProprietaryInterface phintf, HashMap<String,String> hm_inp, HashMap<String,String> hm_out, StringBuilder sbbody) throws Exception {
		// Prefers a map named after the engine plus "I" (body) or "M" (sub-body), and falls back
		// to the reversal service's map name with the same suffix.
		String mmap_name_I = name.concat("I");
		if (phintf.getApplicationMessageMap(mmap_name_I) == null)
			mmap_name_I = wso.getMessageMapName().concat("I");
		String mmap_name_M = name.concat("M");
		if (phintf.getApplicationMessageMap(mmap_name_M) == null)
			mmap_name_M = wso.getMessageMapName().concat("M");
		ArrayList<FieldDefinition> afdsbody = phintf.getApplicationMessageMap(mmap_name_I);
		if (afdsbody != null && afdsbody.size() > 0) {
			sbbody.append("<body>");
			for (FieldDefinition fd : afdsbody) {
				String key_alias = null;
				String key_base = null;
				String val_inp = null;
				String val_out = null;
				// Values are looked up in both the original input and output maps, alias key first
				// and then id key, so the reversal can carry values produced by the original call.
				if (fd.getAlias() != null && fd.getAlias().size() > 0) {
					key_alias = "message/body/" + fd.getAlias().get(0);
					key_base = "message/body/" + fd.getId();
				} else {
					key_base = "message/body/" + fd.getId();
				}
				if (key_alias != null) {
					val_inp = hm_inp.get(key_alias);
					if (val_inp == null)
						val_inp = hm_inp.get(key_base);
					val_out = hm_out.get(key_alias);
					if (val_out == null)
						val_out = hm_out.get(key_base);
				} else {
					val_inp = hm_inp.get(key_base);
					val_out = hm_out.get(key_base);
				}
				// Input wins by default; output is used when there is no input, when the input is
				// blank, or when the input is not a positive integer.
				String val = null;
				if (val_inp != null) {
					val = val_inp;
					if (val_out != null) {
						if (val_out.trim().length() > 0 && val_inp.trim().length() == 0) {
							val = val_out;
						} else if (val_out.trim().length() > 0) {
							// For example, input "0" with output "12345" gives 0 and uses "12345".
							// Input "ABC" with output "X" fails to parse, stays -1 and uses "X".
							// Input "7" with output "9" keeps "7". A blank output never replaces a
							// non-null input.
							int testInt = -1;
							try {
								testInt = Integer.parseInt(val_inp);
							} catch (NumberFormatException oex) { }
							if (testInt <= 0)		// use output value when input is not a positive number
								val = val_out;
						}
					}
				} else {
					val = val_out;
				}
				if (val != null) {
					String key = (key_alias != null) ? key_alias : key_base;
					String node = Sanitizer.sanitizeCompositeNode(key);
					sbbody.append("<").append(node).append(">").
							append(Sanitizer.sanitizeXMLValue(val)).
							append("</").append(node).append(">");
				}
			}
			// The sub-body is filled from input values only and is nested inside the body, so it
			// is built only when the body map has fields.
			ArrayList<FieldDefinition> afdssubbody = phintf.getApplicationMessageMap(mmap_name_M);
			if (afdssubbody != null && afdssubbody.size() > 0) {
				sbbody.append("<subBody>");
				for (FieldDefinition fd : afdssubbody) {
					String key_alias = null;
					String key_base = null;
					String val = null;
					if (fd.getAlias() != null && fd.getAlias().size() > 0) {
						key_alias = "message/body/subBody/" + fd.getAlias().get(0);
						key_base = "message/body/subBody/" + fd.getId();
					} else {
						key_base = "message/body/subBody/" + fd.getId();
					}
					if (key_alias != null) {
						val = hm_inp.get(key_alias);
						if (val == null)
							val = hm_inp.get(key_base);
					} else {
						val = hm_inp.get(key_base);
					}
					if (val != null) {
						String key = (key_alias != null) ? key_alias : key_base;
						String node = Sanitizer.sanitizeCompositeNode(key);
						sbbody.append("<").append(node).append(">").
								append(Sanitizer.sanitizeXMLValue(val)).
								append("</").append(node).append(">");
					}
				}
				sbbody.append("</subBody>");
			}
			sbbody.append("</body>");
		} else {
			sbbody.append("<body />");
		}
	}
	private final HTTPMessage makeHTTPRequest(long now, HTTPMessage original_http, String reversal_uri, StringBuilder sbbody, byte[] bbody) throws Exception {
		// The request expires 20 minutes (1200000 ms) after the reversal was taken off the queue.
		long timeout = now + (20 * 60 * 1000);
		String uri_ = reversal_uri;
		// Adds the __prefer=xml parameter, using "&" when the URI already has a query and "?"
		// otherwise.
		if (uri_.indexOf("?") > 0)
			uri_ += "&__prefer=xml";
		else
			uri_ += "?__prefer=xml";
		StringBuilder sbhead = new StringBuilder(12 * 1024);
		sbhead.append("POST ").append(uri_).append(" HTTP/1.1").append("\r\n");
		// The request is built locally and never sent over a socket. The host and client headers
		// are fixed, and the X- headers carry the original request's method, remote address and
		// reference, counter and node.
		sbhead.append("Host: 127.0.0.1").append("\r\n");
		sbhead.append("User-Agent: ").append("SCC/5.24").append("\r\n");
		sbhead.append("Content-Type: ").append("text/xml").append("\r\n");
		sbhead.append("Content-Length: ").append(Integer.toString(bbody.length)).append("\r\n");
		sbhead.append("Connection: keep-alive").append("\r\n");
		sbhead.append("X-Requested-With: Reversal-").append(getName()).append(" [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").append("\r\n");
		sbhead.append("X-Original-Method: ").append(original_http.getHeader("Method")).append("\r\n");
		sbhead.append("X-Timestamp: ").append(Long.toString(now)).append("\r\n");
		sbhead.append("X-Timeout: ").append(Long.toString(timeout)).append("\r\n");
		sbhead.append("X-Remote-Ip: ").append(original_http.getRemoteIP()).append("\r\n");
		sbhead.append("X-Remote-Port: ").append(original_http.getRemotePort()).append("\r\n");
		sbhead.append("X-Original-Reference: ").append(original_http.getReference()).append("\r\n");
		sbhead.append("X-Original-Count: ").append(original_http.getCounter()).append("\r\n");
		sbhead.append("X-Original-Node: ").append(original_http.getNode()).append("\r\n");
		sbhead.append("\r\n");
		// bhead is taken before the body is appended below, so it holds only the header bytes,
		// while the parser sees header and body together.
		byte[] bhead = StringTools.toByteArray(sbhead.toString());
		HashMap<String,String> hcookie = new HashMap<String, String>();
		// Cookies are copied into a new map, so the new message does not share the original's
		// cookie map object.
		if (original_http.getCookies() != null)
			hcookie.putAll(original_http.getCookies());
		sbhead.append(sbbody);
		// Parsing the assembled text fills the new HTTPMessage's fields in the same way as for a
		// received request. The remote address and forwarded-for values come from the original
		// message instead.
		HTTPParser parser = new HTTPParser(StringTools.toByteArray(sbhead.toString()));
		HTTPMessage oreqs = new HTTPMessage(parser.getHost(), parser.isKeepAlive(), parser.getUserAgent(),
											parser.getURI(), parser.getVersion(), parser.getMethod(),
											parser.getAcceptEncoding(), parser.getContentType(),
											parser.getContentTypeAdditional(), parser.getContentEncoding(),
											parser.getRange(), parser.getParameters(), now, timeout,
											original_http.getRemoteIP(), original_http.getRemotePort(),
											original_http.getForwardedFor(), null, parser.getRequestedWith(),
											parser.getMaxAllowedPerRequest(), parser.getSenderInfo(), 
											parser.getCorrelationID(), parser.getMessageId(), parser.getMessageSequence(),
											parser.getReturnQueue(), parser.getDSPParameters(), parser.getHeaders(), hcookie, 
											bhead, bbody);
		// Wraps before incrementing, so counters run 1..9999. For example, at refCnt 9999 it
		// resets to 0, refRun goes up by one, and this request gets counter 1.
		if (refCnt < 0 || refCnt >= 9999) {
			refCnt = 0;
			refRun++;
			if (refRun < 0 || refRun >= 99999) {
				refRun = 0;
			}
		}
		refCnt++;
		oreqs.setReference(ClientReference.getReversalReference(now, refCount, refRun));
		oreqs.setCounter(Integer.toString(refCnt));
		// Reversal requests always use node "0".
		oreqs.setNode("0");
		return oreqs;
	}
	private final void processResponse(long now, WorkflowReversalObject oreverse) throws Exception {
		ResponseObject oresp = oreverse.getResponseObject();
		// Responses are logged and comms-logged (tagged "R") only; no further action is taken on
		// them.
		if (oresp != null) {
			ResponseLogger.log(oresp);
			if (q_comms_log != null && oresp.getData() != null) {
				q_comms_log.enqueue(new CommsLogObject(now, oresp.getReference() , oresp.getCounter(), oresp.getNode(), "R", oresp.getData().length, "UTF-8", "RVSLEP", getFullName(), null, oresp.getData()));
			}
		}
	}

}
