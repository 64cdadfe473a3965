/*
 * Runs as a worker thread that takes HTTP requests from a blocking queue, routes each one by URI
 * prefix to a handler, and puts the resulting response on a response queue. The handlers cover XML
 * message-map syncing, turning posted XML, JSON or form data into path/value rows, a page for
 * blocking and unblocking web services, field extraction from a file over a 5250 terminal session,
 * and static classpath resources. Every handler builds the same HTTP/1.1 header list: Connection
 * follows the request's keep-alive flag, and HEAD requests are flagged so the body is dropped.
 * Headers and body then go to ResponseHelper. An exception during routing is logged and the
 * request goes to the bad-request queue, and the loop runs until isEnd is set.
 */
package com.braledex.crossroads.iris.servers;

import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP302Redirect;
import com.braledex.crossroads.iris.tables.BlockedTableImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.iris.xmlsync.XMLSyncMessageMap;
import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.JSONTools;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.as400emulator.SocketObj;
import com.braledex.fenghuang.as400emulator.Tn5250Operations;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class ServerFunctions extends ThreadChild {

	/**
	 * Source of incoming requests; run waits on it with a timeout so it can still check isEnd.
	 */
	private HTTPQueueImpl q_blocking;
	/**
	 * Destination for every response that a handler builds.
	 */
	private ResponseQueueImpl q_parser_response;
	/**
	 * Receives a request together with the exception that stopped it from being handled.
	 */
	private BadRequestQueueImpl q_bad_request;
	private WebServiceTableImpl wi;
	private BlockedTableImpl bi;
	/**
	 * Maps a file extension to the Content-Type header line used for static resources.
	 */
	private MIMETableImpl mi;

	/**
	 * Pattern gives weekday, abbreviated month, day, year and 24-hour time; it is shared by every
	 * instance because it is static.
	 */
	private static SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("E, MMM dd, yyyy HH:mm:ss");

	public ServerFunctions(ThreadParentImpl ti, String name, String pi, HTTPQueueImpl q_blocking,
			ResponseQueueImpl q_parser_response, BadRequestQueueImpl q_bad_request, WebServiceTableImpl wi, BlockedTableImpl bi, MIMETableImpl mi) {
		super(ti, name, pi);
		this.q_blocking = q_blocking;
		this.q_parser_response = q_parser_response;
		this.q_bad_request = q_bad_request;
		this.wi = wi;
		this.bi = bi;
		this.mi = mi;
	}

	@Override
	public void run() {

		// SET THREAD PRIORITY.
		try {
			// A failure to raise priority is only logged; the thread carries on at its current
			// priority.
			setPriority(Thread.MAX_PRIORITY);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");

		while (!isEnd) {

			HTTPMessage ohttp = null;

			try {

				// GET RECORD FROM QUEUE.
				ohttp = q_blocking.dequeue(2 * 60 * 1000);

				if (ohttp != null) {

					ResponseObject oresp = null;
					String uri = ohttp.getURI();

					if (uri.startsWith("/postmmap.nio")) {

						byte[] bxml = null;

						// IF THE METHOD IS POST, PARSE THE DATA.
						String method = ohttp.getMethod();
						if (method.equalsIgnoreCase("POST")) {
							// Only POST bodies are synced; for other methods bxml stays null when
							// it is passed to displayXML.
							bxml = XMLSyncMessageMap.syncXML(ohttp.getData());
						}

						oresp = displayXML(ohttp, bxml);

					} else if (uri.startsWith("/parse.nio")) {

						ArrayList<String> afields = new ArrayList<String>();
						ArrayList<String> avalues = new ArrayList<String>();

						// IF THE METHOD IS POST, PARSE THE DATA.
						String method = ohttp.getMethod();
						if (method.equalsIgnoreCase("POST")) {
							byte[] bdata = ohttp.getData();

							// Sniffs at most the first 100 bytes to pick a format; for a 30-byte
							// body the probe buffer shrinks to 30 bytes so the copy stays in
							// range.
							byte[] btest = new byte[100];
							if (btest.length > bdata.length) {
								btest = new byte[bdata.length];
							}
							System.arraycopy(bdata, 0, btest, 0, btest.length);
							String stest = StringTools.toString(btest).trim();

							// A leading '<' after trimming means XML, a leading '{' means JSON,
							// and anything else is read as form data.
							if (stest.startsWith("<")) {

								XMLParser xmlp = new XMLParser(bdata);
								XMLElement eRoot = xmlp.getRootElement();
								parseXML(eRoot, afields, avalues);

							} else if (!stest.startsWith("{")) {

								String sdata = StringTools.toString(bdata);
								// Form data split on '&' and then '=': a body "a=1&b" gives fields
								// [a, b] and values ["1", ""], so both lists keep the same length.
								String[] apairs = StringTools.tokenize(sdata, "&");
								for (String spair : apairs) {
									String[] atokens = StringTools.tokenize(spair, "=");
									afields.add(atokens[0]);
									avalues.add((atokens.length > 1) ? atokens[1] : "");
								}

							} else {

								JSONParser jsonp = new JSONParser(bdata);
								JSONElement eRoot = jsonp.getRootElement();
								parseJSON(eRoot, afields, avalues);

							}

						}

						// Reached for every method; a non-POST request yields empty lists and a
						// data group with no entries.
						oresp = parsedData(ohttp, afields, avalues);

					} else if (uri.startsWith("/blocking.nio")) {

						oresp = displayPage(ohttp);

					} else if (uri.startsWith("/as400mmap.nio")) {

						String method = ohttp.getMethod();
						if (method.equalsIgnoreCase("POST")) {

							String ip = null;
							// Defaults to 23 when port_number is missing or does not parse as an
							// integer.
							int port = 23;
							boolean ssl = false;
							String device = null;
							String user = null;
							String pwd = null;
							String file = null;
							String lib = null;

							byte[] bdata = ohttp.getData();
							String sdata = StringTools.toString(bdata);
							String[] aprops = StringTools.tokenize(sdata, "&");

							for (String sprop : aprops) {
								String[] apair = StringTools.tokenize(sprop, "=");

								String key = apair[0];
								String val = (apair.length > 1) ? apair[1] : null;

								if (key.equalsIgnoreCase("ip_address")) {
									ip = val;
								} else if (key.equalsIgnoreCase("port_number")) {
									try {
										// A value that fails to parse leaves port at whatever it
										// held before, normally 23.
										port = (val != null) ? Integer.parseInt(val) : 23;
									} catch (Exception ex) {
									}
								} else if (key.equalsIgnoreCase("use_ssl")) {
									try {
										// SSL is forced only if port_number was already read as
										// 992 before use_ssl in the body, because the pairs are
										// handled in the order they arrive.
										if (port == 992) {
											ssl = true;
										} else {
											ssl = (val != null) ? Boolean.parseBoolean(val) : false;
										}
									} catch (Exception ex) {
									}
								} else if (key.equalsIgnoreCase("session_device")) {
									if (val != null) {
										device = null;
									}
								} else if (key.equalsIgnoreCase("username")) {
									if (val != null) {
										user = val;
									}
								} else if (key.equalsIgnoreCase("password")) {
									if (val != null) {
										pwd = val;
									}
								} else if (key.equalsIgnoreCase("file_lib")) {
									if (val != null) {
										lib = val;
									} else {
										lib = "*LIBL";
									}
								} else if (key.equalsIgnoreCase("file_name")) {
									if (val != null) {
										file = val;
									}
								}

							}

							SocketObj sock = null;
							Tn5250Operations machine = null;

							try {

								// An empty protocol string is passed when SSL is off, and "TLS"
								// when it is on.
								sock = new SocketObj(ip, Integer.toString(port), (ssl) ? "TLS" : "");

								machine = new Tn5250Operations(sock, user, pwd, device);

								// LOG INTO THE MACHINE....
								machine.login();

								// The target is formed as library/file, for example "*LIBL/MYFILE"
								// when file_lib was sent without a value.
								byte[] bxml = machine.extractFieldsDSPFFD(lib.trim() + "/" + file.trim());

								oresp = displayText(ohttp, bxml);

							} catch (Exception ex) {
								// The error is logged here rather than rethrown, so oresp stays
								// null and nothing is queued for this request.
								ErrorLogger.log(ex.getMessage(), ex, null);
							} finally {
								// Logout runs before the socket is closed, and each step swallows
								// its own errors so that a failed logout does not skip the close.
								if (machine != null) {
									try {
										machine.logout();
									} catch (Exception ex) {
									}
								}
								if (sock != null) {
									try {
										sock.closeSocket();
									} catch (Exception ex) {
									}
								}
							}

						} else {
							// Any method other than POST gets the login page from the classpath.
							oresp = loadResource(ohttp, "login.html");
						}

					} else if (uri.startsWith("/font-awesome")) {

						// Rejects any resource path containing "..". The throw reaches the outer
						// catch, which sends the request to the bad-request queue.
						if (uri.contains("..")) {
							throw new Exception("Invalid resource path.");
						}
						oresp = loadResource(ohttp, uri);

					}

					// A URI matching no prefix, or a handler that produced nothing, leaves oresp
					// null, and no response is queued.
					if (oresp != null) {
						q_parser_response.enqueue(oresp);
					}

				}

			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
				if (ohttp != null) {
					try {
						// Errors while queuing the bad request are swallowed so that one request
						// cannot stop the loop.
						q_bad_request.enqueue(new BadRequestObject(ohttp, ex));
					} catch (Exception fex) {
					}
				}
			}

		} // END OF QUEUE PROCESSING.

		// Runs once the loop sees isEnd, after the in-flight request has been handled.
		shutdownParent();
	}

	/**
	 * Walks the tree depth-first and records only leaf elements, appending the sanitized path and
	 * value at the same index in both lists so they stay parallel.
	 */
	private final void parseXML(XMLElement eElem, ArrayList<String> afields, ArrayList<String> avalues) throws Exception {
		ArrayList<XMLElement> aElems = eElem.getChildren();
		for (XMLElement eE : aElems) {

			if (eE.hasChild()) {
				parseXML(eE, afields, avalues);
			} else {
				String path = Sanitizer.sanitizeMultiNode(eE.getPath());
				afields.add(path);
				avalues.add(eE.getValue());
			}

		}
	}

	/**
	 * Same depth-first leaf walk as parseXML, but over the JSON tree; repeated keys produce
	 * repeated paths, which parsedData later uses to number groups.
	 */
	private final void parseJSON(JSONElement eElem, ArrayList<String> afields, ArrayList<String> avalues) throws Exception {

		ArrayList<JSONElement> aElems = eElem.getChildren();
		for (JSONElement eE : aElems) {

			if (eE.hasChild()) {
				parseJSON(eE, afields, avalues);
			} else {
				String path = Sanitizer.sanitizeMultiNode(eE.getPath());
				afields.add(path);
				avalues.add(eE.getValue());
			}

		}
	}

	/**
	 * Reads a classpath resource under the www folder and serves it with a one-hour cache lifetime
	 * (max-age=3600 seconds); a stream error is rethrown after the finally block closes the
	 * stream.
	 */
	private final ResponseObject loadResource(HTTPMessage ohttp, String uri) throws Exception {
		BufferedInputStream bis = null;
		byte[] bdata = new byte[0];
		try {
			// Accepts a path with or without a leading slash: "login.html" and "/login.html" both
			// become ".../www/login.html".
			String res = "com/braledex/crossroads/iris/www" + ((uri.startsWith("/")) ? uri : "/" + uri);
			bis = new BufferedInputStream(ClassLoader.getSystemResourceAsStream(res));
			byte[] buff = new byte[8192];
			int rc = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Copies in 8192-byte chunks until read returns -1 at end of stream.
			while ((rc = bis.read(buff, 0, buff.length)) > 0) {
				baos.write(buff, 0, rc);
			}
			bdata = baos.toByteArray();
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ex) {
				}
			}
		}

		// SEND RESPONSE.
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		// The extension is the text after the last '.', so "/font-awesome/css/x.css" looks up
		// "css"; a path with no dot passes the whole path.
		ahead.add(mi.getMIMEAsString(uri.substring(uri.lastIndexOf(".") + 1)));
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		// Content-Length is the full body size even for HEAD, where the helper receives the head
		// flag and drops the body.
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

		// SET KEEP ALIVE HEADER.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}

		// IF THIS IS A HEAD REQUEST, DROP THE BODY.
		boolean head = false;
		String method = ohttp.getMethod();
		if (method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}

		return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);
	}

	/**
	 * Emits a JSON object parsedData with a data array of {path, value, group} entries, one per
	 * field, in the order the fields were collected.
	 */
	private final ResponseObject parsedData(HTTPMessage ohttp, ArrayList<String> afields, ArrayList<String> avalues) throws Exception {

		// BUILD OUTPUT.
		JSONTools jsont = new JSONTools();
		jsont.openGroup();
		jsont.openGroup("parsedData");
		jsont.openDataGroup("data");

		// DETERMINE IF THERE IS A REPEATING FIELD.
		ArrayList<String> arepeat = new ArrayList<String>();
		String repeatField = null;
		// The repeating field is the first name that appears a second time; any fields seen after
		// that point are not scanned.
		for (int i = 0; i < afields.size(); i++) {
			String field = afields.get(i);
			if (arepeat.contains(field)) {
				// THIS IS THE REPEATING FIELD.
				repeatField = field;
				break;
			} else {
				arepeat.add(field);
			}
		}

		int group = 0;
		for (int i = 0; i < afields.size(); i++) {
			jsont.openGroup();

			String k = afields.get(i);
			String v = avalues.get(i);

			// Groups alternate 1,2,1,2 at each occurrence of the repeating field. For fields [h,
			// r/a, r/b, r/a, r/b], h gets 0, the first r/a and r/b get 1, and the second r/a and
			// r/b get 2.
			if (repeatField != null && repeatField.equals(k)) {
				if (group == 0) {
					// SET THIS GROUP TO 1.
					group = 1;
				} else if (group == 1) {
					// SET THIS GROUP TO 2.
					group = 2;
				} else {
					group = 1;
				}
			}

			String val = Sanitizer.sanitizeJSONValue(v);
			// A value with a backslash after its first character is URL-encoded in UTF-8 after
			// sanitizing.
			if (val.indexOf("\\") > 0) {
				val = URLEncoder.encode(val, "UTF-8");
			}

			jsont.appendPair("path", k, false);
			jsont.appendPair("value", val, false);
			// The true flag marks group as the last pair in its object.
			jsont.appendPair("group", group, true);
			// Passes true only for the final entry, telling the builder that no further entry
			// follows.
			jsont.closeGroup((i + 1 >= afields.size()) ? true : false);
		}
		// Closes the data array, then the parsedData group, then the outer object, in the reverse
		// order of opening.
		jsont.closeDataGroup(true);
		jsont.closeGroup(true);
		jsont.closeGroup(true);

		// JSON DATA.
		byte[] bdata = StringTools.toByteArray(jsont.getString());

		// SEND RESPONSE.
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: application/json\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

		// SET KEEP ALIVE HEADER.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}

		// IF THIS IS A HEAD REQUEST, DROP THE BODY.
		boolean head = false;
		String method = ohttp.getMethod();
		if (method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}

		return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);

	}

	/**
	 * Serves the synced message-map bytes as text/xml; bxml must be non-null because the
	 * Content-Length header reads its length.
	 */
	private final ResponseObject displayXML(HTTPMessage ohttp, byte[] bxml) throws Exception {

		// SEND RESPONSE.
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/xml\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bxml.length) + "\r\n");

		// SET KEEP ALIVE HEADER.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}

		// IF THIS IS A HEAD REQUEST, DROP THE BODY.
		boolean head = false;
		String method = ohttp.getMethod();
		if (method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}

		return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bxml);
	}

	/**
	 * Pretty-prints the extracted XML and serves it as plain text; the length is taken after
	 * re-encoding, so it matches the bytes actually sent.
	 */
	private final ResponseObject displayText(HTTPMessage ohttp, byte[] bxml) throws Exception {

		String sdata = StringTools.toString(bxml);
		sdata = StringTools.formatNiceXML(sdata);
		byte[] bdata = StringTools.toByteArray(sdata);

		// SEND RESPONSE.
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/plain\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

		// SET KEEP ALIVE HEADER.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}

		// IF THIS IS A HEAD REQUEST, DROP THE BODY.
		boolean head = false;
		String method = ohttp.getMethod();
		if (method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}

		return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);
	}

	/**
	 * Acts on the first point in the query string where both name and mode are set, then returns a
	 * 302 back to the request URI so the page reloads with the new state. Pairs after that point
	 * are ignored.
	 */
	private final ResponseObject displayPage(HTTPMessage ohttp) throws Exception {

		// PARSE THE QUERY DATA.
		String uri_ = ohttp.getParameters();
		// Without a query string, or without both name and mode, the method falls through and
		// shows the service table.
		if (uri_ != null && uri_.length() > 0) {
			ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
			PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
			ArrayList<String> afields_ = paired.getFields();
			ArrayList<String> avalues_ = paired.getValues();

			String name = null;
			String mode = null;
			for (int i = 0; i < afields_.size(); i++) {

				// DETERMINE WHAT WE HAVE...
				if (afields_.get(i).equalsIgnoreCase("name")) {
					name = avalues_.get(i);
				} else if (afields_.get(i).equalsIgnoreCase("mode")) {
					mode = avalues_.get(i);
				}
				if (name != null && mode != null) {
					// A mode other than block or unblock changes nothing but still redirects.
					if (mode.equalsIgnoreCase("block")) {
						// BLOCK FOR ONE WEEK.
						bi.blockURI(name.trim(), 604800000L);
					} else if (mode.equalsIgnoreCase("unblock")) {
						bi.unblockURI(name.trim());
					}

					// REDIRECT BACK TO THE PAGE.
					return HTTP302Redirect.getRedirect(ohttp, ohttp.getURI());
				}

			}
		}

		// LIST SERVICES.
		return listServices(ohttp);
	}

	private final ResponseObject listServices(HTTPMessage ohttp) throws Exception {

		// A single timestamp is taken so every row is judged blocked or not against the same
		// instant.
		long tstm = System.currentTimeMillis();

		// LIST OF SERVICES....
		StringBuilder sb = new StringBuilder(12288);

		sb.append("<table>\r\n");
		sb.append("<tr>\r\n");
		sb.append("<th>Web Service Name</th>\r\n");
		sb.append("<th>Message Map Name</th>\r\n");
		sb.append("<th>Blocked?</th>\r\n");
		sb.append("<th>Options</th>\r\n");
		sb.append("<th>Remarks</th>\r\n");
		sb.append("</tr>\r\n");

		HashMap<String, WebServiceObject> hmap = wi.getServices();
		Iterator<String> ikeys = hmap.keySet().iterator();
		ArrayList<String> alist = new ArrayList<String>();
		while (ikeys.hasNext()) {
			alist.add(ikeys.next());
		}

		// SORT THE LIST.
		Collections.sort(alist, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});

		for (String k : alist) {
			WebServiceObject wo = hmap.get(k);

			// CHECK TO SEE IF THIS SERVICE WAS BLOCKED.....
			boolean isBlocked = bi.isBlocked(wo.getName(), tstm);

			sb.append("<tr>\r\n");
			sb.append("<td>" + wo.getName() + "</td>\r\n");
			sb.append("<td>" + wo.getMessageMapName() + "</td>\r\n");
			sb.append("<td><center>" + ((isBlocked) ? "Yes" : "No") + "</center></td>\r\n");
			// Each row links back to this page with the action opposite to its current state:
			// Unblock when blocked, Block otherwise.
			sb.append("<td><center>" + ((isBlocked) ? "<a href=\"/blocking.nio?name=" + wo.getName() + "&mode=unblock\">Unblock</a>"
					: "<a href=\"/blocking.nio?name=" + wo.getName() + "&mode=block\">Block</a>") + "</center></td>\r\n");
			sb.append("<td>" + ((isBlocked) ? "Blocked until " + DATE_FORMAT_0.format(bi.getBlockedURI(wo.getName()).getExpires())
					: "Not blocked as of now " + DATE_FORMAT_0.format(tstm)) + "</td>\r\n");

			sb.append("</tr>\r\n");

		}

		sb.append("</table>\r\n");

		BufferedInputStream bis = null;
		byte[] bdata = new byte[0];
		try {
			bis = new BufferedInputStream(ClassLoader.getSystemResourceAsStream("com/braledex/crossroads/iris/www/blocking.html"));
			byte[] buff = new byte[8192];
			int rc = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((rc = bis.read(buff, 0, buff.length)) > 0) {
				baos.write(buff, 0, rc);
			}
			bdata = baos.toByteArray();
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ex) {
				}
			}
		}

		// INSERT THE WEB SERVICE TABLE INTO THE HTML PAGE.
		String sdata = StringTools.toString(bdata);
		// Placeholder "<%webservices%>" is 15 characters long, which is why the tail starts at x +
		// 15.
		int x = sdata.indexOf("<%webservices%>");
		// Substitution only happens when the placeholder is found after the first character;
		// otherwise the template bytes are served unchanged.
		if (x > 0) {
			StringBuilder sb_ = new StringBuilder();
			sb_.append(sdata.substring(0, x));
			sb_.append(sb.toString());
			sb_.append(sdata.substring(x + 15));
			bdata = StringTools.toByteArray(sb_.toString());
		}

		// An empty template, for example, is replaced with a short message so the response is
		// never an empty body.
		if (bdata == null || bdata.length == 0) {
			bdata = StringTools.toByteArray("No data to display.");
		}

		// SEND RESPONSE.
		ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/html\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

		// SET KEEP ALIVE HEADER.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}

		// IF THIS IS A HEAD REQUEST, DROP THE BODY.
		boolean head = false;
		String method = ohttp.getMethod();
		if (method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}

		return ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata);
	}
}
