/*
 * Turns REST-style HTTP requests into AAMS host request bytes through an SLAAMSParser and turns
 * the host's reply bytes back into a transformation result; it also serves a form page and a WADL
 * description for a service. The first processRESTAAMS gathers query parameters, body fields and
 * configured additional data into a map keyed by element path. It has the parser build the request
 * body, puts a rebuilt POST header in front of it, optionally queues a transform log entry, and
 * returns a RequestWrapper. The second overload reuses an earlier map to ask the host for further
 * records. All methods are static and share no state.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.RESTDefinition;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ResponseWrapper;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.WebCommonObjectImpl;
import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLAAMSParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RESTAAMSHelper extends AbstractRESTHelper {
	/**
	 * Builds the first host request for a service. hmap ends up as the parser's input, hsys
	 * carries system parameters back to the caller in the RequestWrapper, and bout is the full
	 * HTTP message that the RequestWrapper holds.
	 */
	public final static RequestWrapper processRESTAAMS
	(
		String enginename,
		String wstype,
		SLAAMSParser parser,
		ParseableObject po,
		WebCommonObjectImpl wo,
		ArrayList<AdditionalDataObject> aadds,
		TransformLogQueueImpl li,
		String ip,
		String port,
		String forwarded,
		String uri,
		String reference,
		String count,
		String node,
		String requestedWith,
		String maxAllowedPerRequest,
		String correlationId,
		String messageId,
		String messageSequence
	) throws Exception {
		long start = System.currentTimeMillis();
		HTTPMessage ohttp = po.getHttpMessage();
		// hmap maps element paths to values, hsys keeps keys starting with "__" unchanged, and
		// hkey counts how often each dot-prefixed key has been seen so that repeats get increasing
		// indexes.
		HashMap<String, String> hmap = new HashMap<String, String>();
		HashMap<String, String> hsys = new HashMap<String, String>();
		HashMap<String, Integer> hkey = new HashMap<String, Integer>();
		int n = 0;
		String stemp = null;
		// Starts at -1 so that a request with no dot-prefixed keys never writes the occurs node
		// below.
		int highoccurs = -1;
		//
		// Get the query parameters
		//
		String uri_ = ohttp.getParameters();
		// The query string is split on "&" and then each pair on "="; fields and values come back
		// as parallel lists indexed by n.
		if (uri_ != null && uri_.length() > 0) {
			ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
			PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
			ArrayList<String> afields_ = paired.getFields();
			ArrayList<String> avalues_ = paired.getValues();
			for (n = 0; n < afields_.size(); n++) {
				String key = afields_.get(n);
				String val = avalues_.get(n);
				try {
					// If sanitizing throws, the raw value is kept.
					val = Sanitizer.sanitizeHTTPValue(val, "UTF-8");
				} catch (Exception e) {}
				if (key != null) {
					// The "__" test must come before the "_" test, because "__alias" also starts
					// with "_" and would otherwise be filed as a header field.
					if (key.startsWith("__")) {
						hsys.put(key, val);
					} else {
						if (key.startsWith("_")) {
							// A single underscore addresses the header root, for example "_user"
							// becomes the header root node path followed by "/user".
							hmap.put(parser.getRootHeaderNode() + "/" + key.substring(1).trim(), val);
						} else if (key.startsWith(".")) {
							// A dot marks a repeating body field. For ".acct=1&.acct=2" the first
							// pass finds no count, so nn stays 0 and the key is "acct_@0". The
							// second finds 0, so nn becomes 1, the key is "acct_@1" and highoccurs
							// becomes 1.
							String keyx = key.substring(1);
							int nn = 0;
							Integer ii = hkey.remove(keyx);
							if (ii != null) { nn = ii.intValue(); nn++; }
							hkey.put(keyx, Integer.valueOf(nn));
							hmap.put(parser.getRootBodySubNode() + "/" + keyx.trim() + "_@" + Integer.toString(nn), val);
							if (nn > highoccurs) highoccurs = nn;
						} else {
							hmap.put(parser.getRootBodyNode() + "/" + key.trim(), val);
						}
					}
				}
			}
		}
		//
		// POST or PUT body
		String method = ohttp.getMethod();
		// Only POST and PUT bodies are read; for other methods the query string is the only
		// request input.
		if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
			String typ = ohttp.getContentType();
			// The branch is picked by the suffix of the content type, so both text/xml and
			// application/xml take the XML route. The flattened element maps overwrite query
			// values that have the same path.
			if (typ.endsWith("xml")) {
				XMLParser xmlp = new XMLParser(po.getHttpMessage().getData());
				XMLElement eRoot = xmlp.getRootElement();
				hmap.putAll(AbstractRESTHelper.getAllElementsXML(eRoot));
			} else if (typ.endsWith("json")) {
				JSONParser jsonp = new JSONParser(po.getHttpMessage().getData());
				JSONElement eRoot = jsonp.getRootElement();
				hmap.putAll(AbstractRESTHelper.getAllElementsJSON(eRoot));
			} else  if (typ.equalsIgnoreCase("application/x-www-form-urlencoded")) {
				// For form bodies, only tokens that split into exactly two parts on "=" are kept,
				// under the body root path, and each value is sanitized.
				String data_ = StringTools.toString(po.getHttpMessage().getData());
				String[] tokens = StringTools.tokenize(data_, "&");
				for (String token : tokens) {
					String[] tokenized = StringTools.tokenize(token, "=");
					if (tokenized.length == 2) {
						String val = Sanitizer.sanitizeHTTPValue(tokenized[1], "UTF-8");
						hmap.put(parser.getRootBodyNode() + "/" + tokenized[0], val);
					}
				}
			}
		}
		// Caller-supplied additional data fills only names the request did not already set. A
		// literal value wins over a source. The sources X-Reference and X-Count read the message's
		// reference and counter, and any other source names a request header.
		for (AdditionalDataObject add : aadds) {
			if (hmap.containsKey(add.getName())) continue;
			if (add.getValue() != null) {
				hmap.put(add.getName(), add.getValue());
			} else if (add.getSource() != null) {
				if (add.getSource().equalsIgnoreCase("X-Reference")) {
					hmap.put(add.getName(), ohttp.getReference());
				} else if (add.getSource().equalsIgnoreCase("X-Count")) {
					hmap.put(add.getName(), ohttp.getCounter());
				} else {
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}
		// This loop runs after the caller's list, so the caller's entries take precedence over the
		// service's entries with the same name.
		String X_CI_Module = "";
		ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
		for (AdditionalDataObject add : woaadds) {
			if (hmap.containsKey(add.getName())) continue;
			if (add.getValue() != null) {
				// X-CI-Module is kept out of the map and sent later as an outgoing header instead.
				if (add.getName().equalsIgnoreCase("X-CI-Module")) {
					X_CI_Module = add.getValue();
				} else {
					hmap.put(add.getName(), add.getValue());
				}
			} else if (add.getSource() != null) {
				if (add.getSource().equalsIgnoreCase("X-Reference")) {
					hmap.put(add.getName(), ohttp.getReference());
				} else if (add.getSource().equalsIgnoreCase("X-Count")) {
					hmap.put(add.getName(), ohttp.getCounter());
				} else {
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}
		int recordCount = 0;
		// The occurs node holds the number of repeats. With highoccurs 1 it gets "2". A single dot
		// key leaves highoccurs at 0, so nothing is written and any value that came from the
		// request stays.
		if (highoccurs > 0) {
			hmap.put(parser.getOccursNode(), Integer.toString(highoccurs + 1));
		}
		// The parser turns the path map into the host request body, using the service's message
		// map and name.
		byte[] btransformed = parser.getRequest(hmap, wo.getMessageMapName(), wo.getName(), true);
		StringBuilder sb = new StringBuilder(64 * 1024);
		stemp = null;
		// The outgoing request is always a POST to the original URI and HTTP version, whatever
		// method the client used.
		sb.append("POST " + po.getHttpMessage().getURI() + " " + po.getHttpMessage().getVersion() + "\r\n");
		if (po.getHttpMessage().getHost() != null) {
			sb.append("Host: " + po.getHttpMessage().getHost() + "\r\n");
		}
		stemp = po.getHttpMessage().getHeader("Connection");
		if (stemp != null) sb.append("Connection: " + stemp + "\r\n");
		stemp = po.getHttpMessage().getHeader("X-Forwarded-For");
		if (stemp != null) sb.append("X-Forwarded-For: " + stemp + "\r\n");
		// Content-Length is the length of the transformed body, not of the client's body.
		sb.append("Content-Length: " + btransformed.length + "\r\n");
		stemp = po.getHttpMessage().getHeader("Cache-Control");
		if (stemp != null) sb.append("Cache-Control: " + stemp + "\r\n");
		stemp = po.getHttpMessage().getHeader("Accept");
		if (stemp != null) sb.append("Accept: " + stemp + "\r\n");
		stemp = po.getHttpMessage().getHeader("Accept-Encoding");
		if (stemp != null) sb.append("Accept-Encoding: " + stemp + "\r\n");
		stemp = po.getHttpMessage().getHeader("Accept-Language");
		if (stemp != null) sb.append("Accept-Language: " + stemp + "\r\n");
		stemp = po.getHttpMessage().getHeader("User-Agent");
		if (stemp != null) sb.append("User-Agent: " + stemp + "\r\n");
		// The message map name goes out as X-Transaction-Id, which is why the client's own
		// X-Transaction-Id is excluded in the loop below.
		sb.append("X-Transaction-Id: " + wo.getMessageMapName() + "\r\n");
		if (X_CI_Module.length() > 0) {
			sb.append("X-CI-Module: " + X_CI_Module + "\r\n");
		}
		// Other client headers starting with "X-" are passed through. The prefix test is
		// case-sensitive, while the X-Forwarded-For and X-Transaction-Id exclusions ignore case,
		// because both were already written above.
		Iterator<String> ikeysx = po.getHttpMessage().getHeaders().keySet().iterator();
		while (ikeysx.hasNext()) {
			String k = ikeysx.next();
			if (k != null && k.trim().length() != 0 && k.startsWith("X-") && !k.startsWith("X-Local") && !k.startsWith("X-Parameters")
					&& !k.equalsIgnoreCase("X-Forwarded-For") && !k.equalsIgnoreCase("X-Transaction-Id")) {
				sb.append(k + ": " + po.getHttpMessage().getHeader(k) + "\r\n");
			}
		}
		// The empty line ends the header block, so the body follows directly.
		sb.append("\r\n");
		byte[] bheader = StringTools.toByteArray(sb.toString());
		//
		// Now concatenate header and body
		//
		byte[] bout = new byte[bheader.length + (btransformed == null ? 0 : btransformed.length)];
		System.arraycopy(bheader, 0, bout, 0, bheader.length);
		if (btransformed != null) {
			System.arraycopy(btransformed, 0, bout, bheader.length, btransformed.length);
		}
		sb = null;
		bheader = null;
		btransformed = null;
		//
		// Need to know record count
		//
		String recordCount_ = hmap.get(parser.getOccursNode());
		if (recordCount_ != null) {
			try { recordCount = Integer.parseInt(recordCount_); } catch (Exception e) { }
		}
		//
		// Log it
		//
		if (li != null) {
			// The log records the client body when there is one and otherwise the query string
			// bytes, together with the final map and the outgoing message.
			byte[] binp = null;
			if (po.getHttpMessage().getData() != null) {
				binp = po.getHttpMessage().getData();
			} else if (ohttp.getParameters() != null) {
				binp = StringTools.toByteArray(ohttp.getParameters());
			}
			TransformLogObject to = new TransformLogObject(enginename, wstype, "AAMS", wo.getName(), wo.getMessageMapName(), 
   					null, false, false, null, null,
					binp, hmap, null, bout, null, ip, port, forwarded, uri, reference, count, node, requestedWith, -1, -1, null, null, null, null);
			li.enqueue(to);
		}
		long end = System.currentTimeMillis();
		// The search key is empty on a first request, and the service's request ID tree is passed
		// as both the request and the response tree.
		return new RequestWrapper(hsys, hmap, wo.getMessageMapName(), wo.getName(), "", requestedWith, maxAllowedPerRequest, correlationId, messageId, messageSequence, bout, null, recordCount, start, end, wo.getRequestIDTree(), wo.getRequestIDTree());
	}

	/**
	 * Builds a follow-up request for more records. It copies the earlier map so the caller's map
	 * is not changed, then sets the more-record flag to "Y", the search key, and the remaining
	 * count. For example, 50 requested and 20 received asks for 30, and 30 becomes the
	 * RequestWrapper's record count.
	 */
	public final static RequestWrapper processRESTAAMS(
		String enginename,
		String wstype,
		SLAAMSParser parser,
		HashMap<String, String> hsys,
		HashMap<String, String> hmap,
		String messageMapName,
		String serviceName,
		String searchKey,
		int requestedCount,
		int receivedCount, 
		TransformLogQueueImpl li, 
		String ip, 
		String port,
		String forwarded,
		String uri, 
		String reference,
		String count,
		String node,
		String requestedWith, 
		String maxAllowedPerRequest, 
		String correlationId, 
		String messageId, 
		String messageSequence, 
		String reqsIdTree, 
		String respIdTree
	) throws Exception {
		long start = System.currentTimeMillis();
		//
		// Supply all elements
		//
		HashMap<String, String> hmap_ = new HashMap<String, String>();
		hmap_.putAll(hmap); // do another request
		int nrec = requestedCount - receivedCount;
		hmap_.put(parser.getMoreRecordNode(), "Y");
		hmap_.put(parser.getSearchKey(), searchKey);
		hmap_.put(parser.getOccursNode(), Integer.toString(nrec));
		// Unlike the first request, the result is the parser's output alone, with no HTTP header
		// added in front.
		byte[] bout = parser.getRequest(hmap_, messageMapName, serviceName, true);
		if (li != null) {
			TransformLogObject to = new TransformLogObject(enginename, wstype, "AAMS",
					serviceName, messageMapName, null, false, false, null, null,
					null, hmap_, null, bout, null, ip, port, forwarded, uri, 
					reference, count, node, requestedWith, -1, -1, null, null, null, null);
			li.enqueue(to);
		}
		long end = System.currentTimeMillis();
		return new RequestWrapper(hsys, hmap_, messageMapName, serviceName, searchKey, requestedWith, maxAllowedPerRequest, correlationId, messageId, messageSequence, bout, null, nrec, start, end, reqsIdTree, respIdTree);
	}

	/**
	 * Converts host reply bytes into a TransformationResponseWrapper using the message map and
	 * service name stored on the EPObject. The system values "__alias" and "__etp" come from the
	 * hsys map built by processRESTAAMS.
	 */
	public final static ResponseWrapper processRESTAAMSResponse (
		String enginename,
		String wstype,
		EPObject otcp,
		SLAAMSParser parser,
		byte[] binput,
		String type,
		TransformLogQueueImpl li,
		String ip,
		String port,
		String forwarded,
		String uri,
		String reference,
		String count,
		String node,
		String requestedWith, 
		long xtcpwrite,
		long xtcpread
	) throws Exception {
		long start = System.currentTimeMillis();
		TransformationResponseWrapper tw = null;
		String messageMapName = otcp.getMessageMap();
		String serviceMapName = otcp.getServiceName();
		HashMap<String, String> hsys = otcp.getSystemValues();
		String alias_ = hsys.get("__alias");
		// A missing alias setting counts as "Y"; any value other than "N", in any case, turns
		// aliasing on.
		if (alias_ == null) alias_ = "Y";
		String etp_ = hsys.get("__etp");
		tw = parser.getResponseWrapper(binput, true, messageMapName, serviceMapName, type, etp_, !alias_.equalsIgnoreCase("N"));
		// On timeout the completion status is left as it was. Otherwise a host response starting
		// with "/" marks completion "C" and anything else marks "R".
		if (!otcp.isTimeout()) {
			if (tw.getHostResponse().startsWith("/")) {
				otcp.setCompletionStatus("C");
			} else {
				otcp.setCompletionStatus("R");
			}
		}
		TransformLogObject to = null;
		// The log entry records the raw input, the converted data, the input and output
		// definitions, and the TCP write and read times passed in by the caller.
		if (li != null) {
			to = new TransformLogObject(enginename, wstype,
					"AAMS", otcp.getServiceName(), otcp.getMessageMap(), otcp.getOverrideServiceObjectName(), true, otcp.isTimeout(), otcp.getCompletionStatus(), null,
					binput, null, null, tw.getData(), null, 
					ip, port, forwarded, uri, reference, count, node, requestedWith, xtcpwrite, xtcpread, null, tw != null ? tw.getInputDefinition() : null, tw != null ? tw.getOutputDefinition() : null, null);
			li.enqueue(to);
		}
		long end = System.currentTimeMillis();
		return new ResponseWrapper(to, tw, start, end);
	}

	/**
	 * Serves a form for trying the service. It loads four front message definitions named by the
	 * service name plus the suffixes "I", "M", "O" and "R", which feed the RESTDefinition as the
	 * two request bodies and the two response bodies. Only the first definition of each array is
	 * used. The form always uses GET.
	 */
	public final static ResponseObject getAAMSForm(SLAAMSParser parser, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception {
		//
		// Do a special GET
		//
		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
		// The "O" definition is read as rsp0[0] without a length check, so a service used here
		// needs at least one "O" definition.
		DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(wo.getName() + "I", wo.getMessageMapName() + "I", null, null, 0, 0, true);
		MessageDefinition[] req0 = dw_req0.getMessageDefinitions();
		DefinitionWrapper dw_req1 = parser.loadFrontMessageDefinition(wo.getName() + "M", wo.getMessageMapName() + "M", null, null, 0, 0, true);
		MessageDefinition[] req1 = dw_req1.getMessageDefinitions();
		DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(wo.getName() + "O", wo.getMessageMapName() + "O", null, null, 0, 0, true);
		MessageDefinition[] rsp0 = dw_rsp0.getMessageDefinitions();
		DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(wo.getName() + "R", wo.getMessageMapName() + "R", null, null, 0, 0, true);
		MessageDefinition[] rsp1 = dw_rsp1.getMessageDefinitions();
		MessageDefinition apperr = parser.getFrontErrorFormat();
		String uri = ohttp.getURI();
		String res_base = ohttp.getHost();
		if (!res_base.endsWith("/")) res_base = res_base + "/";
		String res_path = uri;
		//
		// Now the form
		//
		return makeHTTPFormSubmit(ohttp, new RESTDefinition("GET", wo.getName(), prefer, hdrin != null ? hdrin.getFields() : null, hdrout != null ? hdrout.getFields() : null,
				req0 != null && req0.length > 0 ? req0[0].getFields() : null,
				req1 != null && req1.length > 0 ? req1[0].getFields() : null,
				rsp0[0].getFields(),
				rsp1 != null && rsp1.length > 0? rsp1[0].getFields() : null,
				apperr != null ? apperr.getFields() : null), res_path, "GET", gzip, gzipsize); 
	}

	/**
	 * Serves a WADL for the service and loads the same four definitions as getAAMSForm. A non-null
	 * exthost replaces the request's Host as the resource base, and a trailing "/" is added if
	 * missing.
	 */
	public final static ResponseObject getAAMSWADL(String exthost, SLAAMSParser parser, RoutingObject route, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception {
		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
		DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(wo.getName() + "I", wo.getMessageMapName() + "I", null, null, 0, 0, true);
		MessageDefinition[] req0 = dw_req0.getMessageDefinitions();
		DefinitionWrapper dw_req1 = parser.loadFrontMessageDefinition(wo.getName() + "M", wo.getMessageMapName() + "M", null, null, 0, 0, true);
		MessageDefinition[] req1 = dw_req1.getMessageDefinitions();
		DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(wo.getName() + "O", wo.getMessageMapName() + "O", null, null, 0, 0, true);
		MessageDefinition[] rsp0 = dw_rsp0.getMessageDefinitions();
		DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(wo.getName() + "R", wo.getMessageMapName() + "R", null, null, 0, 0, true);
		MessageDefinition[] rsp1 = dw_rsp1.getMessageDefinitions();
		MessageDefinition apperr = parser.getFrontErrorFormat();
		String uri = ohttp.getURI();
		String res_base = exthost == null ? ohttp.getHost() : exthost;
		if (!res_base.endsWith("/")) res_base = res_base + "/";
		String res_path = uri;
		//
		// Now the wadl
		//
		String wadl = null;
		// Without an "M" definition the service is described as GET; with one, as POST. Otherwise
		// the two RESTDefinitions are built the same way.
		if (req1 == null || req1.length == 0) {
			wadl = getWADL("aams.services.rest.example/", res_base, res_path, new RESTDefinition("GET", wo.getName(), prefer, hdrin != null ? hdrin.getFields() : null, hdrout != null ? hdrout.getFields() : null,
					req0 != null && req0.length > 0 ? req0[0].getFields() : null,
					req1 != null && req1.length > 0 ? req1[0].getFields() : null,
					rsp0[0].getFields(),
					rsp1 != null && rsp1.length > 0? rsp1[0].getFields() : null,
					apperr != null ? apperr.getFields() : null)); 
		} else {
			wadl = getWADL("aams.services.rest.example/", res_base, res_path, new RESTDefinition("POST", wo.getName(), prefer, hdrin != null ? hdrin.getFields() : null, hdrout != null ? hdrout.getFields() : null,
					req0 != null && req0.length > 0 ? req0[0].getFields() : null,
					req1 != null && req1.length > 0 ? req1[0].getFields() : null,
					rsp0[0].getFields(),
					rsp1 != null && rsp1.length > 0? rsp1[0].getFields() : null,
					apperr != null ? apperr.getFields() : null)); 
		}
		// The headers are built by hand: Content-Length is the byte length of the WADL, and
		// Connection follows the client's keep-alive state.
		byte[] bdata = StringTools.toByteArray(wadl);
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/xml\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}
		String method = ohttp.getMethod();
		boolean head = false;
		// A HEAD request is flagged so that the response helper gets it along with the headers and
		// the body bytes.
		if (method != null && method.equalsIgnoreCase("HEAD")) head = true;
		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
	}
}
