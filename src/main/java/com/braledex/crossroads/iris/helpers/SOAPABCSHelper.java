/*
 * Converts SOAP calls to ABCS host requests, converts host replies back into SOAP, and serves a
 * generated WSDL. processSOAPABCS flattens the SOAP header and body into one map keyed by path and
 * adds the transaction code and additional data. SLABCSParser then builds either a byte request or
 * a map request from it. processSOAPABCSResponse turns the host reply into a map, sets a
 * completion status on the EPObject from the host status, and writes a SOAP envelope whose body is
 * grouped by response code. Both directions enqueue a TransformLogObject only when a log queue is
 * supplied.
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
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLABCSParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class SOAPABCSHelper extends AbstractSOAPHelper {
	
	public static final RequestWrapper processSOAPABCS(String enginename, String wstype,
												SLABCSParser parser, ParseableObject po, WebCommonObjectImpl wo, 
												ArrayList<AdditionalDataObject> aadds, TransformLogQueueImpl li, boolean isHashMap, 
												String ip, String port, String forwardedfor, String uri, String reference, 
												String count, String node, String requestedWith, String maxAllowedPerRequest,
												String correlationId, String messageId, String messageSequence) throws Exception {
		long start = System.currentTimeMillis();
		HTTPMessage ohttp = po.getHttpMessage();
		// Keys are paths: header keys get the parser's root header node plus "/" as a prefix, and
		// body keys get the root body node, both trimmed first. For example, with a header root R,
		// the key " id " becomes "R/id".
		HashMap<String, String> hmap = new HashMap<String, String>();
		SOAPParser soapparser = new SOAPParser(po.getHttpMessage().getData());
		HashMap<String, String> hsoap_head = soapparser.getHeaders();
		Iterator<String> ikeys_head = hsoap_head.keySet().iterator();
		while (ikeys_head.hasNext()){
			String key = ikeys_head.next();
			String val = hsoap_head.get(key);
			hmap.put(parser.getRootHeaderNode() + "/" + key.trim(), val);
		}
		HashMap<String, String> hsoap = soapparser.getValues();
		Iterator<String> ikeys = hsoap.keySet().iterator();
		while (ikeys.hasNext()){
			String key = ikeys.next();
			String val = hsoap.get(key);
			hmap.put(parser.getRootBodyNode() + "/" + key.trim(), val);
		}
		// Each put replaces any earlier value under the same key. So the transaction code wins
		// over SOAP values, and the wo additional data, applied last, wins over entries from aadds
		// with the same name.
		hmap.put(parser.getTransactionCodeNode(), wo.getMessageMapName());
		for (AdditionalDataObject add:aadds){
			// A fixed value takes precedence over a source. An item with neither is skipped.
			// Sources are matched case-insensitively, and any unrecognised source name is read as
			// an HTTP header.
			if (add.getValue()!=null) hmap.put(add.getName(), add.getValue());
			else if (add.getSource()!=null){
				if (add.getSource().equalsIgnoreCase("X-Reference")){
					hmap.put(add.getName(), ohttp.getReference());
				} else if (add.getSource().equalsIgnoreCase("X-Count")){
					hmap.put(add.getName(), ohttp.getCounter());
				} else if (add.getSource().equalsIgnoreCase("X-Node")){
					hmap.put(add.getName(), ohttp.getNode());
				} else {
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}
		ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
		// This loop has no X-Node case, so an X-Node source here is looked up as an ordinary HTTP
		// header.
		for (AdditionalDataObject add:woaadds){
			if (add.getValue()!=null) hmap.put(add.getName(), add.getValue());
			else if (add.getSource()!=null){
				if (add.getSource().equalsIgnoreCase("X-Reference")){
					hmap.put(add.getName(), ohttp.getReference());
				} else if (add.getSource().equalsIgnoreCase("X-Count")){
					hmap.put(add.getName(), ohttp.getCounter());
				} else {
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}
		byte[] bout = null;
		HashMap<String, String> hout = null;
		// Only one of bout and hout is filled; the other stays null. Both are passed on to the log
		// object and the wrapper.
		if (!isHashMap) bout = parser.getRequest(hmap, wo.getMessageMapName(), true);
		else hout = parser.getRequestHashMap(hmap, wo.getMessageMapName(), true);
		if (li!=null) {
			byte[] binp = null;
			// The logged input is the raw body when present, otherwise the request parameters as
			// bytes, otherwise null.
			if (po.getHttpMessage().getData()!=null) binp = po.getHttpMessage().getData();
			else if (ohttp.getParameters()!=null) binp = StringTools.toByteArray(ohttp.getParameters());
			// The two -1L arguments take the TCP write and read times, which are -1L here.
			TransformLogObject to = new TransformLogObject(enginename, wstype, "ABCS", wo.getName(), wo.getMessageMapName(), null, false, false, null, null,
													binp, hmap, null, bout, hout, ip, port, forwardedfor, uri, reference, count, 
													node, requestedWith, -1L, -1L, soapparser.getControlObject(), null, null, null);
			li.enqueue(to);
		}
		long end = System.currentTimeMillis();
		// start and end measure only the mapping work done in this method.
		return new RequestWrapper(null, hmap, wo.getMessageMapName(), wo.getName(), "", requestedWith, maxAllowedPerRequest, 
							correlationId, messageId, messageSequence, bout, hout, -1, start, end, wo.getRequestIDTree(), wo.getResponseIDTree());
	}
	
	public static final ResponseObject getABCSWSDL(String exthost, SLABCSParser parser, WebCommonObjectImpl wo, HTTPMessage ohttp, boolean gzip, int gzipsize) throws Exception {
		MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
		MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();
		MessageDefinition req0 = parser.loadFrontMessageDefinition(wo.getMessageMapName(), null, 0);
		ArrayList<MessageDefinition> rsp0 = parser.loadAllResponseMessageDefinition("abcsresponse");
		// The endpoint address always ends with the request URI. It is prefixed by exthost when
		// one is given, otherwise by the request's own host. A missing input or output header
		// definition is passed on as null fields.
		String wsdl = getABCSWSDL("abcs.services.soap.fenghuang.braledex.com/", wo.getName(), (exthost==null?ohttp.getHost()+ohttp.getURI():exthost+ohttp.getURI()), (hdrin!=null?hdrin.getFields():null), (hdrout!=null?hdrout.getFields():null), req0.getFields(), rsp0, null);
		byte[] bdata = StringTools.toByteArray(wsdl);
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/xml\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		// Content-Length is the byte length of the WSDL text produced by StringTools.toByteArray.
		ahead.add("Content-Length: "+Integer.toString(bdata.length)+"\r\n");
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) ahead.add("Connection: close\r\n");
		else ahead.add("Connection: keep-alive\r\n");
		String method = ohttp.getMethod();
		boolean head = false;
		// A null method is treated as not HEAD.
		if ((method!=null)&&method.equalsIgnoreCase("HEAD")) head=true;
		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
	}
	
	public static final ResponseWrapper processSOAPABCSResponse(String enginename, String wstype, EPObject otcp, SLABCSParser parser,
							String soapErrorCode, String soapErrorText, byte[] binput, HashMap<String, String> hinput, TransformLogQueueImpl li, boolean isHashMap, 
							String ip, String port, String forwardedfor, String uri, String reference, String count, String node, String requestedWith,
							long xtcpwrite, long xtcpread) throws Exception {
		//parse ABCs Response
		long start = System.currentTimeMillis();
		HashMap<String, String> hmabcs = null;
		// Byte input is parsed by the parser. Map input is copied into a new map rather than used
		// directly.
		if (!isHashMap) hmabcs = parser.getResponse(binput, true, true, true).getHashMap();
		else {
			hmabcs = new HashMap<String, String>();
			hmabcs.putAll(hinput);
		}
		String hostref = hmabcs.get(parser.getHostReference());
		String hostrsp = hmabcs.get(parser.getTransactionStatus());
		int n = otcp.getServiceName().indexOf("Service");
		// The namespace element name is the service name up to its first "Service", plus
		// "Response". For example, "AccountService" gives "AccountResponse". The name must contain
		// "Service", since indexOf returns -1 otherwise and substring then throws.
		String ns = otcp.getServiceName().substring(0, n) + "Response";
		// Without a timeout, status comes from the host status prefix: "/" gives C, .DSP0001 to
		// .DSP0012 give T and set the DSP timeout flag, the 9991 codes give E, the 9992 codes give
		// T without the flag, and anything else gives R. hostrsp must not be null.
		if (!otcp.isTimeout()) {
			if (hostrsp.startsWith("/")){
				otcp.setCompletionStatus("C");
			} else if (hostrsp.startsWith(".DSP0001")||hostrsp.startsWith(".DSP0002")||hostrsp.startsWith(".DSP0003")||
					   hostrsp.startsWith(".DSP0004")||hostrsp.startsWith(".DSP0005")||hostrsp.startsWith(".DSP0006")||
					   hostrsp.startsWith(".DSP0007")||hostrsp.startsWith(".DSP0008")||hostrsp.startsWith(".DSP0009")||
					   hostrsp.startsWith(".DSP0010")||hostrsp.startsWith(".DSP0011")||hostrsp.startsWith(".DSP0012")){
				otcp.setCompletionStatus("T");
				otcp.setDSPTimeout(true);
			} else if (hostrsp.startsWith(".DSP9991")||hostrsp.startsWith(".DPC9991")){
				otcp.setCompletionStatus("E");
			} else if (hostrsp.startsWith(".DSP9992")||hostrsp.startsWith(".DPC9992")){
				otcp.setCompletionStatus("T");
			} else {
				otcp.setCompletionStatus("R");
			}
		} else {
			// On timeout, the status changes only from L to T, and only when the host status
			// starts with .DSP0003. Every other status is kept.
			if (otcp.getCompletionStatus().equalsIgnoreCase("L")&&hostrsp.startsWith(".DSP0003")){
				otcp.setCompletionStatus("T");
				otcp.setDSPTimeout(true);
			}
		}
		StringBuilder sb = new StringBuilder(64*1024);//64k
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<soap:Body>");
		sb.append("<ns2:get"+ns+" xmlns:ns2=\"http://abcs.services.soap.fenghuang.braledex.com/\">");
		sb.append("<response>");
		sb.append("<responseControl>");
		// The elapsed time uses the EPObject's stored read and write times. The xtcpwrite and
		// xtcpread parameters only go to the log.
		sb.append("<sy_hselps>"+(otcp.getTCPReadTime()-otcp.getTCPWriteTime())+"</sy_hselps>");
		sb.append("<sy_hscomp>"+otcp.getCompletionStatus()+"</sy_hscomp>");
		sb.append("</responseControl>");
		sb.append("<responseHeader>");
		ArrayList<FieldDefinition> afdsh = parser.getFrontHeaderFormatOutput().getFields();
		getResponseHeader(sb, parser, hmabcs, afdsh);
		sb.append("</responseHeader>");
		sb.append("<responseBody>");
		//the body is left empty on timeout
		int index = 0;
		// Under status T the responseBody element is written empty.
		if (!otcp.getCompletionStatus().equalsIgnoreCase("T")) {
			String lastrespcode = null;
			// Sorting the keys puts entries with the same response code next to each other. That
			// lets each code group be written once as the iteration passes through it.
			Iterator<String> ikeys = new TreeSet<String>(hmabcs.keySet()).iterator();
			while (ikeys.hasNext()) {
				String k = ikeys.next();
				if (k.startsWith(parser.getRootBodyNode())) {
					// The response code is the path segment between the root body node and the
					// last "/", lowercased. For example, with body root B, the key "B/abcd12/f"
					// gives "abcd12". That yields the element abcs12 and the definition
					// "abcsresponse-tmq12".
					String respcode = k.substring(parser.getRootBodyNode().length()+1, k.lastIndexOf("/")).toLowerCase();
					if (lastrespcode!=null) {
						// Only the first key of each group does any work. getABCSResponseBody
						// reads the whole map for that code, so later keys with the same code are
						// skipped. index counts groups from 0.
						if (!respcode.equalsIgnoreCase(lastrespcode)) index++;
						else continue;
					}
					// The definition is loaded with a 1-based position, index+1.
					MessageDefinition md = parser.loadFrontMessageDefinition("abcsresponse-tmq"+respcode.substring(4), parser.getRootBodyNode()+"/"+respcode, index+1);
					sb.append("<abcs"+respcode.substring(4)+">");
					getABCSResponseBody(sb, parser, hmabcs, md.getFields(), respcode, index, false, false);
					sb.append("</abcs"+respcode.substring(4)+">");
					lastrespcode = respcode;
				}
			}
		}
		sb.append("</responseBody>");
		sb.append("</response>");
		sb.append("</ns2:get"+ns+">");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");
		byte[] boutput = StringTools.toByteArray(sb.toString());
		TransformLogObject to = null;
		// The log records the host input together with the generated SOAP output and the supplied
		// TCP timings.
		if (li!=null){
			to = new TransformLogObject(enginename, wstype, "ABCS", otcp.getServiceName(), otcp.getMessageMap(), 
										otcp.getOverrideServiceObjectName(), true, otcp.isTimeout(), otcp.getCompletionStatus(), 
										null, binput, null, null, boutput, null, ip, port, forwardedfor, uri, reference, count, node, requestedWith,
										xtcpwrite, xtcpread, null, null, null, null);
			li.enqueue(to);
		}
		long end = System.currentTimeMillis();
		// index+1 is passed on as the count. It is 1 both when one group was written and when none
		// was, for example under status T.
		return new ResponseWrapper(to, new TransformationResponseWrapper(boutput, "wsdl", false, null, null, "0", null, null, null, null, hostref, hostrsp, null, index+1, null, null), start, end);
	}
}
