/*
 * Static helpers turn an HTTP request to an ABCS service into a request for the host, map the
 * host's reply back into a response wrapper with a completion status, and serve describing pages
 * (form, WADL, HTML document) built from the parser's message definitions. processRESTABCS
 * collects query, body and additional-data values into a path-keyed map, has SLABCSParser render
 * it, and optionally enqueues a TransformLogObject. processRESTABCSResponse parses the host bytes,
 * sets the status on the EPObject, and logs the result. The page builders all load the front
 * request definition for the service's message map plus every "abcsresponse" definition.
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
import com.braledex.crossroads.phoenix.common.JSONTools;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLABCSParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static methods, so no instance state is shared between calls; the request and
 * response methods link only through the objects the caller passes in.
 */
public class RESTABCSHelper extends AbstractRESTHelper
{
	// **************************************************************************************************************************
	//
	// static final class methods
	//
	// **************************************************************************************************************************

	public static final ResponseObject getABCSForm(SLABCSParser parser, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception
	{
		// Header formats may be absent, so the RESTDefinition below receives null field lists for
		// them rather than failing.
		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
		// Index 0 selects the first front definition for this service's message map; its fields
		// become the form's request fields.
		MessageDefinition req0 = parser.loadFrontMessageDefinition(wo.getMessageMapName(), null, 0);
		// Every response format is loaded, so the form can describe each possible reply, not just
		// one.
		ArrayList<MessageDefinition> rsp0 = parser.loadAllResponseMessageDefinition("abcsresponse");
		String uri = ohttp.getURI();
		String res_base = ohttp.getHost();
		if (!res_base.endsWith("/")) res_base = res_base + "/";
		String res_path = uri;
		// The form always submits with POST to the request's own URI, whatever method fetched the
		// form.
		return makeHTTPFormSubmit(ohttp, new RESTDefinition("POST", wo.getName(), prefer, (hdrin!=null?hdrin.getFields():null), (hdrout!=null?hdrout.getFields():null), req0.getFields(), rsp0, null), res_path, "POST", gzip, gzipsize);
	};

	/**
	 * Returns a RequestWrapper carrying the "__" system values, the merged field map, and the host
	 * request as either bytes or a map, chosen by isHashMap.
	 */
	public static final RequestWrapper processRESTABCS(String enginename, String wstype, SLABCSParser parser, ParseableObject po, WebCommonObjectImpl wo, ArrayList<AdditionalDataObject> aadds, TransformLogQueueImpl li, boolean isHashMap, String ip, String port, String forwarded, String uri, String reference, String count, String node, String requestedWith, String maxAllowedPerRequest, String correlationId, String messageId, String messageSequence) throws Exception
	{

		//start timer
		long start = System.currentTimeMillis();

		// hmap keys are node paths (root header or body node plus a field name) that the parser
		// resolves against the message map; hsys keeps control values apart from the message.
		HTTPMessage ohttp = po.getHttpMessage();
		HashMap<String, String> hmap = new HashMap<String, String>();
		HashMap<String, String> hsys = new HashMap<String, String>();

		//pass parameters
		String uri_ = ohttp.getParameters();
		// Query routing by prefix, e.g. "__alias=N&_user=x&acct=5" gives hsys{__alias=N},
		// hmap{<header>/user=x, <body>/acct=5}; the header key loses its leading underscore and
		// both keys are trimmed.
		if (uri_!=null && uri_.length()>0)
		{
			ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
			PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
			ArrayList<String> afields_ = paired.getFields();
			ArrayList<String> avalues_ = paired.getValues();
			for (int n=0;n<afields_.size();n++)
			{
				String key = afields_.get(n);
				String val = avalues_.get(n);
				// A value the sanitizer rejects is kept raw, because the exception is swallowed;
				// in the form-body branch below, the same failure propagates instead.
				try { val = Sanitizer.sanitizeHTTPValue(val, "UTF-8"); }
				catch (Exception e) { }
				if (key!=null)
				{
					// The "__" test must come before the "_" test, since every "__" key also
					// starts with "_".
					if (key.startsWith("__"))
					{
						hsys.put(key, val);
					}
					else if (key.startsWith("_"))
					{
						hmap.put(parser.getRootHeaderNode()+"/"+key.substring(1).trim(), val);
					}
					else
					{
						hmap.put(parser.getRootBodyNode()+"/"+key.trim(), val);
					}
				}
			}
		}

		//append inbound body
		String method = ohttp.getMethod();
		// Body fields are merged after the query fields, so for the same path the body value
		// overwrites the query value.
		if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT"))
		{
			String typ = ohttp.getContentType();
			// The suffix checks are case-sensitive and match any type ending in xml or json; the
			// helper getAllElements methods supply keys already in path form.
			if (typ.endsWith("xml"))
			{
				XMLParser xmlp = new XMLParser(po.getHttpMessage().getData());
				XMLElement eRoot = xmlp.getRootElement();
				hmap.putAll(getAllElementsXML(eRoot));
			}
			else if (typ.endsWith("json"))
			{
				JSONParser jsonp = new JSONParser(po.getHttpMessage().getData());
				JSONElement eRoot = jsonp.getRootElement();
				hmap.putAll(getAllElementsJSON(eRoot));
			}
			else if (typ.equalsIgnoreCase("application/x-www-form-urlencoded"))
			{
				// Form fields always go under the body node, with no "_" or "__" routing and no
				// trimming; pairs that do not split into exactly two parts are dropped.
				String data_ = StringTools.toString(po.getHttpMessage().getData());
				for (String token : StringTools.tokenize(data_, "&"))
				{
					String[] tokenized = StringTools.tokenize(token, "=");
					if (tokenized.length==2)
					{
						String val = Sanitizer.sanitizeHTTPValue(tokenized[1], "UTF-8");
						hmap.put(parser.getRootBodyNode()+"/"+tokenized[0], val);
					}
				}
			}
		}

		//add global aadds
		for (AdditionalDataObject add:aadds)
		{
			// Additional data only fills gaps: a key already set by the request is never
			// overwritten, and since global entries run before local ones, request beats global
			// beats local.
			if (!hmap.containsKey(add.getName()))
			{
				// A fixed value wins over a source; an entry with neither adds nothing.
				if (add.getValue()!=null)
				{
					hmap.put(add.getName(), add.getValue());
				}
				else if (add.getSource()!=null)
				{
					// Two source names are read from the message itself; any other source is taken
					// as an HTTP header name.
					if (add.getSource().equalsIgnoreCase("X-Reference"))
					{
						hmap.put(add.getName(), ohttp.getReference());
					}
					else if (add.getSource().equalsIgnoreCase("X-Count"))
					{
						hmap.put(add.getName(), ohttp.getCounter());
					}
					else
					{
						hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
					}
				}
			}
		}

		//add local aadds
		ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
		// Same rules as the global loop, applied to the additional data defined on this service.
		for (AdditionalDataObject add:woaadds)
		{
			if (!hmap.containsKey(add.getName()))
			{
				if (add.getValue()!=null)
				{
					hmap.put(add.getName(), add.getValue());
				}
				else if (add.getSource()!=null)
				{
					if (add.getSource().equalsIgnoreCase("X-Reference"))
					{
						hmap.put(add.getName(), ohttp.getReference());
					}
					else if (add.getSource().equalsIgnoreCase("X-Count"))
					{
						hmap.put(add.getName(), ohttp.getCounter());
					}
					else
					{
						hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
					}
				}
			}
		}

		//build host request
		byte[] bout = null;
		HashMap<String, String> hout = null;
		// Exactly one of bout and hout is filled; the other stays null and is passed on as null to
		// the log and the wrapper.
		if (!isHashMap)
		{
			bout = parser.getRequest(hmap, wo.getMessageMapName(), true);
		}
		else
		{
			hout = parser.getRequestHashMap(hmap, wo.getMessageMapName(), true);
		}

		// transform log
		if (li!=null)
		{
			byte[] binp = null;
			// The log records the raw body when present, otherwise the query string as bytes,
			// otherwise null.
			if (po.getHttpMessage().getData()!=null)
			{
				binp = po.getHttpMessage().getData();
			}
			else if (ohttp.getParameters()!=null)
			{
				binp = StringTools.toByteArray(ohttp.getParameters());
			}
			// Logged as an inbound ABCS request with the merged map and the built host request, so
			// input and output of the transform can be compared.
			TransformLogObject to = new TransformLogObject(enginename, wstype, "ABCS", wo.getName(), wo.getMessageMapName(), null, false, false, null, null, binp, hmap, null, bout, hout, ip, port, forwarded, uri, reference, count, node, requestedWith, -1, -1, null, null, null, null);
			li.enqueue(to);
		}

		//end timer
		long end = System.currentTimeMillis();

		//return wrapper
		return new RequestWrapper(hsys, hmap, wo.getMessageMapName(), wo.getName(), null, requestedWith, maxAllowedPerRequest, correlationId, messageId, messageSequence, bout, hout, 0, start, end, wo.getRequestIDTree(), wo.getRequestIDTree());

	};

	/**
	 * Parses the host reply, classifies it into a completion status on otcp unless the call
	 * already timed out, and returns the parsed result with timing and the log entry, if any.
	 */
	public static final ResponseWrapper processRESTABCSResponse(String enginename, String wstype, EPObject otcp, SLABCSParser parser, byte[] binput, String type, TransformLogQueueImpl li, boolean isHashMap, String ip, String port, String forwarded, String uri, String reference, String count, String node, String requestedWith, long xtcpwrite, long xtcpread) throws Exception
	{

		//start timer
		long start = System.currentTimeMillis();

		TransformationResponseWrapper tw = null;
		HashMap<String, String> hsys = otcp.getSystemValues();
		// A missing "__alias" system value means "Y"; only "N" (any case) passes false to the
		// parser, and any other value passes true.
		String alias_ = hsys.get("__alias");
		if (alias_==null) alias_ = "Y";
		if (!isHashMap)
		{
			tw = parser.getResponseWrapper(binput, true, type, !alias_.equalsIgnoreCase("N"));
		}
		else
		{
			tw = parser.getResponseWrapperHashMap(binput, true, type, !alias_.equalsIgnoreCase("N"));
		}

		//status
		if (!otcp.isTimeout())
		{
			// Status is chosen by prefix of the host response: "/" gives "C"; the listed
			// ".DSP"/".DPC" codes give "T" or "E"; anything else gives "R".
			if (tw.getHostResponse().startsWith("/"))
			{
				otcp.setCompletionStatus("C");
			}
			else if (tw.getHostResponse().startsWith(".DSP0003") || tw.getHostResponse().startsWith(".DSP0012") )
			{
				// Only these two codes also raise the DSP timeout flag; the 9992 codes below set
				// "T" without it.
				otcp.setCompletionStatus("T");
				otcp.setDSPTimeout(true);
			}
			else if (tw.getHostResponse().startsWith(".DSP9991") || tw.getHostResponse().startsWith(".DPC9991") )
			{
				otcp.setCompletionStatus("E");
			}
			else if (tw.getHostResponse().startsWith(".DSP9992") || tw.getHostResponse().startsWith(".DPC9992") )
			{
				otcp.setCompletionStatus("T");
			}
			else
			{
				otcp.setCompletionStatus("R");
			}
		}

		//transform log
		TransformLogObject to = null;
		// Built after the status step, so the logged completion status is the one just assigned,
		// or whatever was set before on a timeout.
		if (li!=null)
		{
			to = new TransformLogObject(enginename, wstype, "ABCS", otcp.getServiceName(), otcp.getMessageMap(), otcp.getOverrideServiceObjectName(), true, otcp.isTimeout(), otcp.getCompletionStatus(), null, binput, null, null, tw.getData(), null, ip, port, forwarded, uri, reference, count, node, requestedWith, xtcpwrite, xtcpread, null, ((tw!=null)?tw.getInputDefinition():null), ((tw!=null)?tw.getOutputDefinition():null), null);
			li.enqueue(to);
		}

		//end timer
		long end = System.currentTimeMillis();

		//return
		return new ResponseWrapper(to, tw, start, end);

	};

	// **********************************
	// WADL
	// **********************************

	public static final ResponseObject getABCSWADL(String exthost, SLABCSParser parser, RoutingObject route, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception
	{
		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
		MessageDefinition req0 = parser.loadFrontMessageDefinition(wo.getMessageMapName(), null, 0);
		ArrayList<MessageDefinition> rsp0 = parser.loadAllResponseMessageDefinition("abcsresponse");
		String uri = ohttp.getURI();
		// An external host, when given, replaces the request's Host so the WADL advertises the
		// public address; a trailing slash is added so base plus URI forms one path.
		String res_base = (exthost==null)?ohttp.getHost():exthost;
		if (!res_base.endsWith("/")) res_base = res_base + "/";
		String res_path = uri;
		// The four-argument getABCSWADL renders the text from a GET RESTDefinition with the same
		// header, request and response fields that the form uses.
		String wadl = getABCSWADL("abcs.services.rest.example/", res_base, res_path, new RESTDefinition("GET", wo.getName(), prefer, (hdrin!=null?hdrin.getFields():null), (hdrout!=null?hdrout.getFields():null), req0.getFields(), rsp0, null));
		
		//get response
		byte[] bdata = StringTools.toByteArray(wadl);
		// Status line and headers are kept as ready-made CRLF-terminated lines for ResponseHelper
		// to send.
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/xml\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		// Content-Length is the byte count of the uncompressed document held in bdata.
		ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive)
		{
			ahead.add("Connection: close\r\n");
		}
		else
		{
			ahead.add("Connection: keep-alive\r\n");
		}
		String method = ohttp.getMethod();
		// A HEAD request is flagged so ResponseHelper knows the method when building the reply
		// from the same headers and data.
		boolean head = false;
		if (method!=null && method.equalsIgnoreCase("HEAD"))
		{
			head = true;
		}
		// gzip and gzipsize are passed on unchanged; this method makes no compression decision
		// itself.
		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);		
	};

	/**
	 * Builds an HTML page listing the endpoint, the request fields, each response format's fields,
	 * and sample JSON request and response bodies.
	 */
	public static final ResponseObject getABCSDocument(String exthost, SLABCSParser parser, RoutingObject route, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception
	{
		MessageDefinition req0 = parser.loadFrontMessageDefinition(wo.getMessageMapName(), null, 0);
		ArrayList<MessageDefinition> rsp0 = parser.loadAllResponseMessageDefinition("abcsresponse");
		String uri = ohttp.getURI();
		// No slash is added here, unlike the WADL path, so host and URI are joined exactly as
		// given.
		String res_base = (exthost==null)?ohttp.getHost():exthost;
		String res_path = uri;
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<title>"+wo.getName()+"</title>");
		sb.append("<link rel=\"stylesheet\" href=\"/font-awesome/css/font-awesome.min.css\">");
		sb.append("<style type=\"text/css\">");
		sb.append("#tbl-div {width: 60%; margin: 40px auto; font-family: 'Helvetica', 'Helvetica', Arial; font-size: 12px; color: #000000; }");
		sb.append("table {*border-collapse: collapse; /* IE7 and lower */ border-spacing: 0; width: 80%; box-shadow: 5px 5px 5px #888888; -moz-border-radius: 0px 0px 0px 0px; -webkit-border: 0px 0px 0px 0px; font-family: 'Helvetica', 'Helvetica', Arial; font-size: 12px;}");
		sb.append("thead { background-color: #B6ECFF; }");
		sb.append("tr:nth-of-type(even) { background: #F4F8FA; }");
		sb.append("th { background: #4F80B0; color: white; font-weight: bold; }");
		sb.append("td, th { padding: 6px; border: 1px solid #ccc; text-align: left; }");
		sb.append("</style>");
		sb.append("</head>");
		sb.append("<body>");
		sb.append("<div class=\"tbl-div\">");
		sb.append("<h2>"+wo.getName()+"</h2>");
		sb.append("<b>Endpoint:</b><br/>");
		sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\"><tr><td bgcolor=\"#F4F8FA\">");
		// The endpoint text is escaped before it is placed in the page, e.g. "h/a?x=1&y=2" becomes
		// "h/a?x=1&amp;y=2".
		sb.append("<b>POST</b> http://"+escapeHtml(res_base+res_path)+"<br/>");
		sb.append("</td></tr></table>");
		sb.append("<br/>");
		sb.append("<b>Request Format:</b><br/>");
		sb.append("<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\">");
		sb.append("<tr>");
		sb.append("<th>Field Name</th>");
		sb.append("<th>Size</th>");
		sb.append("<th>Data Type</th>");
		sb.append("<th>Description</th>");
		sb.append("<th>Default Value</th>");
		sb.append("</tr>");
		// Each request field is shown under "message/body/" with its size, a type label from
		// AbstractSOAPHelper.getType, its description, and its default or an empty cell.
		ArrayList<FieldDefinition> afds_rq = req0.getFields();
		for (FieldDefinition fd:afds_rq)
		{
			sb.append("<tr>");
			sb.append("<td>");
			sb.append("message/body/"+fd.getId()+"<br/>");
			sb.append("</td>");
			sb.append("<td>");
			sb.append("<center>");
			sb.append(fd.getSize()+"<br/>");
			sb.append("</center>");
			sb.append("</td>");
			sb.append("<td>");
			sb.append("<center>");
			// getType combines type code, length and decimals into the label shown.
			sb.append(AbstractSOAPHelper.getType(fd.getType(), fd.getLength(), fd.getDecimal())+"<br/>");
			sb.append("</center>");
			sb.append("</td>");
			sb.append("<td>");
			sb.append(fd.getDescription()+"<br/>");
			sb.append("</td>");
			sb.append("<td>");
			// A null default prints an empty cell; a set default gets a trailing break.
			sb.append(((fd.getDefaultValue()==null)?"":fd.getDefaultValue()+"<br/>"));
			sb.append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
		sb.append("<br/>");
		sb.append("<b>Response Format:</b><br/>");
		sb.append("<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\">");
		// Each response format opens with a green banner row naming its id in upper case, then
		// repeats the column headings before its fields.
		for (MessageDefinition rs:rsp0)
		{
			sb.append("<tr>");
				sb.append("<td bgcolor=\"green\"><font color=\"white\"><b>Format "+rs.getId().toUpperCase()+"</font></b></td>");
				sb.append("<td bgcolor=\"green\"/>");
				sb.append("<td bgcolor=\"green\"/>");
				sb.append("<td bgcolor=\"green\"/>");
				sb.append("<td bgcolor=\"green\"/>");
			sb.append("</tr>");
			sb.append("<tr>");
				sb.append("<th>Field Name</th>");
				sb.append("<th>Size</th>");
				sb.append("<th>Data Type</th>");
				sb.append("<th>Description</th>");
				sb.append("<th>Default Value</th>");
			sb.append("</tr>");
			ArrayList<FieldDefinition> afds = rs.getFields();
			for (FieldDefinition fd:afds)
			{
				sb.append("<tr>");
				sb.append("<td>");
				sb.append("message/body/"+fd.getId()+"<br/>");
				sb.append("</td>");
				sb.append("<td>");
				sb.append("<center>");
				sb.append(fd.getSize()+"<br/>");
				sb.append("</center>");
				sb.append("</td>");
				sb.append("<td>");
				sb.append("<center>");
				sb.append(AbstractSOAPHelper.getType(fd.getType(), fd.getLength(), fd.getDecimal())+"<br/>");
				sb.append("</center>");
				sb.append("</td>");
				sb.append("<td>");
				sb.append(fd.getDescription()+"<br/>");
				sb.append("</td>");
				sb.append("<td>");
				sb.append(((fd.getDefaultValue()==null)?"":fd.getDefaultValue()+"<br/>"));
				sb.append("</td>");
				sb.append("</tr>");
			}
		}
		sb.append("</table>");
		sb.append("<br/>");
		sb.append("<b>Sample Request:</b><br/>");
		sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\"><tr><td bgcolor=\"#F4F8FA\">");
		sb.append("<pre>");
		// The sample request is {"message": {"body": {...}}} with one placeholder per request
		// field; the last argument of each append is true only for the group's final field.
		JSONTools json_req = new JSONTools();
		json_req.openGroup();
		json_req.openDataGroup("message");
			json_req.openGroup();
			json_req.openGroup("body");
			for (int i=0;i<req0.getFields().size();i++)
			{
				FieldDefinition fd = req0.getFields().get(i);
				// Fields with type code 21 or above get an empty string, fields with decimals a
				// zero with that many places, all others the number 0.
				if (fd.getType()>=21)
				{
					json_req.appendPair(fd.getId(), "", (i+1>=req0.getFields().size()));
				}
				else if (fd.getDecimal()>0)
				{
					// The zero run is cut to the field's decimal count, e.g. getDecimal()==2 gives
					// "0.00".
					json_req.appendPairDecimal(fd.getId(), "0."+"00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, fd.getDecimal()), (i+1>=req0.getFields().size()));
				}
				else
				{
					json_req.appendPair(fd.getId(), 0, (i+1>=req0.getFields().size()));
				}
			}
			// The four closes mirror the opens in reverse: body group, wrapper group, message data
			// group, outer group.
			json_req.closeGroup(true);
			json_req.closeGroup(true);
		json_req.closeDataGroup(true);
		json_req.closeGroup(true);
		String sdata_req = json_req.getString();
		sb.append(sdata_req);
		sb.append("</pre>");
		sb.append("</td></tr></table>");
		sb.append("<br/>");
		sb.append("<b>Sample Response:</b><br/>");
		sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\"><tr><td bgcolor=\"#F4F8FA\">");
		sb.append("<pre>");
		// The sample response nests one group per response format, named by its id, inside message
		// and body.
		JSONTools json_resp = new JSONTools();
		json_resp.openGroup();
		json_resp.openDataGroup("message");
			json_resp.openGroup();
			json_resp.openDataGroup("body");
				json_resp.openGroup();
				// Fields use the same placeholder rules as the request sample.
				for (int n=0;n<rsp0.size();n++)
				{
					MessageDefinition rs = rsp0.get(n);
					json_resp.openGroup(rs.getId());
					for (int i=0;i<rs.getFields().size();i++)
					{
						FieldDefinition fd = rs.getFields().get(i);
						if (fd.getType()>=21)
						{
							json_resp.appendPair(fd.getId(), "", (i+1>=rs.getFields().size()));
						}
						else if (fd.getDecimal()>0)
						{
							json_resp.appendPairDecimal(fd.getId(), "0."+"00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, fd.getDecimal()), (i+1>=rs.getFields().size()));
						}
						else
						{
							json_resp.appendPair(fd.getId(), 0, (i+1>=rs.getFields().size()));
						}
					}
					// Each format group is closed with true only for the last format, matching the
					// last-field rule used for fields.
					json_resp.closeGroup((n+1>=rsp0.size()));
				}
				json_resp.closeGroup(true);
			json_resp.closeDataGroup(true);
			json_resp.closeGroup(true);
		json_resp.closeDataGroup(true);
		json_resp.closeGroup(true);
		String sdata_resp = json_resp.getString();
		sb.append(sdata_resp);
		sb.append("</pre>");
		sb.append("</td></tr></table>");
		sb.append("<br/>");
		sb.append("<br/>");
		sb.append("</body>");
		sb.append("</html>");

		//get response
		byte[] bdata = StringTools.toByteArray(sb.toString());
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/html\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive)
		{
			ahead.add("Connection: close\r\n");
		}
		else
		{
			ahead.add("Connection: keep-alive\r\n");
		}
		String method = ohttp.getMethod();
		boolean head = false;
		if (method!=null && method.equalsIgnoreCase("HEAD"))
		{
			head = true;
		}
		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);		
	};

	/**
	 * Replaces the five HTML-special characters with entities and copies every other character; a
	 * null input yields the text "null".
	 */
	private static String escapeHtml(String s)
	{
		if (s==null) return "null";
		StringBuilder out = new StringBuilder(s.length()+16);
		for (int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			// '&' is handled like the others, one character at a time, so an entity already in the
			// input is escaped again, e.g. "&lt;" becomes "&amp;lt;".
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
