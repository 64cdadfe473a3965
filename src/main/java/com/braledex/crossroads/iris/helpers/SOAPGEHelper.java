/*
 * Translates SOAP traffic to and from a back-end message format through SLGEParser, using static
 * helpers from AbstractSOAPHelper. processSOAPGE flattens an inbound SOAP body into a path-keyed
 * map and merges in extra values. It has the parser build the back-end request bytes, optionally
 * queues a transform log entry, and returns both the map and the bytes in a RequestWrapper.
 * getGEWSDL loads a service's input, output and "R" message definitions and renders them as a WSDL
 * HTTP response. processSOAPGEResponse parses a back-end reply, picks an error or normal layout
 * from its status prefix, writes a SOAP envelope, logs it and wraps it; the methods share no
 * state.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ResponseWrapper;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.tables.WebCommonObjectImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.SOAPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLGEParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * SOAP Interface Helper
 */
public class SOAPGEHelper extends AbstractSOAPHelper {

	/**
	 * Process SOAP Message
	 * 
	 * @param enginename
	 * @param wstype
	 * @param parser
	 * @param po
	 * @param wo
	 * @param additions
	 * @param li
	 * @param remoteIP
	 * @param port
	 * @param forwardedFor
	 * @param uri
	 * @param reference
	 * @param count
	 * @param node
	 * @param requestedWith
	 * @param maxAllowedPerRequest
	 * @param correlationId
	 * @param messageId
	 * @param messageSequence
	 * @return
	 * @throws Exception
	 */
	public static final RequestWrapper processSOAPGE(
			String enginename,
			String wstype,
			SLGEParser parser,
			ParseableObject po,
			WebCommonObjectImpl wo,
			ArrayList<AdditionalDataObject> additions,
			TransformLogQueueImpl li,
			String remoteIP,
			String port,
			String forwardedFor,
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

		// The start time is taken before any parsing, so the span returned in the RequestWrapper
		// covers map building and request generation.
		long tstart = System.currentTimeMillis();

		HTTPMessage ohttp = po.getHttpMessage();

		HashMap<String, String> hmap = new HashMap<String,String>();

		// Each SOAP value is stored under the parser's root body node plus "/" plus the trimmed
		// key; for example, root "Root" and key " acct " give "Root/acct".
		SOAPParser soapparser = new SOAPParser(po.getHttpMessage().getData());
		HashMap<String, String> hsoap = soapparser.getValues();
		Iterator<String> ikeys = hsoap.keySet().iterator();
		String key, val;
		while ( ikeys.hasNext() )
		{
			key = ikeys.next();
			val = hsoap.get(key);

			hmap.put(parser.getRootBodyNode() + "/" + key.trim(), val);
		}

		// A literal value wins over a source; entries with neither are skipped. Because these puts
		// run after the body loop, an addition whose name matches a body path overwrites the body
		// value.
		for ( AdditionalDataObject add : additions )
		{

			if ( add.getValue() != null )
			{
				hmap.put(add.getName(), add.getValue());
			}
			else if ( add.getSource() != null )
			{
				// X-Reference, X-Count and X-Node (any case) read message metadata instead of
				// headers; any other source name is looked up as an HTTP header.
				if ( add.getSource().equalsIgnoreCase("X-Reference") )
				{
					hmap.put(add.getName(), ohttp.getReference());	
				}
				else if ( add.getSource().equalsIgnoreCase("X-Count") )
				{
					hmap.put(add.getName(), ohttp.getCounter());
				}
				else if ( add.getSource().equalsIgnoreCase("X-Node") )
				{
					hmap.put(add.getName(), ohttp.getNode());
				}
				else
				{
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}

		// Service-level additions run last, so they override both body values and call-level
		// additions of the same name. There is no X-Node case here, so that source falls through
		// to a header lookup.
		ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
		for ( AdditionalDataObject add : woaadds )
		{
			if ( add.getValue() != null )
			{
				hmap.put(add.getName(), add.getValue());
			}
			else if ( add.getSource() != null )
			{
				if ( add.getSource().equalsIgnoreCase("X-Reference") )
				{
					hmap.put(add.getName(), ohttp.getReference());	
				}
				else if ( add.getSource().equalsIgnoreCase("X-Count") )
				{
					hmap.put(add.getName(), ohttp.getCounter());
				}
				else
				{
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}

		byte[] bout = null;
		// The parser turns the flat map into the back-end request bytes for this service and
		// message map; these bytes are logged and returned.
		bout = parser.getRequest(hmap, wo.getMessageMapName(), wo.getName(), true);

		// Logging happens only when a queue is supplied; the request is built either way.
		if ( li != null  )
		{
			byte[] binp = null;

			// The raw body is preferred; the parameters are converted only when there is no body,
			// and binp stays null if both are absent.
			if ( po.getHttpMessage().getData() != null )
			{
				binp = po.getHttpMessage().getData();
			}
			else if ( ohttp.getParameters() != null )
			{
				binp = StringTools.toByteArray(ohttp.getParameters());
			}

			// Write and read times are -1 because no back-end exchange has happened yet. The SOAP
			// parser's control object is carried along with the input, the map and the generated
			// bytes.
			TransformLogObject to = new TransformLogObject(
					enginename,
					wstype,
					"GE", 
					wo.getName(), 
					wo.getMessageMapName(), 
					null, 
					false, 
					false,
					null,
					null,
					binp,
					hmap, 
					null, 
					bout, 
					null,
					remoteIP,
					port,
					forwardedFor,
					uri,
					reference,
					count,
					node,
					requestedWith,
					-1,
					-1,
					soapparser.getControlObject(),
					null,
					null,
					null);

			li.enqueue(to);
		}

		long tend = System.currentTimeMillis();

		// The request and response ID trees come from the service configuration, alongside the
		// map, the request bytes and the timing span.
		return new RequestWrapper(
				null,
				hmap, 
				wo.getMessageMapName(), 
				wo.getName(),
				"",
				requestedWith,
				maxAllowedPerRequest,
				correlationId,
				messageId,
				messageSequence,
				bout,
				null,
				-1,
				tstart, 
				tend, 
				wo.getRequestIDTree(),
				wo.getResponseIDTree());
	}


	/**
	 * Get response for WSDL request
	 * 
	 * @param exthost
	 * @param parser
	 * @param wo
	 * @param ohttp
	 * @param isgzipSup
	 * @param gzipableLimit
	 * @return
	 * @throws Exception
	 */
	public static final ResponseObject getGEWSDL(
			String exthost,
			SLGEParser parser,
			WebCommonObjectImpl wo,
			HTTPMessage ohttp,
			boolean isgzipSup,
			int gzipableLimit
			) throws Exception {

		// Either header format may be null; the WSDL call below passes null for a missing one.
		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();

		// Definitions are found by suffixing both names with "I", "O" or "R"; service "Acct" with
		// map "AcctMap" loads "AcctI"/"AcctMapI", and so on.
		DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(
				wo.getName()+"I", 
				wo.getMessageMapName()+"I", 
				null,
				null,
				0, 0, true);
		MessageDefinition[] req0 = dw_req0.getMessageDefinitions();

		// req1 is never loaded, so the WSDL always receives null for that slot.
		MessageDefinition[] req1 = null;

		DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(
				wo.getName()+"O", 
				wo.getMessageMapName()+"O", 
				null,
				null,
				0, 0, true);
		MessageDefinition[] rsp0 = dw_rsp0.getMessageDefinitions();

		DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(
				wo.getName()+"R", 
				wo.getMessageMapName()+"R", 
				null,
				null,
				0, 0, true);
		MessageDefinition[] rsp1 = dw_rsp1.getMessageDefinitions();


		MessageDefinition apperr = parser.getFrontErrorFormat();
		ArrayList<MessageDefinition> otherapperror = null;
		// Any extra error formats are copied into a list in the map's iteration order, which
		// HashMap leaves unspecified.
		HashMap<String,MessageDefinition> otherapperror_ = parser.getOtherFrontErrorFormat();
		if ( otherapperror_ != null && otherapperror_.size() > 0 )
		{
			otherapperror = new ArrayList<MessageDefinition>();
			Iterator<String> ikeys = otherapperror_.keySet().iterator();
			while ( ikeys.hasNext() )
			{
				otherapperror.add(otherapperror_.get(ikeys.next()));
			}
			otherapperror_ = null;
		}


		// The location uses exthost when given, otherwise the request's Host; the request URI is
		// appended in both cases, e.g. "api.host" + "/svc" gives "api.host/svc". rsp0 is used
		// without a null or length check, so the "O" definition must load at least one entry.
		String wsdl = 
				getWSDL(
						"ge.services.soap.provider.example/", 
						wo.getName(), 
						(exthost == null) ? ohttp.getHost()+ohttp.getURI() : exthost+ohttp.getURI(), 
								(hdrin == null) ? null : hdrin.getFields(),
										(hdrout == null) ? null : hdrout.getFields(),
												(req0 == null || req0.length == 0) ? null : req0[0].getFields(),
														(req1 == null || req1.length == 0) ? null : req1[0].getFields(),
																rsp0[0].getFields(),
																(rsp1 == null || rsp1.length == 0) ? null : rsp1[0].getFields(),
																		(apperr == null) ? null : apperr.getFields(),
																				(otherapperror == null || otherapperror.size() == 0) ? null : otherapperror
						);

		// The body is encoded before the headers are built so that Content-Length can be taken
		// from its byte length.
		byte[] bdata = StringTools.toByteArray(wsdl);


		// Each header line carries its own CRLF terminator because ResponseHelper receives them as
		// ready-made lines.
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/xml\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");

		// The Connection header mirrors whether the client asked for keep-alive, and the same flag
		// is passed on to ResponseHelper.
		boolean isKeepAlive = ohttp.isKeepAlive();

		if ( !isKeepAlive )
		{
			ahead.add("Connection: close\r\n");
		}
		else
		{
			ahead.add("Connection: keep-alive\r\n");
		}

		// A HEAD request is flagged so ResponseHelper can treat it apart from GET; the
		// Content-Length above still reflects the full body.
		String method = ohttp.getMethod();
		boolean head = false;
		if ( method != null && method.equalsIgnoreCase("HEAD"))
		{
			head = true;
		}

		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipableLimit, isgzipSup, isKeepAlive, head, bdata);
	}


	/**
	 * Get response for GE SOAP transaction
	 * 
	 * @param enginename
	 * @param wstype
	 * @param otcp
	 * @param parser
	 * @param soapErrorCode
	 * @param soapErrorText
	 * @param binput
	 * @param li
	 * @param remoteIP
	 * @param port
	 * @param forwardedFor
	 * @param uri
	 * @param reference
	 * @param count
	 * @param node
	 * @param requestedWith
	 * @param xtcpwrite
	 * @param xtcpread
	 * @return
	 * @throws Exception
	 */
	public static final ResponseWrapper processSOAPGEResponse(
			String enginename,
			String wstype,
			EPObject otcp,
			SLGEParser parser,
			String soapErrorCode,
			String soapErrorText,
			byte[] binput,
			TransformLogQueueImpl li,
			String remoteIP,
			String port,
			String forwardedFor,
			String uri,
			String reference,
			String count,
			String node,
			String requestedWith,
			long xtcpwrite,
			long xtcpread
			) throws Exception {

		long tstart = System.currentTimeMillis();

		String messageMapName = otcp.getMessageMap();
		String serviceMapName = otcp.getServiceName();

		// The back-end reply is decoded into a flat map keyed by node paths, which every lookup
		// below reads from.
		HashMap<String,String> hge = parser.getResponse(
				binput, 
				false,
				messageMapName, 
				serviceMapName, 
				false, 
				true,
				false).getHashMap();

		String morerec = null;
		int occurs = 1;
		String occurs_ = hge.get(parser.getOccursNode());

		// occurs stays 1 when the node is missing or non-numeric, since parseInt(null) or
		// parseInt("abc") throws and the exception is ignored; "3" gives 3.
		try { occurs = Integer.parseInt(occurs_); } catch (Exception e) { }

		morerec = hge.get(parser.getMoreRecordNode());
		// numberRecords is the raw text of the same occurs node, passed on unparsed.
		String numberRecords = hge.get(parser.getOccursNode());
		String searchkey = hge.get(parser.getSearchKey());
		String softkey = hge.get(parser.getSoftLockKey());
		String searchmethod = hge.get(parser.getSearchMethod());

		MessageDefinition hdr = parser.getFrontHeaderFormatOutput();
		MessageDefinition[] rsp0 = null;
		MessageDefinition[] rsp1 = null;


		MessageDefinition apperr = null;
		// status must be present, because startsWith is called on it directly.
		String status = hge.get(parser.getTransactionStatusNode());
		// For ".DSP" statuses the status is written into the configured error-code field, and the
		// literal "Timeout" into the error-text field, before rendering.
		if ( status.startsWith(".DSP") )
		{
			apperr = parser.getBackErrorFormat();
			if ( soapErrorCode != null && soapErrorCode.trim().length() > 0 )
			{
				hge.put(parser.getRootBodyNode() + "/" + soapErrorCode, status);
			}

			if ( soapErrorText != null && soapErrorText.trim().length() > 0 )
			{
				hge.put(parser.getRootBodyNode() + "/" + soapErrorText, "Timeout");
			}
		}
		else if ( status.startsWith(".") )
		{
			// Any other status beginning with "." uses the back-end error layout without adding
			// fields; rsp0 and rsp1 stay null.
			apperr = parser.getBackErrorFormat();
		}
		else
		{
			// A successful status loads the "O" and "R" response definitions from the service and
			// message map names carried by otcp.
			DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(
					serviceMapName+"O", 
					messageMapName+"O", 
					null,
					null,
					0, 0, true);
			rsp0 = dw_rsp0.getMessageDefinitions();

			DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(
					serviceMapName+"R", 
					messageMapName+"R", 
					null,
					null,
					0, 0, true);
			rsp1 = dw_rsp1.getMessageDefinitions();
		}

		// The wrapper element name is the text before the first "Service" plus "Response";
		// "AccountService" yields "getAccountResponse". The service name must contain "Service",
		// or substring fails with index -1.
		int n = otcp.getServiceName().indexOf("Service");
		String ns = otcp.getServiceName().substring(0,n)+"Response";

		StringBuilder sb = new StringBuilder(65536); 
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<soap:Body>");
		sb.append("<ns2:get"+ns+" xmlns:ns2=\"http://ge.services.soap.provider.example/\">");
		sb.append("<response>");
		sb.append("<responseHeader>");

		// The output header format must exist here, because its fields are read without a null
		// check.
		ArrayList<FieldDefinition> afdsh = hdr.getFields();
		getResponseHeader(sb, parser, hge, afdsh);

		sb.append("</responseHeader>");

		// With "R" definitions, the "O" fields are written once, then the "R" fields are repeated
		// occurs times, with at least one pass even when occurs is 0 or negative.
		if ( rsp1 != null && rsp1.length != 0 )
		{
			sb.append("<responseBody>");
			ArrayList<FieldDefinition> afds0 = rsp0[0].getFields();
			getResponseBody(sb, parser, hge, afds0, 1, false, false);

			ArrayList<FieldDefinition> afds1 = rsp1[0].getFields();
			getResponseBody(sb, parser, hge, afds1, (occurs < 1) ? 1 : occurs, true, true);

			sb.append("</responseBody>");
		}
		else if ( rsp0 != null && rsp0.length > 0 )
		{
			// Without "R" definitions, the "O" fields alone are repeated max(occurs, 1) times.
			sb.append("<responseBody>");
			ArrayList<FieldDefinition> afds = rsp0[0].getFields();
			getResponseBody(sb, parser, hge, afds, (occurs < 1) ? 1 : occurs, false, true);
			sb.append("</responseBody>");
		}
		else
		{
			// Both error paths reach this branch, since they leave rsp0 and rsp1 null.
			sb.append("<responseBody />");
		}

		// The error block is written only when an error layout was chosen and it has at least one
		// field.
		if ( apperr != null && apperr.getFields().size() > 0 )
		{
			sb.append("<responseError>");

			ArrayList<FieldDefinition> afds = apperr.getFields();
			getResponseBody(sb, parser, hge, afds, 1, false, false);

			sb.append("</responseError>");
		}

		sb.append("</response>");
		sb.append("</ns2:get"+ns+">");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");

		byte[] boutput = StringTools.toByteArray(sb.toString());

		TransformLogObject to = null;
		// The log entry records otcp's timeout flag and completion status with the back-end write
		// and read timings, and is also returned inside the ResponseWrapper (null when there is no
		// queue).
		if ( li != null  )
		{
			to = new TransformLogObject(
					enginename,
					wstype,
					"GE", 
					otcp.getServiceName(), 
					otcp.getMessageMap(), 
					otcp.getOverrideServiceObjectName(), 
					true, 
					otcp.isTimeout(),
					otcp.getCompletionStatus(),
					null,
					binput,
					null, 
					null, 
					boutput, 
					null,
					remoteIP,
					port,
					forwardedFor,
					uri,
					reference,
					count,
					node,
					requestedWith,
					xtcpwrite,
					xtcpread,
					null,
					null,
					null,
					null);

			li.enqueue(to);
		}

		long tend = System.currentTimeMillis();

		// More records is true only when the node equals "Y" in any case; the node must be
		// present, since equalsIgnoreCase is called on it. occurs is passed unclamped here.
		return new ResponseWrapper(
				to,
				new TransformationResponseWrapper(
						boutput, 
						"wsdl", 
						(morerec.equalsIgnoreCase("Y")) ? true : false, 
								null, 
								null, 
								numberRecords, 
								null, 
								searchkey, 
								softkey, 
								searchmethod, 
								null,
								null,
								null,
								occurs,
								null,
								null), 
								tstart, 
								tend);
	}

}
