/*
 * Renders HTML index pages that link the services, workflows and SQL services enabled for the
 * current route's engine to their WSDL addresses. listWebServices puts services first and
 * workflows after them in one numbered table, with each group sorted descending by key, and a null
 * table adds no rows. listWebSQLServices builds the same page over the SQL service table. Each
 * page escapes the host and URI it echoes, takes Content-Length from the final bytes, and hands
 * the headers, keep-alive flag and HEAD flag to the response helper.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.WebSQLServiceObject;
import com.braledex.crossroads.iris.tables.WebSQLServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class ListWebServices {

	/**
	 * wc and wi may each be null, and then they add no rows. ohttp is always read, while ro is
	 * read once for each entry.
	 */
	public final static ResponseObject listWebServices(
			WebWorkflowTableImpl wc, WebServiceTableImpl wi, RoutingObject ro,
			HTTPMessage ohttp) throws Exception {

		StringBuilder sb = new StringBuilder(12288);

		sb.append("<html>\r\n");

		sb.append("<head>\r\n");

		sb.append("<title>List of Web Services</title>\r\n");

		sb.append("<style type=\"text/css\">\r\n");

		sb.append("td{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");
		sb.append("th{font-family:Verdana, Helvetica, Arial; color:black; font-size:9pt; text-align:left;}\r\n");
		sb.append("p{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");

		sb.append("</style>\r\n");

		sb.append("</head>\r\n");

		sb.append("<body>\r\n");

		String host = ohttp.getHost();
		String uri = ohttp.getURI();

		// The title echoes the request host and URI after escaping, so markup in them is shown as
		// text instead of being parsed.
		sb.append("<p><b>List of Web Services for " + escapeHtml(host) + escapeHtml(uri) + "</b></p>\r\n");

		sb.append("<p>\r\n");

		HashMap<String, WebServiceObject> hmap_wi = null;

		// A missing service table is replaced by an empty map, so the sort and the loop below run
		// over nothing instead of failing.
		if (wi == null) {
			hmap_wi = new HashMap<String, WebServiceObject>();
		} else {
			hmap_wi = wi.getServices();
		}

		Iterator<String> ikeys_wi = hmap_wi.keySet().iterator();

		ArrayList<String> akeys_wi = new ArrayList<String>();

		while (ikeys_wi.hasNext()) akeys_wi.add(ikeys_wi.next());

		// Descending comparator: a1, a10 and a2 are listed as a2, a10, a1, because the comparison
		// goes character by character and is not numeric.
		Collections.sort(akeys_wi, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o2.compareTo(o1);
			}
		});

		HashMap<String, WebWorkflowObject> hmap_wc = null;

		// A missing workflow table gets the same empty-map treatment as the service table.
		if (wc == null) {
			hmap_wc = new HashMap<String, WebWorkflowObject>();
		} else {
			hmap_wc = wc.getWorkflows();
		}

		Iterator<String> ikeys_wc = hmap_wc.keySet().iterator();

		ArrayList<String> akeys_wc = new ArrayList<String>();

		while (ikeys_wc.hasNext()) akeys_wc.add(ikeys_wc.next());

		Collections.sort(akeys_wc, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o2.compareTo(o1);
			}
		});

		sb.append("<table>\r\n");

		// Shared by both loops, so workflow rows continue the service numbering: three listed
		// services and two workflows give rows 1 to 5.
		int cnt = 0;

		for (String k : akeys_wi) {

			boolean allowed = false;

			WebServiceObject wo = hmap_wi.get(k);

			ArrayList<String> aengines = wo.getEngines();

			for (String engine : aengines) {
				// The route path is matched to the engine names ignoring case, so /Soap matches an
				// engine named /soap.
				if (ro.getPath().equalsIgnoreCase(engine)) {
					allowed = true;
					break;
				}
			}

			if (allowed) {

				// Ensures one slash between the URI and the name: /ws with Orders and /ws/ with
				// Orders both give /ws/Orders?wsdl.
				String url = "<a href=\""
						+ (uri.endsWith("/") ? escapeHtml(uri) : escapeHtml(uri) + "/") + wo.getName()
						+ "?wsdl\">" + wo.getName() + "</a>";

				sb.append("<tr>");
				sb.append("<td>" + (++cnt) + ".</td>");
				sb.append("<td>" + url + "</td>");
				// Service rows carry a third column with the message map name, while the workflow
				// rows below have only two cells.
				sb.append("<td>" + wo.getMessageMapName() + "</td>");
				sb.append("</tr>");
			}
		}

		for (String k : akeys_wc) {

			boolean allowed = false;

			// Each workflow entry is read through the same getEngines and getName accessors as a
			// service entry.
			WebServiceObject wo = hmap_wc.get(k);

			ArrayList<String> aengines = wo.getEngines();

			for (String engine : aengines) {
				if (ro.getPath().equalsIgnoreCase(engine)) {
					allowed = true;
					break;
				}
			}

			if (allowed) {

				String url = "<a href=\""
						+ (uri.endsWith("/") ? escapeHtml(uri) : escapeHtml(uri) + "/") + wo.getName()
						+ "?wsdl\">" + wo.getName() + "</a>";

				sb.append("<tr>");
				sb.append("<td>" + (++cnt) + ".</td>");
				sb.append("<td>" + url + "</td>");
				sb.append("</tr>");
			}
		}

		sb.append("</table>\r\n");

		sb.append("</p>\r\n");

		sb.append("</body>\r\n");

		sb.append("</html>\r\n");

		// Content-Length is taken from this converted array, which is also the body handed to the
		// helper.
		byte[] bdata = StringTools.toByteArray(sb.toString());

		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/html\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

		// The same keep-alive value picks the Connection header and is passed to the helper, so
		// the two always agree.
		boolean isKeepAlive = ohttp.isKeepAlive();

		if (!isKeepAlive)
			ahead.add("Connection: close\r\n");
		else
			ahead.add("Connection: keep-alive\r\n");

		String method = ohttp.getMethod();
		boolean head = false;

		// Headers are identical for HEAD and GET, and only this flag tells them apart when it
		// reaches the helper.
		if (method != null && method.equalsIgnoreCase("HEAD")) head = true;

		return ResponseHelper.getResponseObjectFiles(ohttp, ahead,
				isKeepAlive, head, bdata);
	}

	/**
	 * Builds the SQL-service page. wi is dereferenced at once, so here a null table is not swapped
	 * for an empty map.
	 */
	public final static ResponseObject listWebSQLServices(
			WebSQLServiceTableImpl wi, RoutingObject ro, HTTPMessage ohttp)
			throws Exception {

		StringBuilder sb = new StringBuilder(12288);

		sb.append("<html>\r\n");

		sb.append("<head>\r\n");

		sb.append("<title>List of Web Services</title>\r\n");

		sb.append("<style type=\"text/css\">\r\n");

		sb.append("td{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");
		sb.append("th{font-family:Verdana, Helvetica, Arial; color:black; font-size:9pt; text-align:left;}\r\n");
		sb.append("p{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");

		sb.append("</style>\r\n");

		sb.append("</head>\r\n");

		sb.append("<body>\r\n");

		String host = ohttp.getHost();
		String uri = ohttp.getURI();

		sb.append("<p><b>List of Web Services for " + escapeHtml(host) + escapeHtml(uri) + "</b></p>\r\n");

		sb.append("<p>\r\n");

		HashMap<String, WebSQLServiceObject> hmap = wi.getSQLServices();

		Iterator<String> ikeys = hmap.keySet().iterator();

		ArrayList<String> akeys = new ArrayList<String>();

		while (ikeys.hasNext()) akeys.add(ikeys.next());

		// Rows run in descending key order, for example sales, orders, Audit, because uppercase
		// sorts below lowercase.
		Collections.sort(akeys, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o2.compareTo(o1);
			}
		});

		sb.append("<table>\r\n");

		int cnt = 0;

		for (String k : akeys) {

			boolean allowed = false;

			WebSQLServiceObject wo = hmap.get(k);

			ArrayList<String> aengines = wo.getEngines();

			for (String engine : aengines) {
				if (ro.getPath().equalsIgnoreCase(engine)) {
					allowed = true;
					break;
				}
			}

			if (allowed) {

				String url = "<a href=\""
						+ (uri.endsWith("/") ? escapeHtml(uri) : escapeHtml(uri) + "/") + wo.getName()
						+ "?wsdl\">" + wo.getName() + "</a>";

				sb.append("<tr>");
				// Numbering counts only matching entries, starting at 1.
				sb.append("<td>" + (++cnt) + ".</td>");
				sb.append("<td>" + url + "</td>");
				sb.append("<td>" + wo.getMessageMapName() + "</td>");
				sb.append("</tr>");
			}
		}

		sb.append("</table>\r\n");

		sb.append("</p>\r\n");

		sb.append("</body>\r\n");

		sb.append("</html>\r\n");

		byte[] bdata = StringTools.toByteArray(sb.toString());

		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/html\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

		boolean isKeepAlive = ohttp.isKeepAlive();

		if (!isKeepAlive)
			ahead.add("Connection: close\r\n");
		else
			ahead.add("Connection: keep-alive\r\n");

		String method = ohttp.getMethod();
		boolean head = false;

		if (method != null && method.equalsIgnoreCase("HEAD")) head = true;

		return ResponseHelper.getResponseObjectFiles(ohttp, ahead,
				isKeepAlive, head, bdata);
	}

	/*
	 * escapes request values before they are written into the HTML page
	 */
	private static String escapeHtml(String s) {
		// Null is returned unchanged. Each of & < > " ' becomes its entity, so "x" turns into
		// &quot;x&quot;, and all other characters are copied as they are.
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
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
