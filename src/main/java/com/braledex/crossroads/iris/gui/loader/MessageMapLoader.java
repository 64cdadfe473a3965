package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.crossroads.phoenix.writer.MessageWriter;
import com.braledex.fenghuang.proprietary.SLABCSParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

/**
 *	Lists the web service routes and web services and gives the message maps of a web service, as XML.
 */
public class MessageMapLoader {

	// request (I), request many (M), response (O) and repeating response (R) maps of a message map name
	private static final String[] SUFFIXES = { "I", "M", "O", "R" };

	/**
	 *	list the WEBSERVICE and SQL routes (/webservices.nio).
	 *  @param ri RoutingTableImpl object.
	 *  @param ohttp HTTPMessage object.
	 *  @return ResponseObject object
	 */
	public static final ResponseObject getWebServiceRoutes(RoutingTableImpl ri, HTTPMessage ohttp) throws Exception {
		HashMap<String, RoutingObject> hroutes = ri.getRoute();
		// The key is host:port plus URI, so the output is sorted. Routes with the same host, port
		// and URI collapse to one line.
		TreeMap<String, String> hlines = new TreeMap<String, String>(); // by host:port and URI
		for (String k : hroutes.keySet()) { // host:port:idx
			RoutingObject ro = hroutes.get(k);
			// Type is matched in any case, but is written upper-cased below.
			if (!ro.getType().equalsIgnoreCase("WEBSERVICE") && !ro.getType().equalsIgnoreCase("SQL")) continue;
			// Drops the trailing index, then splits host from port at the last colon. For example,
			// "localhost:8080:3" gives Host "localhost" and Port "8080". Colons inside the host
			// stay in Host.
			String k0 = k.substring(0, k.lastIndexOf(":"));
			int n = k0.lastIndexOf(":");
			hlines.put(k0+" "+ro.getURI(), "<Route Host=\""+Sanitizer.sanitizeXMLValue(k0.substring(0, n))+"\" Port=\""+k0.substring(n + 1)+
						"\" URI=\""+Sanitizer.sanitizeXMLValue(ro.getURI())+"\" Type=\""+ro.getType().toUpperCase()+
						"\" Path=\""+Sanitizer.sanitizeXMLValue(ro.getPath())+"\"/>\r\n");
		}
		StringBuilder sb = new StringBuilder(12288);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<WebServiceRoutes>\r\n");
		for (String line : hlines.values()) {
			sb.append(line);
		}
		sb.append("</WebServiceRoutes>\r\n");
		return getResponseObject(ohttp, sb.toString());
	}

	/**
	 *	list the web services of the engine of a route, with the URI of their message maps (GET route?mmap).
	 *  @param wi WebServiceTableImpl object (may be null).
	 *  @param ri RoutingTableImpl object.
	 *  @param ro RoutingObject object of the route.
	 *  @param ohttp HTTPMessage object.
	 *  @return ResponseObject object
	 */
	public static final ResponseObject getWebServices(WebServiceTableImpl wi, RoutingTableImpl ri, RoutingObject ro, HTTPMessage ohttp) throws Exception {
		// A null table still yields a valid, empty WebServices document.
		HashMap<String, WebServiceObject> hservices = wi == null ? new HashMap<String, WebServiceObject>() : wi.getServices();
		ArrayList<String> akeys = new ArrayList<String>(hservices.keySet());
		Collections.sort(akeys);
		// A trailing slash makes uri plus the service name a child path, e.g. "/ws" becomes
		// "/ws/Name?mmap".
		String uri = ohttp.getURI().endsWith("/") ? ohttp.getURI() : ohttp.getURI() + "/";
		StringBuilder sb = new StringBuilder(12288);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<WebServices URI=\""+Sanitizer.sanitizeXMLValue(ro.getURI())+"\" Path=\""+Sanitizer.sanitizeXMLValue(ro.getPath())+"\">\r\n");
		for (String k : akeys) {
			WebServiceObject wo = hservices.get(k);
			for (String engine : wo.getEngines()) {
				// Engines are matched to the route path in any case. The break lists a service
				// only once, even if several of its engines match.
				if (ro.getPath().equalsIgnoreCase(engine)) {
					sb.append("<WebService Name=\""+Sanitizer.sanitizeXMLValue(wo.getName())+"\" MessageMap=\""+Sanitizer.sanitizeXMLValue(wo.getMessageMapName())+
								"\" Enabled=\""+wo.isEnabled()+"\" URI=\""+Sanitizer.sanitizeXMLValue(uri+wo.getName())+"?mmap\"/>\r\n");
					break;
				}
			}
		}
		sb.append("</WebServices>\r\n");
		return getResponseObject(ohttp, sb.toString());
	}

	/**
	 *	get the message maps of an ABCS web service: the request map and all the response maps.
	 *  @param parser SLABCSParser object.
	 *  @param phoenixpath phoenix configuration path.
	 *  @param dftAppCode default application code.
	 *  @param messageMapName message map name.
	 *  @param serviceName web service name.
	 *  @return message maps XML
	 */
	public static final String getABCSMessageMap(SLABCSParser parser, String phoenixpath, String dftAppCode, String messageMapName, String serviceName) throws Exception {
		MessageWriter writer = new MessageWriter(phoenixpath);
		StringBuilder sb = openMessageMaps(serviceName, messageMapName);
		// The request map comes first, followed by every response definition the parser loads for
		// "abcsresponse".
		appendMessageMap(sb, writer, messageMapName, parser.loadFrontMessageDefinition(messageMapName, null, 0).getFields());
		for (MessageDefinition md : parser.loadAllResponseMessageDefinition("abcsresponse")) {
			appendMessageMap(sb, writer, md.getId(), md.getFields());
		}
		sb.append("</MessageMaps>\r\n");
		return sb.toString();
	}

	/**
	 *	get the message maps of a web service (MBASE, AAMS, GE): the maps <messageMapName>I, M, O and R that exist, found
	 *  as the SL parsers find them (cfg_mmap/fe, then cfg_mmap/be; in the default application code directory, then in the
	 *  directory of the first two letters of the name, then in fe or be itself).
	 *  @param phoenixpath phoenix configuration path.
	 *  @param dftAppCode default application code (may be null).
	 *  @param messageMapName message map name.
	 *  @param serviceName web service name.
	 *  @return message maps XML
	 */
	public static final String getMessageMap(String phoenixpath, String dftAppCode, String messageMapName, String serviceName) throws Exception {
		// base must end in '/' because relative map paths are appended to it.
		String base = phoenixpath.endsWith("/") ? phoenixpath : phoenixpath + "/";
		MessageLoader loader = new MessageLoader(base, false);
		MessageWriter writer = new MessageWriter(base);
		StringBuilder sb = openMessageMaps(serviceName, messageMapName);
		for (String sfx : SUFFIXES) {
			String name = messageMapName + sfx;
			// Search order is the application code directory, then the directory of the name's
			// first two letters, then fe or be itself. An entry is null when there is no
			// application code or the name has two characters or fewer; the check below skips null
			// entries. For example, name "ABC1I" with code "X" tries "X/", then "AB/", then "".
			String[] subs = { dftAppCode == null ? null : dftAppCode + "/", name.length() > 2 ? name.substring(0, 2) + "/" : null, "" };
			search:
			for (String dir : new String[] { "fe", "be" }) {
				for (String sub : subs) {
					String path = "cfg_mmap/" + dir + "/" + sub + "mmap_" + name + ".xml";
					if (sub != null && FileTools.isFileExists(base + path)) {
						appendMessageMap(sb, writer, name, loader.getFields(path));
						// The first file found wins, with fe before be, so each suffix adds at
						// most one map. A suffix with no file is left out.
						break search;
					}
				}
			}
		}
		sb.append("</MessageMaps>\r\n");
		return sb.toString();
	}

	private static final StringBuilder openMessageMaps(String serviceName, String messageMapName) {
		// Sized for several maps, which are much larger than the route and service lists.
		StringBuilder sb = new StringBuilder(65536);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<MessageMaps Service=\""+Sanitizer.sanitizeXMLValue(serviceName)+"\" MessageMap=\""+Sanitizer.sanitizeXMLValue(messageMapName)+"\">\r\n");
		return sb;
	}

	/*
	 * appends the message map as phoenix MessageWriter writes it, without its XML declaration.
	 */
	private static final void appendMessageMap(StringBuilder sb, MessageWriter writer, String id, ArrayList<FieldDefinition> afds) throws Exception {
		String mmap = StringTools.toString(writer.getMessageMap(id, "", afds));
		// Removes each map's own XML declaration so the maps nest inside the single MessageMaps
		// document.
		sb.append(mmap.substring(mmap.indexOf("?>") + 2).trim()).append("\r\n");
	}

	private static final ResponseObject getResponseObject(HTTPMessage ohttp, String xml) throws Exception {
		byte[] bdata = StringTools.toByteArray(xml);
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/xml\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		// Content-Length is the byte count of the encoded body, not the string length.
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) ahead.add("Connection: close\r\n");
		else ahead.add("Connection: keep-alive\r\n");
		String method = ohttp.getMethod();
		// The method may be null. HEAD is matched in any case and passed on as head.
		boolean head = method != null && method.equalsIgnoreCase("HEAD");
		return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);
	}
}
