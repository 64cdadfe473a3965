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
import com.braledex.fenghuang.proprietary.SLGEParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * REST helper functions specific to GE types
 */
public class RESTGEHelper extends AbstractRESTHelper {

	/**
	 * Main process method for REST GE processing
	 *
	 *
	 * @param enginename  	Transform engine name
	 * @param wstype		Webservice type
	 * @param parser        SLGEParser to be used for this transaction
	 * @param po            ParseableObject containing raw GE request
	 * @param wo            Configuration for this GE instance
	 * @param aadds         Additional data object attached to this GE instance
	 * @param li			TransformLogQueue to be used for this service
	 * @param ip			Source ip address 
	 * @param port			Source port
	 * @param forwarded		X-Forwrded coming froom Apache
	 * @param uri			Apache uri
	 * @param reference		Request correlation id
	 * @param count			Request Sequence number
	 * @param node			Apache Node ID
	 * @param requestedWith	X-Requested-With header
	 * @param maxAllowedPerRequest X-MaxRequest header
	 * @return request wrapper for this request
	 *
	 * @throws Exception
	 */
	public static final RequestWrapper processRESTGE(String enginename, String wstype, SLGEParser parser,
			ParseableObject po, WebCommonObjectImpl wo,
			ArrayList<AdditionalDataObject> aadds, TransformLogQueueImpl li,
			String ip, String port, String forwarded, String uri,
			String reference, String count, String node,
			String requestedWith, String maxAllowedPerRequest, 
			String correlationId, String messageId, String messageSequence) throws Exception {

		// The start and end times span parsing, request building and audit enqueueing, and both go
		// into the wrapper.
		long start = System.currentTimeMillis();

		HTTPMessage ohttp = po.getHttpMessage();

		// Get query parameters into hashmap
		HashMap<String,String> hmap = new HashMap<String,String>();
		HashMap<String,String> hsys = new HashMap<String,String>();

		// Array subscript indicator
		HashMap<String,Integer> hkey = new HashMap<String,Integer>();
		// -1 means no dotted key has been seen.
		int highoccurs = -1;

		// Add in query parameter values
		String uri_ = ohttp.getParameters();
		if (uri_ != null && uri_.length() > 0) {
			ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
			PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
			ArrayList<String> afields_ = paired.getFields();
			ArrayList<String> avalues_ = paired.getValues();
			for (int n = 0; n < afields_.size(); n++) {
				String key = afields_.get(n);
				String val = avalues_.get(n);
				try {
					// If sanitizing throws, the value is kept as received.
					val = Sanitizer.sanitizeHTTPValue(val, "UTF-8");
				} catch (Exception e) {
				}
				if (key != null) {
					// The "__" test must come before the "_" test, since "__x" also starts with
					// "_". System keys go only to hsys and never into the value map.
					if (key.startsWith("__")) {
						hsys.put(key, val);						
					}
					else if (key.startsWith("_")) {
						// A single leading underscore routes the rest of the key, trimmed, under
						// the header node.
						hmap.put(parser.getRootHeaderNode() + "/" + key.substring(1).trim(), val);	
					}
					else
						if (key.startsWith(".")) {
							// Sub-dimension index
							String key_ = key.substring(1);

							// Each dotted key keeps its own zero-based counter. The first
							// occurrence gets index 0 and each repeat adds one, so ".amt=5&.amt=7"
							// stores amt_@0=5 and amt_@1=7 and leaves highoccurs at 1.
							int nn = 0;
							Integer ii = hkey.remove(key_);
							if (ii != null) {
								nn = ii.intValue();
								nn++;
							}
							hkey.put(key_, nn);

							// Value is at the body subnode
							hmap.put(parser.getRootBodySubNode() + "/" + key_.trim() + "_@" + Integer.toString(nn) , val);	
							// Maximum number of sub-dimensions in the incoming message
							if (nn > highoccurs) {
								highoccurs = nn;
							}
						}
						else {
							// Add the body subnode
							hmap.put(parser.getRootBodyNode() + "/" + key.trim(), val);	
						}
				}
			}
		}

		// Add in body contents
		String method = ohttp.getMethod();
		if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
			String typ = ohttp.getContentType();
			// It is an XML body ...
			if (typ.endsWith("xml")) {
				// Go parse XML into name-value pairs
				XMLParser xmlp = new XMLParser(po.getHttpMessage().getData());
				XMLElement eRoot = xmlp.getRootElement();
				// Body values are added after query values, so a body field with the same path
				// replaces the query value.
				hmap.putAll(getAllElementsXML(eRoot));
			} 
			// It is a JSON body ...
			else if (typ.endsWith("json")) {
				// Go parse JSON into name-value pairs
				JSONParser jsonp = new JSONParser(po.getHttpMessage().getData());
				JSONElement eRoot = jsonp.getRootElement();
				hmap.putAll(getAllElementsJSON(eRoot));
			}
			// It is an URL-encoded body ...
			else if (typ.equalsIgnoreCase("application/x-www-form-urlencoded")) {
				// Go parse token=value pairs
				String data_ = StringTools.toString(po.getHttpMessage().getData());
				// Body keys here are placed under the body node as they stand. Unlike query keys
				// they get no prefix handling and no trimming.
				String[] tokens = StringTools.tokenize(data_, "&");
				// Handle each token; skip any that don't parse to two elements
				for (String token : tokens) {
					String[] tokenized = StringTools.tokenize(token, "="); 
					if (tokenized.length == 2) {
						String val = Sanitizer.sanitizeHTTPValue(tokenized[1], "UTF-8");
						// Add the body subnode
						hmap.put(parser.getRootBodyNode() + "/" + tokenized[0], val);		
					}
				}
			}
		}

		// Add in values for definition lookup
		for (AdditionalDataObject add : aadds) {
			// Additional data fills only names not already set, so request values always win. This
			// list runs before the configuration list, so on a shared name its entry takes
			// precedence. A fixed value is used before any source. X-Reference and X-Count come
			// from the message's reference and counter; any other source names a request header.
			if (!hmap.containsKey(add.getName())) {
				if (add.getValue() != null) {
					hmap.put(add.getName(), add.getValue());
				}
				else {
					if (add.getSource() != null) {
						if (add.getSource().equalsIgnoreCase("X-Reference")) {
							hmap.put(add.getName(), ohttp.getReference());
						}
						else
							if (add.getSource().equalsIgnoreCase("X-Count")) {
								hmap.put(add.getName(), ohttp.getCounter());
							} 
						else
							hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
					}
				}
			}
		}
		// Add in values for definition lookup
		ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
		// Same rules as the loop above. It can only fill names that both the request and the
		// earlier list left unset.
		for (AdditionalDataObject add : woaadds) {
			if (!hmap.containsKey(add.getName())) {
				if (add.getValue() != null) {
					hmap.put(add.getName(), add.getValue());
				}
				else {
					if (add.getSource() != null) {
						if (add.getSource().equalsIgnoreCase("X-Reference")) {
							hmap.put(add.getName(), ohttp.getReference());
						}
						else
							if (add.getSource().equalsIgnoreCase("X-Count")) {
								hmap.put(add.getName(), ohttp.getCounter());
							}
						else						
							hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
					}
				}
			}
		}

		// Number of expected records
		int recordCount = 0;

		// Add the highest array occurrence to the outgoing message if sub-arrays are in the incoming message
		if (highoccurs > 0) {
			// The indexes are zero-based, so the count is highest index plus one: the example
			// above sends "2". This is set only when some dotted key repeats. A single occurrence
			// leaves highoccurs at 0, and no count is added here.
			hmap.put(parser.getOccursNode(), Integer.toString(highoccurs + 1));			
		}

		byte[] bout = null;

		// Build Fenghuang message request
		bout = parser.getRequest(hmap, wo.getMessageMapName(), wo.getName(), true);	
		// The count is read back from the map rather than taken from highoccurs, so a value
		// supplied by the body or by additional data also counts. If the entry is absent or not an
		// integer, recordCount stays 0.
		String recordCount_ = hmap.get(parser.getOccursNode());
		if (recordCount_ != null) {
			try {
				recordCount = Integer.parseInt(recordCount_);
			} catch (Exception e) {}
		}

		TransformLogObject to = null; 
		if (li != null) {
			// Create audit log record
			byte[] binp = null;
			// The audit input is the request body when present, else the query string; if neither
			// exists it is null.
			if (po.getHttpMessage().getData() != null) {
				binp = po.getHttpMessage().getData();
			}
			else {
				if (ohttp.getParameters() != null) {
					binp = StringTools.toByteArray(ohttp.getParameters());
				}

			}
			to = new TransformLogObject(enginename, wstype, "GE", wo.getName(), wo.getMessageMapName(), null, false, false, null, null, binp, hmap, null, bout, 
					null, ip, port, forwarded, uri, reference, count, node, requestedWith, 
					-1, -1, null, null, null, null);
			// Add to message queue for database write
			li.enqueue(to);
		}

		// Create request wrapper
		long end = System.currentTimeMillis();
		// For Push case we don't have a search key
		return new RequestWrapper(hsys, hmap, wo.getMessageMapName(), wo.getName(), "", requestedWith, maxAllowedPerRequest, 
				correlationId, messageId, messageSequence, bout, null, recordCount, start, end, wo.getRequestIDTree(), wo.getResponseIDTree());
	}

	/**
	 * Main process method for REST GE more record processing
	 *
	 *
	 * @param enginename  	Transform engine name
	 * @param wstype		Webservice type
	 * @param parser        SLGEParser to be used for this transaction
	 * @param hsys          System values
	 * @param hmap			Value map
	 * @param messageMapName	Message
	 * @param serviceName	Service
	 * @param searchKey		Search key
	 * @param requestedCount	Requested record count
	 * @param receivedCount	Number of records stored
	 * @param li			TransformLogQueue to be used for this service
	 * @param ip			Source ip address 
	 * @param port			Source port
	 * @param forwarded		X-Forwrded coming froom Apache
	 * @param uri			Apache uri
	 * @param reference		Request correlation id
	 * @param count			Request Sequence number
	 * @param node			Apache Node ID
	 * @param requestedWith	X-Requested-With header
	 * @param maxAllowedPerRequest X-MaxRequest header
	 *
	 * @throws Exception
	 */
	public static final RequestWrapper processRESTGE(String enginename, String wstype, SLGEParser parser,
			HashMap<String,String> hsys, HashMap<String,String> hmap, String messageMapName, String serviceName, String searchKey, int requestedCount, int receivedCount, TransformLogQueueImpl li,
			String ip, String port, String forwarded, String uri,
			String reference, String count, String node,
			String requestedWith, String maxAllowedPerRequest, String correlationId, String messageId, String messageSequence,
			String reqsIdTree, String respIdTree) throws Exception {

		long start = System.currentTimeMillis();

		// The caller's map is copied so the more-record mode, search key and occurs values below
		// do not alter it. The copy's values override any same-named entries carried over.
		HashMap<String,String> hmap_ = new HashMap<String,String>();
		hmap_.putAll(hmap);
		// Recompute number of records left
		int nrec = requestedCount - receivedCount;

		// Add the mode, search key and occurs to the outgoing message
		hmap_.put(parser.getMoreRecordNode(), "Y");
		hmap_.put(parser.getSearchKey(), searchKey);
		hmap_.put(parser.getOccursNode(), Integer.toString(nrec));

		byte[] bout = null;

		// Build Fenghuang message request
		bout = parser.getRequest(hmap_, messageMapName, serviceName, true);	

		TransformLogObject to = null; 
		if (li != null) {
			// Create audit log record
			to = new TransformLogObject(enginename, wstype, "GE", serviceName, messageMapName, null, false, false, null, null, null, hmap_, null, bout, 
					null, ip, port, forwarded, uri, reference, count, node, requestedWith, 
					-1, -1, null, null, null, null);
			// Add to message queue for database write
			li.enqueue(to);
		}

		// Create request wrapper
		long end = System.currentTimeMillis();
		// The remaining count, not the original request count, becomes the wrapper's expected
		// record count.
		return new RequestWrapper(hsys, hmap_, messageMapName, serviceName, searchKey, requestedWith, maxAllowedPerRequest, 
				correlationId, messageId, messageSequence, bout, null, nrec, start, end, reqsIdTree, respIdTree);
	}

	/**
	 * Process the OTCPServer response
	 * 
	 * @param enginename 	Transact engine name
	 * @param wstype		Webservice type
	 * @param otcp 			Endpoint object for the OTCP Server service connection
	 * @param parser        SLGEParser to use to parse GE response
	 * @param binput		ResponsE data 
	 * @param type			Message type
	 * @param li			TransformLogQueue to be used for this service
	 * @param ip			Source ip address 
	 * @param port			Source port
	 * @param forwarded		X-Forwrded coming froom Apache
	 * @param uri			Apache uri
	 * @param reference		Request correlation id
	 * @param count			Request Sequence number
	 * @param node			Apache Node ID
	 * @param requestedWith X-Requested-With header
	 * @param xtcpwrite		TCP write time
	 * @param xtcpread      TCP read time
	 * @return response wrapper with transact log object and response data
	 * @throws Exception
	 */
	public static final ResponseWrapper processRESTGEResponse(String enginename, String wstype, EPObject otcp, SLGEParser parser, byte[] binput, String type,
			TransformLogQueueImpl li, String ip, String port, String forwarded, String uri,
			String reference, String count, String node, String requestedWith, long xtcpwrite, long xtcpread) throws Exception {

		long start = System.currentTimeMillis();
		TransformationResponseWrapper tw = null;
		// Get message map and service name for response parser
		String messageMapName = otcp.getMessageMap();
		String serviceMapName = otcp.getServiceName();
		HashMap<String, String> hsys = otcp.getSystemValues();
		String alias_ = hsys.get("__alias");
		// When no alias flag is given, aliasing is on. Only "N", in any case, turns it off; any
		// other value leaves it on.
		if (alias_ == null) {
			alias_ = "Y";
		}
		// __etp is passed through as found and may be null.
		String etp_ = hsys.get("__etp");
		// Parse OTCP response and get internal message representation
		tw = parser.getResponseWrapper(binput, true, messageMapName, serviceMapName, otcp.getOverrideServiceObjectName(), type, etp_, !alias_.equalsIgnoreCase("N"));

		TransformLogObject to = null; 
		if (li != null) {
			// Create audit log record
			to = new TransformLogObject(enginename, wstype, "GE", otcp.getServiceName(), otcp.getMessageMap(), otcp.getOverrideServiceObjectName(), true, otcp.isTimeout(), otcp.getCompletionStatus(), null, binput, null, 
					null, tw.getData(), null, ip, port, forwarded, uri, reference, count, node, requestedWith, 
					xtcpwrite, xtcpread, null, tw != null ? tw.getInputDefinition() : null, tw != null ? tw.getOutputDefinition() : null, null);

			// Add to message queue for database write
			li.enqueue(to);
		}

		// Create response wrapper
		long end = System.currentTimeMillis();
		return new ResponseWrapper(to, tw, start, end);
	}

	/**
	 * Generate response object to return form to user
	 * @param parser            Parser to be used for this transaction
	 * @param wo            	Configuration for this GE instance
	 * @param ohttp 			HTTPMessage object representing the incoming HTTP request headers
	 * @param prefer			Preferrred
	 * @param gzip				GZIP supported
	 * @param gzipsize			Minimum gzip size
	 * @return ResponseObject   Form to be returned
	 *
	 * @throws Exception
	 */
	public static final ResponseObject getGEForm(SLGEParser parser, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception {

		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
		// Request, response and second-response definitions are looked up by appending "I", "O"
		// and "R" to both the service name and the message map name. rsp0 must hold at least one
		// definition; every other list is null-guarded.
		DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(wo.getName() + "I", wo.getMessageMapName() + "I", null, null, 0, 0, true);
		MessageDefinition[] req0 = dw_req0.getMessageDefinitions(); 
		// Because this is always null, the second request field list given to the definition is
		// always null.
		MessageDefinition[] req1 = null;  // Not used
		DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(wo.getName() + "O", wo.getMessageMapName() + "O", null, null, 0, 0, true);
		MessageDefinition[] rsp0 = dw_rsp0.getMessageDefinitions();
		DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(wo.getName() + "R", wo.getMessageMapName() + "R", null, null, 0, 0, true);
		MessageDefinition[] rsp1 = dw_rsp1.getMessageDefinitions();
		MessageDefinition apperr = parser.getFrontErrorFormat();

		String method = "GET";

		// Get the resource base and path
		String uri = ohttp.getURI();
		String res_base = ohttp.getHost();
		if (!res_base.endsWith("/")) {
			res_base += "/";
		}
		String res_path = uri;

		// Generate RESTDefintion
		RESTDefinition rdef = new RESTDefinition(method, 
				wo.getName(), 
				prefer, 
				hdrin != null ? hdrin.getFields() : null,
						hdrout != null ? hdrout.getFields() : null,
								req0 != null && req0.length > 0 ? req0[0].getFields() : null,
										req1 != null && req1.length > 0 ? req1[0].getFields() : null,
												rsp0[0].getFields(),
												rsp1 != null && rsp1.length > 0 ? rsp1[0].getFields() : null,
														apperr != null ? apperr.getFields() : null);

		return makeHTTPFormSubmit(ohttp, rdef, res_path, "GET", gzip, gzipsize);
	}

	/**
	 * Generate response object consisting of the WADL for this transaction
	 * @param exthost			Use this host name as the external host name in the WADL instead of the incoming host
	 * @param parser            Parser to be used for this transaction
	 * @param route      		Live Route associated with this GE instance
	 * @param wo            	Configuration for this GE instance
	 * @param ohttp 			HTTPMessage object representing the incoming HTTP request headers
	 * @param prefer			Preferrred
	 * @param gzip				GZIP supported
	 * @param gzipsize			Minimum gzip size
	 * @return ResponseObject   WADL to be returned
	 *
	 * @throws Exception
	 */
	public static final ResponseObject getGEWADL(String exthost, SLGEParser parser, RoutingObject route, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception {

		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
		DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(wo.getName() + "I", wo.getMessageMapName() + "I", null, null, 0, 0, true);
		MessageDefinition[] req0 = dw_req0.getMessageDefinitions(); 
		MessageDefinition[] req1 = null;  // Not used
		DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(wo.getName() + "O", wo.getMessageMapName() + "O", null, null, 0, 0, true);
		MessageDefinition[] rsp0 = dw_rsp0.getMessageDefinitions();
		DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(wo.getName() + "R", wo.getMessageMapName() + "R", null, null, 0, 0, true);
		MessageDefinition[] rsp1 = dw_rsp1.getMessageDefinitions();
		MessageDefinition apperr = parser.getFrontErrorFormat();

		String method = "GET";

		// Get/create the WADL
		String uri = ohttp.getURI();
		// An external host, when given, replaces the incoming Host value in the WADL resource
		// base.
		String res_base = exthost == null ? ohttp.getHost() : exthost;
		// The base always ends in "/" before it is passed on with the path.
		if (!res_base.endsWith("/")) {
			res_base += "/";
		}
		String res_path = uri;

		// Generate RESTDefintion
		RESTDefinition rdef = new RESTDefinition(method, 
				wo.getName(), 
				prefer, 
				hdrin != null ? hdrin.getFields() : null,
						hdrout != null ? hdrout.getFields() : null,
								req0 != null && req0.length > 0 ? req0[0].getFields() : null,
										req1 != null && req1.length > 0 ? req1[0].getFields() : null,
												rsp0[0].getFields(),
												rsp1 != null && rsp1.length > 0 ? rsp1[0].getFields() : null,
														apperr != null ? apperr.getFields() : null);

		String wadl = getWADL("ge.services.rest.gateway.example/", 
				res_base, 
				res_path,
				rdef);

		// Convert to bytes
		byte[] bdata = StringTools.toByteArray(wadl);

		// Create an HTTP response header
		ArrayList<String> ahead = new ArrayList<String>(20);
		// Each header line carries its own CRLF terminator.
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/xml\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		// The length is taken from the uncompressed WADL bytes.
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
		// The Connection header mirrors the keep-alive state of the incoming request.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		}
		else 
		{
			ahead.add("Connection: keep-alive\r\n");
		}

		// The request method is looked at again here because the local was fixed to "GET" for the
		// definition. HEAD is flagged separately, as an HTTP HEAD response carries headers but no
		// body.
		method = ohttp.getMethod();
		boolean head = false;
		if (method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}

		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
	}

}
