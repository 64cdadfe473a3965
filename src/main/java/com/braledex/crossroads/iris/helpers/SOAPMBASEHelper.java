/*
 * Turns SOAP calls into MBASE host requests, turns host replies back into SOAP envelopes, and
 * serves a generated WSDL for each service. processSOAPMBASE flattens the SOAP header and body
 * values into a path-keyed map and adds configured extra fields. The parser then builds the
 * outbound request, as bytes or as a map, and the call is optionally queued for transform logging.
 * getMBASEWSDL loads the service's input, output and error definitions and returns the WSDL with
 * HTTP headers. processSOAPMBASEResponse decodes the host reply, records a completion status on
 * the passed EPObject, writes the SOAP response XML and wraps paging and key fields for the
 * caller. All three rely on the node names and definitions the shared SLMBASEParser supplies.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ResponseWrapper;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.tables.WebCommonObjectImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.SOAPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SOAPMBASEHelper extends AbstractSOAPHelper
{
	/**
	 * Records start and end times around the whole conversion. Exactly one of the two payloads in
	 * the returned wrapper is filled: bytes when isHashMap is false, a map when it is true; the
	 * other stays null.
	 */
	public static final RequestWrapper processSOAPMBASE(String enginename, String wstype, SLMBASEParser parser,	ParseableObject po, WebCommonObjectImpl wo, ArrayList<AdditionalDataObject> aadds, TransformLogQueueImpl li, boolean isHashMap, String ip, String port, String forwardedfor, String uri, String reference, String count, String node, String requestedWith, String maxAllowedPerRequest, String correlationId, String messageId, String messageSequence) throws Exception
	{
		long start = System.currentTimeMillis();

		HTTPMessage ohttp = po.getHttpMessage();

		HashMap<String, String> hmap = new HashMap<String, String>();
		SOAPParser soapparser = new SOAPParser(po.getHttpMessage().getData());

		HashMap<String, String> hsoap_head = soapparser.getHeaders();
		Iterator<String> ikeys_head = hsoap_head.keySet().iterator();
		while(ikeys_head.hasNext())
		{
			String key = ikeys_head.next();
			String val = hsoap_head.get(key);
			// Keys are trimmed and prefixed with the parser's header root and a slash, so " user "
			// under root "Hdr" becomes "Hdr/user". Values are stored untouched. Body keys get a
			// different root, so header and body entries only collide if both roots are equal, and
			// then the body value wins.
			hmap.put(parser.getRootHeaderNode() + "/" + key.trim(), val);
		}
		HashMap<String, String> hsoap = soapparser.getValues();
		Iterator<String> ikeys = hsoap.keySet().iterator();
		while(ikeys.hasNext())
		{
			String key = ikeys.next();
			String val = hsoap.get(key);
			hmap.put(parser.getRootBodyNode() + "/" + key.trim(), val);
		}

		// Request-level extra data is applied before the web object's own list, so a same-named
		// entry from the web object overwrites it. A literal value takes priority over a source.
		// The sources X-Reference, X-Count and X-Node are matched ignoring case, any other source
		// is read as an HTTP header, and an entry with neither value nor source is skipped.
		for(AdditionalDataObject add : aadds)
		{
			if(add.getValue() != null)
				hmap.put(add.getName(), add.getValue());
			else if(add.getSource() != null)
			{
				if(add.getSource().equalsIgnoreCase("X-Reference"))
					hmap.put(add.getName(), ohttp.getReference());
				else if(add.getSource().equalsIgnoreCase("X-Count"))
					hmap.put(add.getName(), ohttp.getCounter());
				else if(add.getSource().equalsIgnoreCase("X-Node"))
					hmap.put(add.getName(), ohttp.getNode());
				else
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
			}
		}
		ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
		// This loop maps only X-Reference and X-Count specially, so a source of X-Node here is
		// looked up as an ordinary HTTP header of that name.
		for(AdditionalDataObject add : woaadds)
		{
			if(add.getValue() != null)
				hmap.put(add.getName(), add.getValue());
			else if(add.getSource() != null)
			{
				if(add.getSource().equalsIgnoreCase("X-Reference"))
					hmap.put(add.getName(), ohttp.getReference());
				else if(add.getSource().equalsIgnoreCase("X-Count"))
					hmap.put(add.getName(), ohttp.getCounter());
				else
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
			}
		}

		byte[] bout = null;
		HashMap<String, String> hout = null;

		if(!isHashMap)
			bout = parser.getRequest(hmap, wo.getMessageMapName(), wo.getName(), true);
		else
			hout = parser.getRequestHashMap(hmap, wo.getMessageMapName(), wo.getName(), true);

		// A null queue turns logging off. The logged input is the raw body, or else the request
		// parameters as bytes, or null when neither exists.
		if(li != null)
		{
			byte[] binp = null;
			if(po.getHttpMessage().getData() != null)
				binp = po.getHttpMessage().getData();
			else if(ohttp.getParameters() != null)
				binp = StringTools.toByteArray(ohttp.getParameters());
			// Both TCP timings are -1 because no host exchange has happened yet at this point.
			TransformLogObject to = new TransformLogObject(enginename, wstype, "MBASE", wo.getName(), wo.getMessageMapName(), null, false, false, null, null, binp, hmap, null, bout, hout, ip, port, forwardedfor, uri, reference, count, node, requestedWith, -1L, -1L, soapparser.getControlObject(), null, null, null);
			li.enqueue(to);
		}

		long end = System.currentTimeMillis();

		return new RequestWrapper(null, hmap, wo.getMessageMapName(), wo.getName(), "", requestedWith, maxAllowedPerRequest, correlationId, messageId, messageSequence, bout, hout, -1, start, end, wo.getRequestIDTree(), wo.getResponseIDTree());
	}

    /**
     * Definitions are loaded by appending I (request), O (single response) and R (repeating
     * response) to both the service name and the message map name. req1 is never assigned, so the
     * WSDL's second request section is always passed as null.
     */
    public static final ResponseObject getMBASEWSDL(String exthost, SLMBASEParser parser, WebCommonObjectImpl wo, HTTPMessage ohttp, boolean gzip, int gzipsize) throws Exception
    {
		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
    	
    	DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(wo.getName() + "I", wo.getMessageMapName() + "I", null, null, 0, 0, true);
    	MessageDefinition[] req0 = dw_req0.getMessageDefinitions();
    	MessageDefinition[] req1 = null;

    	DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(wo.getName() + "O", wo.getMessageMapName() + "O", null, null, 0, 0, true);
    	MessageDefinition[] rsp0 = dw_rsp0.getMessageDefinitions();
    	DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(wo.getName() + "R", wo.getMessageMapName() + "R", null, null, 0, 0, true);
    	MessageDefinition[] rsp1 = dw_rsp1.getMessageDefinitions();
    	MessageDefinition apperr = parser.getFrontErrorFormat();
    	ArrayList<MessageDefinition> otherapperror = null;
    	HashMap<String, MessageDefinition> otherapperror_ = parser.getOtherFrontErrorFormat();
    	Iterator<String> ikeys;
    	// Alternative error formats are copied into a list in the map's iteration order, which
    	// HashMap leaves unspecified. An absent or empty map passes null instead.
    	if(otherapperror_ != null && otherapperror_.size() > 0)
    	{
    		otherapperror = new ArrayList<MessageDefinition>();
    		ikeys = otherapperror_.keySet().iterator();
    		while(ikeys.hasNext())
    			otherapperror.add(otherapperror_.get(ikeys.next()));
    		otherapperror_ = null;
    	}
    	
    	// When exthost is given it replaces only the host; the request URI is always appended, so
    	// the endpoint stays the one the client called.
    	String wsdl = getWSDL("mbase.services.soap.product.example/", wo.getName(), exthost == null ? ohttp.getHost() + ohttp.getURI() : exthost + ohttp.getURI(), hdrin != null ? hdrin.getFields() : null, hdrout != null ? hdrout.getFields() : null, req0 != null && req0.length > 0 ? req0[0].getFields() : null, req1 != null && req1.length > 0 ? req1[0].getFields() : null, rsp0 != null && rsp0.length > 0 ? rsp0[0].getFields() : null, rsp1 != null && (rsp1 != null && rsp1.length > 0) ? rsp1[0].getFields() : null, apperr != null ? apperr.getFields() : null, otherapperror != null && otherapperror.size() > 0 ? otherapperror : null);
    	byte[] bdata = StringTools.toByteArray(wsdl);
    	
    	// Each header line carries its own CRLF. Content-Length is the byte length of the
    	// uncompressed WSDL text, and the connection header mirrors the request's keep-alive
    	// state.
    	ArrayList<String> ahead = new ArrayList<String>(20);
    	ahead.add("HTTP/1.1 200 OK\r\n");
    	ahead.add("Server: scc\r\n");
    	ahead.add("Content-Type: text/xml\r\n");
    	ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
    	ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
    	boolean isKeepAlive = ohttp.isKeepAlive();
    	if(!isKeepAlive)
    		ahead.add("Connection: close\r\n");
    	else
    		ahead.add("Connection: keep-alive\r\n");
    	// A HEAD request is passed on as a flag along with the full WSDL bytes.
    	String method = ohttp.getMethod();
    	boolean head = false;
    	if(method != null && method.equalsIgnoreCase("HEAD"))
    		head = true;

    	return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
	}

	public static final ResponseWrapper processSOAPMBASEResponse(String enginename, String wstype, EPObject otcp, SLMBASEParser parser, String soapErrorCode, String soapErrorText, byte[] binput, HashMap<String, String> hinput, TransformLogQueueImpl li, boolean isHashMap, String ip, String port, String forwardedfor, String uri, String reference, String count, String node, String requestedWith, long xtcpwrite, long xtcpread) throws Exception
	{
		long start = System.currentTimeMillis();

		MessageDefinition[] rsp0 = null;
    	MessageDefinition[] rsp1 = null;
    	MessageDefinition apperr = null;
		String messageMapName = otcp.getMessageMap();
		String serviceMapName =	otcp.getServiceName();

    	HashMap<String, String> hmbase = null;

		// Binary host output is decoded by the parser. A map input is copied so the error fields
		// added below never change the caller's map.
		if(!isHashMap)
			hmbase = parser.getResponse(binput, false, messageMapName, serviceMapName, false, true, false).getHashMap();
		else
		{
			hmbase = new HashMap<String, String>(hinput.size());
			hmbase.putAll(hinput);
		}

		// occurs falls back to 1 when the node is absent or not numeric; parseInt throws on null
		// and the empty catch keeps the default.
		String occurs_ = hmbase.get(parser.getOccursNode());
		int occurs = 1;
		try
		{
			occurs = Integer.parseInt(occurs_);
		}
		catch(Exception e) {}

		String morerec = hmbase.get(parser.getMoreRecordNode());
		String numberRecords = hmbase.get(parser.getOccursNode());
		String searchkey = hmbase.get(parser.getSearchKey());
		String softkey = hmbase.get(parser.getSoftLockKey());
		String searchmethod = hmbase.get(parser.getSearchMethod());
		String hostref = hmbase.get(parser.getHostReference());

		String hostrsp = hmbase.get(parser.getTransactionStatusNode());
		
		MessageDefinition hdr = parser.getFrontHeaderFormatOutput();
    	String status = hmbase.get(parser.getTransactionStatusNode());
    	// status and hostrsp read the same node, so both are null together; a missing status is
    	// then treated as ".DSP9991" for both.
    	if(status == null)
		{
			status = ".DSP9991";
			if(hostrsp == null)
				hostrsp = status;
		}
    	// ".DSP" codes load only the error format and write the status and the fixed text
    	// "Timeout" into the configured error fields, with no response definitions. Other codes
    	// starting with "." (except ".DPC") also load the error format, plus response definitions
    	// only for engines whose name contains EBSOAP or EBREST. Every other status loads the
    	// response definitions only.
    	if(status.startsWith(".DSP"))
    	{
    		apperr = parser.getBackErrorFormat();
    		if(soapErrorCode != null && soapErrorCode.trim().length() > 0)
				hmbase.put(parser.getRootBodyNode() + "/" + soapErrorCode, status);
			if(soapErrorText != null && soapErrorText.trim().length() > 0)
				hmbase.put(parser.getRootBodyNode() + "/" + soapErrorText, "Timeout");
		}
		else if(status.startsWith(".") && !status.startsWith(".DPC"))
		{
			apperr = parser.getBackErrorFormat();
			if(otcp.getEngineName().indexOf("EBSOAP") >= 0 || otcp.getEngineName().indexOf("EBREST") >= 0)
			{
		    	DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(serviceMapName + "O", messageMapName + "O", null, null, 0, 0, true);
		    	rsp0 = dw_rsp0.getMessageDefinitions();
		    	DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(serviceMapName + "R", messageMapName + "R", null, null, 0, 0, true);
		    	rsp1 = dw_rsp1.getMessageDefinitions();
			}
		}
		else
		{
	    	DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(serviceMapName + "O", messageMapName + "O", null, null, 0, 0, true);
	    	rsp0 = dw_rsp0.getMessageDefinitions();
	    	DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(serviceMapName + "R", messageMapName + "R", null, null, 0, 0, true);
	    	rsp1 = dw_rsp1.getMessageDefinitions();
		}

		// The service name must contain "Service", or substring gets -1 and throws;
		// "AcctInqService" yields "AcctInqResponse", giving the element "getAcctInqResponse".
		int n = otcp.getServiceName().indexOf("Service");
    	String ns = otcp.getServiceName().substring(0, n) + "Response";
		
		// Completion status is only set when the call did not time out. The mapping is: a "/"
		// prefix gives C; .DSP0001 to .DSP0012 give T and set the DSP-timeout flag; 9991 gives E;
		// 9992 gives T; anything else gives R. For example, ".DSP0005" gives T.
		if(!otcp.isTimeout())
		{
	    	if(hostrsp.startsWith("/"))
	    		otcp.setCompletionStatus("C");
			else if(hostrsp.startsWith(".DSP0001") || hostrsp.startsWith(".DSP0002") || 
			hostrsp.startsWith(".DSP0003") || hostrsp.startsWith(".DSP0004") || 
			hostrsp.startsWith(".DSP0005") || hostrsp.startsWith(".DSP0006") || 
			hostrsp.startsWith(".DSP0007") || hostrsp.startsWith(".DSP0008") || 
			hostrsp.startsWith(".DSP0009") || hostrsp.startsWith(".DSP0010") || 
			hostrsp.startsWith(".DSP0011") || hostrsp.startsWith(".DSP0012"))
			{
		    	otcp.setCompletionStatus("T");
				otcp.setDSPTimeout(true);
			}
			else if(hostrsp.startsWith(".DSP9991") || hostrsp.startsWith(".DPC9991")) 
		    	otcp.setCompletionStatus("E");
			else if(hostrsp.startsWith(".DSP9992") || hostrsp.startsWith(".DPC9992")) 
		    	otcp.setCompletionStatus("T");
			else
		    	otcp.setCompletionStatus("R");
		}

		StringBuilder sb = new StringBuilder(64 * 1024);
       	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
       	sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"); 
        sb.append("<soap:Body>");  	
       	sb.append("<ns2:get" + ns + " xmlns:ns2=\"http://mbase.services.soap.product.example/\">");
		sb.append("<response>");       	
		
       	sb.append("<responseControl>");
		// Elapsed host time in milliseconds: the TCP read timestamp minus the TCP write timestamp.
		sb.append("<sy_hselps>" + (otcp.getTCPReadTime() - otcp.getTCPWriteTime()) + "</sy_hselps>");
		sb.append("<sy_hscomp>" + otcp.getCompletionStatus() + "</sy_hscomp>");
		sb.append("</responseControl>");

		sb.append("<responseHeader>");
		ArrayList<FieldDefinition> afdsh = hdr.getFields();
		getResponseHeader(sb, parser, hmbase, afdsh);
		sb.append("</responseHeader>");

		sb.append("<responseBody>");
		// A T status leaves the body empty. With repeating definitions, the single part is written
		// once and the repeating part occurs times, at least once. Otherwise the single part
		// itself repeats occurs times.
		if(!otcp.getCompletionStatus().equalsIgnoreCase("T"))
		{
			if(rsp1 != null && (rsp1 == null || rsp1.length != 0))
			{
				ArrayList<FieldDefinition> afds0 = rsp0[0].getFields();
				getResponseBody(sb, parser, hmbase, afds0, 1, false, false);
				ArrayList<FieldDefinition> afds1 = rsp1[0].getFields();
				getResponseBody(sb, parser, hmbase, afds1, occurs < 1 ? 1 : occurs, true, true);
			}
			else if(rsp0 != null && rsp0.length > 0)
			{
				ArrayList<FieldDefinition> afds = rsp0[0].getFields();
				getResponseBody(sb, parser, hmbase, afds, occurs < 1 ? 1 : occurs, false, true);
			}
		}
		sb.append("</responseBody>");
    	// The error section is emitted only when an error format was loaded and it has fields, so
    	// it can appear alongside a filled body.
    	if(apperr != null && apperr.getFields().size() > 0)
    	{
    		sb.append("<responseError>");
    		ArrayList<FieldDefinition> afds = apperr.getFields();
			getResponseBody(sb, parser, hmbase, afds, 1, false, false);
    		sb.append("</responseError>");
    	}

		sb.append("</response>");
		sb.append("</ns2:get" + ns + ">");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");

		byte[] boutput = StringTools.toByteArray(sb.toString());

		TransformLogObject to = null;

		if(li != null)
		{
			// Combines every response field into one HashMap-format definition so the log can
			// render the decoded map. The error fields are used only when no response definitions
			// were loaded. A failure here is logged, and the entry is still queued with a null
			// definition.
			FormatDefinition fd_dummy = null;
    		try
    		{
    			ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
    			if(rsp0 != null && rsp0.length > 0)
    				for(MessageDefinition md : rsp0)
    	    			afds.addAll(md.getFields());
    			if(rsp1 != null && rsp1.length > 0)
    				for(MessageDefinition md : rsp1)
    	    			afds.addAll(md.getFields());
    			if(rsp0 == null && rsp1 == null && apperr != null)
    				afds.addAll(apperr.getFields());
    			MessageDefinition md = new MessageDefinition("body", null, afds, "UTF-8");
    			fd_dummy = new FormatDefinition("message", "HashMap", md, null, null, null, "UTF-8");
    		}
    		catch(Exception ex)
    		{
    			ErrorLogger.log(ex.getMessage(), ex, otcp.getReferenceAndCount());
    		}
			to = new TransformLogObject(enginename, wstype, "MBASE", otcp.getServiceName(), otcp.getMessageMap(), otcp.getOverrideServiceObjectName(), true, otcp.isTimeout(), otcp.getCompletionStatus(), null, binput, hmbase != null ? hmbase : null, null, boutput, null, ip, port, forwardedfor, uri, reference, count, node, requestedWith, xtcpwrite, xtcpread, null, fd_dummy, null, null);
			li.enqueue(to);
		}
		
		long end = System.currentTimeMillis();

		// The more-records flag is true only for "Y", ignoring case. numberRecords keeps the raw
		// occurs text, while occurs is the parsed value, not raised to 1 here.
		return new ResponseWrapper(to, new TransformationResponseWrapper(boutput, "wsdl", morerec != null ? (morerec.equalsIgnoreCase("Y") ? true : false) : false, null, null, numberRecords, null, searchkey, softkey, searchmethod, hostref, hostrsp, null, occurs, null, null), start, end);
	}
}
