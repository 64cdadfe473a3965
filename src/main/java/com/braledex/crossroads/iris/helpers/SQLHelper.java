/*
 * Turns web-service traffic into data for a SQL-backed service and back again, and builds the
 * insert payloads used to log field values. Requests arrive as SOAP or REST. Each is flattened
 * into a name/value map, topped up with configured additional data, optionally queued to the
 * transform log, and returned as a RequestWrapper. SQL results become a SOAP envelope (built by
 * getResponseHeader and getResponseBody) or a parser-rendered REST body. Inserts take one of three
 * forms: a field object, an XML document or a literal SQL statement. In every form, values equal
 * to CONST_IRIS_BYTE take their bytes, in order, from a parallel list.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ResponseWrapper;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebSQLServiceObject;
import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.SOAPParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.SQLResultWrapper;
import com.braledex.fenghuang.proprietary.SLSQLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SQLHelper {

	/**
	 * Each value equal to this marker takes the next entry of the byte list, so a row needs at
	 * least as many byte entries as it has markers; otherwise the list lookup throws
	 * IndexOutOfBoundsException.
	 */
	public final static String CONST_IRIS_BYTE = "*IRIS*BYTE*";

	/**
	 * The flags pick the form: with all three true it returns the field object; with isdb2 and
	 * mustusedb2 but no object support it returns the XML document; anything else gives literal
	 * SQL. dbname only matters in the SQL case.
	 */
	public final static SerializedSQLLogObject getSQLInsertStatement(boolean isdb2, boolean mustusedb2, boolean supportsObject, String dbname, String id, ArrayList<FieldDefinition> afds, ArrayList<byte[]> abvals, String[] vals) {
		SerializedSQLLogObject oLog = null;
		if (isdb2 && mustusedb2 && supportsObject)
			oLog = getSerializedLogObject(id, afds, vals, abvals);
		else if (isdb2 && mustusedb2)
			oLog = new SerializedSQLLogObject(getSQLPreparedInsertStatement(id, afds, vals, abvals), SerializedSQLLogObject.OUTPUT_TYPE_XML);
		else
			oLog = new SerializedSQLLogObject(getSQLInsertStatement(id, afds, vals, abvals, dbname), SerializedSQLLogObject.OUTPUT_TYPE_SQL);

		return oLog;
	}

	/**
	 * The type code picks the column type. 0 gives BLOB and 23 gives BOOLEAN. Any other code of 21
	 * or more gives CHAR, or CLOB when the length is 32767 or more. Codes 11 to 14 with a positive
	 * length give DECIMAL, and all the rest give INTEGER. Code 23 is tested before the 21-or-more
	 * range so it never becomes text.
	 */
	public final static SerializedSQLLogObject getSerializedLogObject(String id, ArrayList<FieldDefinition> afds, String[] vals, ArrayList<byte[]> abvals) {
		SerializedSQLLogObject oLog = new SerializedSQLLogObject(id, "INSERT");

		// Only the shorter of the two lists is walked; 5 values against 3 definitions yield 3
		// fields.
		int max = vals.length < afds.size() ? vals.length : afds.size();

		// Starts at -1 so the first marker reads byte entry 0.
		int abvals_cnt = -1;
		for (int i = 0; i < max; i++) {
			FieldDefinition fd = afds.get(i);
			String val = vals[i];

			String dataType = "";
			if (fd.getType() == 0) {
				dataType = "BLOB";
				// An empty, null or literal "null" blob is stored as the value "00".
				if (val == null || val.equalsIgnoreCase("null") || val.length() == 0) {
					val = "00";
				}
			} else if (fd.getType() == 23) {
				dataType = "BOOLEAN";
				// Only a real null defaults to "N" here; the text "null" is passed on as it is.
				if (val == null) {
					val = "N";
				}
			} else if (fd.getType() >= 21) {
				if (fd.getLength() >= 32767) {
					dataType = "CLOB";
				} else {
					dataType = "CHAR";
				}
				if (val == null || val.equalsIgnoreCase("null") || val.length() == 0) {
					val = "";
				}

				// Truncation runs before sanitizing: with length 5, "abcdefg" becomes "abcde".
				if (val.length() > fd.getLength())
					val = val.substring(0, fd.getLength());

				val = Sanitizer.sanitizeXMLValue(val);

			} else {
				if (fd.getType() >= 11 && fd.getType() <= 14 && fd.getLength() > 0) {
					dataType = "DECIMAL";
				} else {
					dataType = "INTEGER";
				}
				// An empty or null number becomes "0".
				if (val == null || val.length() == 0) {
					val = "0";
				}
			}
			byte[] bval = null;
			// Every branch above has replaced null, so val is non-null here. The marker text
			// itself is still passed as the value, next to its bytes.
			if (val.equals(CONST_IRIS_BYTE)) {
				abvals_cnt++;
				bval = abvals.get(abvals_cnt);
			}
			oLog.addField(dataType, fd.getLength(), val, bval);
		}

		return oLog;
	}

	/**
	 * Writes an Iris/SQL/Insert document with one Data element per field, whose Id is the field's
	 * position. Unlike the object form, a marker is replaced by its bytes as text before the type
	 * defaults run, so a null byte entry then falls through to those defaults.
	 */
	public final static String getSQLPreparedInsertStatement(String id, ArrayList<FieldDefinition> afds, String[] vals, ArrayList<byte[]> abvals) {
		// The capacity is only an initial size; the builder grows past it.
		StringBuilder sb = new StringBuilder(65535);

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<Iris><SQL><Insert Table=\"" + id + "\">");

		int max = vals.length < afds.size() ? vals.length : afds.size();

		int abvals_cnt = -1;
		for (int i = 0; i < max; i++) {
			sb.append("<Data Id=\"" + i + "\" ");
			FieldDefinition fd = afds.get(i);
			String val = vals[i];
			// The null check is needed because markers are resolved before any default has
			// replaced null.
			if (val != null && val.equals(CONST_IRIS_BYTE)) {
				abvals_cnt++;
				byte[] bval = abvals.get(abvals_cnt);
				if (bval == null) {
					val = null;
				} else {
					// Produces the text form of the bytes; the literal-SQL form writes this same
					// text inside hex-literal syntax.
					val = StringTools.unpackHex(bval);
				}
			}
			if (fd.getType() == 0) {
				sb.append("Type=\"BLOB\" Length=\"" + fd.getLength() + "\">");
				if (val == null || val.equalsIgnoreCase("null") || val.length() == 0) {
					val = "00";
				}
			} else if (fd.getType() == 23) {
				// No default is applied for booleans in this form, and the value is not sanitized.
				sb.append("Type=\"BOOLEAN\">");
			} else if (fd.getType() >= 21) {
				if (fd.getLength() >= 32767) {
					sb.append("Type=\"CLOB\" Length=\"" + fd.getLength() + "\">");
				} else {
					sb.append("Type=\"CHAR\" Length=\"" + fd.getLength() + "\">");
				}
				if (val == null || val.equalsIgnoreCase("null") || val.length() == 0) {
					val = "";
				}

				if (val.length() > fd.getLength())
					val = val.substring(0, fd.getLength());

				val = Sanitizer.sanitizeXMLValue(val);

			} else {
				if (fd.getType() >= 11 && fd.getType() <= 14 && fd.getLength() > 0) {
					sb.append("Type=\"DECIMAL\" Length=\"" + fd.getLength() + "\">");
				} else {
					sb.append("Type=\"INTEGER\" Length=\"" + fd.getLength() + "\">");
				}
				if (val == null || val.length() == 0) {
					val = "0";
				}
			}
			sb.append(val + "</Data>");
		}

		sb.append("</Insert></SQL></Iris>");

		return sb.toString();
	}

	/**
	 * Builds "insert into <id> values(...)" with one literal per field, in definition order, and
	 * no column list.
	 */
	public final static String getSQLInsertStatement(String id, ArrayList<FieldDefinition> afds, String[] vals, ArrayList<byte[]> abvals, String dbname) {
		StringBuilder sb = new StringBuilder(65535);
		sb.append("insert into " + id + " values(");

		int max = vals.length < afds.size() ? vals.length : afds.size();

		int abvals_cnt = -1;
		for (int i = 0; i < max; i++) {
			FieldDefinition fd = afds.get(i);
			String val = vals[i];
			if (val != null && val.equals(CONST_IRIS_BYTE)) {
				abvals_cnt++;
				byte[] bval = abvals.get(abvals_cnt);
				if (bval == null) {
					val = null;
				} else {
					val = StringTools.unpackHex(bval);
				}
			}
			if (fd.getType() == 0) {
				// Unlike the other forms, an empty blob is not replaced by "00"; only null becomes
				// SQL null.
				if (val != null) {
					// A dbname containing "Microsoft SQL" gives the 0x… literal; any other or null
					// dbname gives x'…'.
					if (dbname != null && dbname.indexOf("Microsoft SQL") >= 0)
						sb.append("0x" + val + ",");
					else
						sb.append("x'" + val + "',");
				} else {
					sb.append("null,");
				}
			} else if (fd.getType() == 23) {
				if (val == null) {
					val = "N";
				}
				// Null or "N" in any case gives FALSE; every other value, including "Y" or
				// "false", gives TRUE.
				if (val.equalsIgnoreCase("N")) {
					sb.append("FALSE,");
				} else {
					sb.append("TRUE,");
				}
			} else if (fd.getType() >= 21) {
				if (val == null) {
					val = "";
				}
				if (val.length() > fd.getLength())
					val = val.substring(0, fd.getLength());

				// Quotes are replaced after truncation, so the result can exceed the field length:
				// "it's" becomes "it&apos;s".
				if (val.indexOf("'") >= 0)
					val = val.replaceAll("'", "&apos;");

				sb.append("'" + val + "',");
			} else {
				// Numbers are written unquoted, and an empty or null number becomes 0.
				if (val == null || val.length() == 0) {
					val = "0";
				}
				sb.append(val + ",");
			}
		}

		String sql = sb.toString();

		// Drops the comma after the last value before closing the parenthesis.
		return sql.substring(0, sql.length() - 1) + ")";
	}

	/**
	 * Flattens the SOAP body into a map and then applies the service's additional data. Here
	 * additional data overwrites SOAP values of the same name, unlike the REST path. The system
	 * map handed to the wrapper is empty.
	 */
	public final static RequestWrapper processSOAPSQL(String enginename, String wstype, ParseableObject po, WebSQLServiceObject wo, TransformLogQueueImpl li, String ip, String port, String forwardedfor, String uri, String reference, String count, String node, String requestedWith, String maxAllowedPerRequest, String correlationId, String messageId, String messageSequence) throws Exception {
		long start = System.currentTimeMillis();

		HTTPMessage ohttp = po.getHttpMessage();

		HashMap<String, String> hmap = new HashMap<>();

		SOAPParser soapparser = new SOAPParser(po.getHttpMessage().getData());

		HashMap<String, String> hsoap = soapparser.getValues();

		Iterator<String> ikeys = hsoap.keySet().iterator();
		while (ikeys.hasNext()) {
			String key = ikeys.next();
			String val = hsoap.get(key);
			// Keys are trimmed but values are not. If two keys trim to the same name, the later
			// one in HashMap iteration order wins.
			hmap.put(key.trim(), val);
		}

		ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
		for (AdditionalDataObject add : woaadds) {
			// A fixed value takes precedence over a source. An entry with neither is skipped.
			if (add.getValue() != null)
				hmap.put(add.getName(), add.getValue());
			else if (add.getSource() != null) {
				// X-Reference, X-Count and X-Node read the message's reference, counter and node.
				// Any other source is used as a header name.
				if (add.getSource().equalsIgnoreCase("X-Reference")) {
					hmap.put(add.getName(), ohttp.getReference());
				} else if (add.getSource().equalsIgnoreCase("X-Count")) {
					hmap.put(add.getName(), ohttp.getCounter());
				} else if (add.getSource().equalsIgnoreCase("X-Node")) {
					hmap.put(add.getName(), ohttp.getNode());
				} else {
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}

		// Logging happens only when a queue is supplied, and this entry also carries the SOAP
		// control object.
		if (li != null) {
			TransformLogObject to = new TransformLogObject(enginename, wstype, "SQL", wo.getName(), wo.getMessageMapName(), null, false, false, null, null, null, hmap, null, null, null, ip, port, forwardedfor, uri, reference, count, node, requestedWith, -1, -1, soapparser.getControlObject(), null, null, null);
			li.enqueue(to);
		}

		long end = System.currentTimeMillis();
		// start and end bracket the parsing so the wrapper carries its elapsed time.
		return new RequestWrapper(new HashMap<>(), hmap, wo.getMessageMapName(), wo.getName(), "", requestedWith, maxAllowedPerRequest, correlationId, messageId, messageSequence, null, null, 0, start, end, wo.getRequestIDTree(), wo.getResponseIDTree());
	}

	public final static ResponseWrapper processSOAPSQLResponse(String enginename, String wstype, HTTPMessage ohttp, WebSQLServiceObject wo, SLSQLParser parser, String soapErrorCode, String soapErrorText, SQLResultWrapper sql, TransformLogQueueImpl li, String ip, String port, String forwardedfor, String uri, String reference, String count, String node, String requestedWith, long xtcpwrite, long xtcpread) throws Exception {
		long start = System.currentTimeMillis();

		DefinitionWrapper dw_rsp = null;
		MessageDefinition[] rsp = null;

		// The output layout comes from the message map name with "O" appended.
		dw_rsp = parser.loadBackMessageDefinition(wo.getMessageMapName() + "O", null, 0);
		rsp = dw_rsp.getMessageDefinitions();

		// A negative value means there are no records and the body is left empty. Otherwise
		// occurs+1 rows are requested, so 2 asks for up to 3 rows.
		int occurs = sql.getOccurs();

		// The service name must contain "Service": "CustomerService" gives the element
		// getCustomerResponse. Without it, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int n = wo.getName().indexOf("Service");
		String ns = wo.getName().substring(0, n) + "Response";

		StringBuilder sb = new StringBuilder(65536);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<soap:Body>");
		sb.append("<ns2:get" + ns + " xmlns:ns2=\"http://sql.services.soap.fenghuang.vendor.example/\">");
		sb.append("<response>");
		sb.append("<responseHeader>");

		// The header holds only the synthetic record-count field from getResponseHeaderFields.
		getResponseHeader(sb, sql.getMappedDefinition(), getResponseHeaderFields(wo));

		sb.append("</responseHeader>");

		if (occurs >= 0) {
			sb.append("<responseBody>");
			// Only the first output message definition's fields shape each row.
			ArrayList<FieldDefinition> afds = rsp[0].getFields();
			getResponseBody(sb, parser, sql.getMappedDefinition(), afds, occurs + 1, true);
			sb.append("</responseBody>");
		} else {
			sb.append("<responseBody />");
		}

		sb.append("</response>");
		sb.append("</ns2:get" + ns + ">");
		sb.append("</soap:Body>");
		sb.append("</soap:Envelope>");

		byte[] boutput = StringTools.toByteArray(sb.toString());

		// The response log entry carries metadata and the TCP timings but no payload.
		if (li != null) {
			TransformLogObject to = new TransformLogObject(enginename, wstype, "SQL", wo.getName(), wo.getMessageMapName(), null, true, false, null, null, null, null, null, null, null, ip, port, forwardedfor, uri, reference, count, node, requestedWith, xtcpwrite, xtcpread, null, null, null, null);
			li.enqueue(to);
		}

		long end = System.currentTimeMillis();
		return new ResponseWrapper(boutput, start, end);
	}

	/**
	 * Writes one element for the first field, with the value mapped under "sql/count". The map
	 * must contain that key, or md.getValue() throws NullPointerException. The element is named
	 * after the first alias when one exists, so the synthetic field gives recordCount. A null
	 * value becomes "0". Unlike body values, this value is not sanitized.
	 */
	public final static void getResponseHeader(StringBuilder sb, HashMap<String, MappedDefinition> hmap, ArrayList<FieldDefinition> afds) throws Exception {
		FieldDefinition fd = afds.get(0);
		MappedDefinition md = hmap.get("sql/count");

		String val = md.getValue();
		String nam = fd.getId();
		ArrayList<String> aalias = fd.getAlias();
		if (aalias.size() > 0)
			nam = aalias.get(0);

		if (val != null) {
			String fmt = fd.getFormat();
			if (fmt != null && fmt.startsWith("mask://")) {
				fmt = fmt.substring(7);
				if (fd.getType() < 21 && fd.getType() >= 11) {
					val = Masking.mask(false, fd.getLength(), fd.getDecimal(), fmt, val);
				} else {
					val = Masking.mask(true, fd.getLength(), fd.getDecimal(), fmt, val);
				}
			} else {
				val = StringTools.trimRight(val);
			}
		} else {
			val = "0";
		}

		sb.append("<" + nam + ">" + val + "</" + nam + ">");
	}

	/**
	 * Finds the highest "_@n" suffix among the keys and writes min(occurs, highest+1) rows. For
	 * keys NAME_@0 and NAME_@1 with occurs 3, that is 2 rows. With no indexed keys, one row is
	 * allowed.
	 */
	public final static void getResponseBody(StringBuilder sb, SLSQLParser parser, HashMap<String, MappedDefinition> hmap, ArrayList<FieldDefinition> afds, int occurs, boolean repeatable) throws Exception {

		int max = -1;
		int pos = -1;

		Iterator<String> ikeys = hmap.keySet().iterator();
		while (ikeys.hasNext()) {
			String k = ikeys.next();
			// pos > 0 requires a name before the marker, so a key starting with "_@" is ignored.
			if ((pos = k.indexOf("_@")) > 0) {
				// A suffix that does not parse as a number is skipped silently.
				try {
					int n = Integer.parseInt(k.substring(pos + 2).trim());
					if (n > max) {
						max = n;
					}
				} catch (Exception e) {

				}
			}
		}

		if (max < 0)
			max = 1;
		else
			max++;

		int occurs_ = occurs > max ? max : occurs;

		for (int i = 0; i < occurs_; i++) {
			if (repeatable) {
				sb.append("<responseSubBody>");
			}

			for (FieldDefinition fd : afds) {
				String id = fd.getId();
				ArrayList<String> aalias = fd.getAlias();
				if (aalias != null && aalias.size() > 0) {
					id = aalias.get(0);
				}

				String val = null;

				// The lookup uses the field id, while the element name uses the first alias.
				MappedDefinition md = hmap.get("sql/record/" + fd.getId() + "_@" + Integer.toString(i));
				if (md != null) {
					val = md.getValue();
				}

				// A field with no mapped value is omitted from the row rather than written empty.
				if (val != null) {
					String fmt = fd.getFormat();
					if (fmt != null && fmt.startsWith("mask://")) {
						fmt = fmt.substring(7);
						if (fd.getType() < 21 && fd.getType() >= 11) {
							val = Masking.mask(false, fd.getLength(), fd.getDecimal(), fmt, val);
						} else {
							val = Masking.mask(true, fd.getLength(), fd.getDecimal(), fmt, val);
						}
					} else {
						val = StringTools.trimRight(val);
					}
					// Sanitizing runs after masking or right-trimming, on the final text.
					sb.append("<" + id + ">" + Sanitizer.sanitizeXMLValue(val) + "</" + id + ">");
				}
			}

			if (repeatable) {
				sb.append("</responseSubBody>");
			}
		}
	}

	/**
	 * Builds the data map from query parameters, then from the body for POST or PUT, then from
	 * additional data. Keys starting with "__" go, prefix kept, into the system map. A single "_"
	 * is stripped. A leading "." marks repeated keys that get indexed suffixes. Additional data
	 * only fills names still missing.
	 */
	public final static RequestWrapper processRESTSQL(String enginename, String wstype, ParseableObject po, WebSQLServiceObject wo, ArrayList<AdditionalDataObject> aadds, TransformLogQueueImpl li, String ip, String port, String forwardedfor, String uri, String reference, String count, String node, String requestedWith, String maxAllowedPerRequest, String correlationId, String messageId, String messageSequence) throws Exception {
		long start = System.currentTimeMillis();

		HTTPMessage ohttp = po.getHttpMessage();

		HashMap<String, String> hmap = new HashMap<>();
		HashMap<String, String> hsys = new HashMap<>();
		HashMap<String, Integer> hkey = new HashMap<>();

		int highoccurs = -1;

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
					// If sanitizing fails, the raw value is kept.
					val = Sanitizer.sanitizeHTTPValue(val, "UTF-8");
				} catch (Exception e) {
					/* proceed */}

				if (key != null) {
					if (key.startsWith("__")) {
						hsys.put(key, val);
					} else if (key.startsWith("_")) {
						hmap.put(key.substring(1).trim(), val);
					} else {
						if (key.startsWith(".")) {
							String keyx = key.substring(1);
							int nn = 0;
							// Counts occurrences per key: ".item=a&.item=b" stores item_@0=a and
							// item_@1=b.
							Integer ii = hkey.remove(keyx);
							if (ii != null) {
								nn = ii;
								nn++;
							}
							hkey.put(keyx, nn);

							hmap.put(keyx.trim() + "_@" + Integer.toString(nn), val);
							if (nn > highoccurs)
								highoccurs = nn;
						} else {
							hmap.put(key.trim(), val);
						}
					}
				}
			}
		}

		String method = ohttp.getMethod();
		if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
			String typ = ohttp.getContentType();
			// The type is matched by suffix, so "text/xml" and "application/xml" both parse as
			// XML. A type with trailing parameters, such as "; charset=UTF-8", matches none of
			// these branches. Body entries overwrite query entries of the same name through
			// putAll.
			if (typ.endsWith("xml")) {
				XMLParser xmlp = new XMLParser(po.getHttpMessage().getData());
				XMLElement eRoot = xmlp.getRootElement();
				hmap.putAll(AbstractRESTHelper.getAllElementsXML(eRoot));
			} else if (typ.endsWith("json")) {
				JSONParser jsonp = new JSONParser(po.getHttpMessage().getData());
				JSONElement eRoot = jsonp.getRootElement();
				hmap.putAll(AbstractRESTHelper.getAllElementsJSON(eRoot));
			} else if (typ.equalsIgnoreCase("application/x-www-form-urlencoded")) {
				String data_ = StringTools.toString(po.getHttpMessage().getData());
				String[] tokens = StringTools.tokenize(data_, "&");
				for (String token : tokens) {
					String[] tokenized = StringTools.tokenize(token, "=");
					// Only tokens that split into exactly two parts are kept. Their keys are
					// neither trimmed nor checked for prefixes.
					if (tokenized.length == 2) {
						String val = Sanitizer.sanitizeHTTPValue(tokenized[1], "UTF-8");
						hmap.put(tokenized[0], val);
					}
				}
			}
		}

		ArrayList<AdditionalDataObject> woaadds = wo.getAdditionalData();
		for (AdditionalDataObject add : woaadds) {
			// Values from the request win over configured ones. The service list runs before the
			// caller's list, so the service wins when both name the same entry. X-Node has no
			// special case here and is read as a header.
			if (hmap.containsKey(add.getName()))
				continue;
			if (add.getValue() != null)
				hmap.put(add.getName(), add.getValue());
			else if (add.getSource() != null) {
				if (add.getSource().equalsIgnoreCase("X-Reference")) {
					hmap.put(add.getName(), ohttp.getReference());
				} else if (add.getSource().equalsIgnoreCase("X-Count")) {
					hmap.put(add.getName(), ohttp.getCounter());
				} else {
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}
		for (AdditionalDataObject add : aadds) {
			if (hmap.containsKey(add.getName()))
				continue;
			if (add.getValue() != null)
				hmap.put(add.getName(), add.getValue());
			else if (add.getSource() != null) {
				if (add.getSource().equalsIgnoreCase("X-Reference")) {
					hmap.put(add.getName(), ohttp.getReference());
				} else if (add.getSource().equalsIgnoreCase("X-Count")) {
					hmap.put(add.getName(), ohttp.getCounter());
				} else {
					hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
				}
			}
		}

		if (li != null) {
			// The logged input is the body, or the query string when the body is empty. Read
			// failures only leave it null.
			byte[] binp = null;
			try {
				binp = ohttp.getData();
				if (binp == null || binp.length == 0) {
					String sparam = ohttp.getParameters();
					if (sparam != null && sparam.length() > 0)
						binp = StringTools.toByteArray(sparam);
				}
			} catch (Exception e1) {
				/* proceed */}
			TransformLogObject to = new TransformLogObject(enginename, wstype, "SQL", wo.getName(), wo.getMessageMapName(), null, false, false, null, null, binp, hmap, null, binp, null, ip, port, forwardedfor, uri, reference, count, node, requestedWith, -1, -1, null, null, null, null);
			li.enqueue(to);
		}

		long end = System.currentTimeMillis();
		return new RequestWrapper(hsys, hmap, wo.getMessageMapName(), wo.getName(), "", requestedWith, maxAllowedPerRequest, correlationId, messageId, messageSequence, null, null, 0, start, end, wo.getRequestIDTree(), wo.getResponseIDTree());
	}

	public final static ResponseWrapper processRESTSQLResponse(String enginename, String wstype, HTTPMessage ohttp, WebSQLServiceObject wo, SLSQLParser parser, SQLResultWrapper sql, String type, TransformLogQueueImpl li, String ip, String port, String forwardedfor, String uri, String reference, String count, String node, String requestedWith, long xtcpwrite, long xtcpread, boolean showstacktrace) throws Exception {
		long start = System.currentTimeMillis();

		byte[] boutput = null;

		String alias_ = "Y";

		// alias_ is fixed at "Y", so the alias flag passed to the parser is always true.
		boutput = parser.getResponse(sql, type, alias_.equalsIgnoreCase("N") ? false : true, showstacktrace);

		if (li != null) {
			TransformLogObject to = new TransformLogObject(enginename, wstype, "SQL", wo.getName(), wo.getMessageMapName(), null, true, false, "C", null, boutput, null, null, boutput, null, ip, port, forwardedfor, uri, reference, count, node, requestedWith, xtcpwrite, xtcpread, null, null, null, null);
			li.enqueue(to);
		}

		long end = System.currentTimeMillis();
		return new ResponseWrapper(boutput, start, end);
	}

	/**
	 * Loads the "I" and "O" definitions and renders a WSDL. The endpoint uses the external host
	 * when one is given, else the request host, followed by the request URI. Request fields may be
	 * absent, but at least one output definition is required.
	 */
	public final static ResponseObject getSQLWSDL(String exthost, SLSQLParser parser, WebSQLServiceObject wo, HTTPMessage ohttp, boolean gzip, int gzipsize) throws Exception {

		DefinitionWrapper dw_req = null;
		DefinitionWrapper dw_rsp = null;

		MessageDefinition[] req = null;
		MessageDefinition[] rsp = null;

		dw_req = parser.loadBackMessageDefinition(wo.getMessageMapName() + "I", null, 0);
		req = dw_req.getMessageDefinitions();

		dw_rsp = parser.loadBackMessageDefinition(wo.getMessageMapName() + "O", null, 0);
		rsp = dw_rsp.getMessageDefinitions();

		String wsdl = SOAPMBASEHelper.getWSDL("sql.services.soap.fenghuang.vendor.example/", wo.getName(), (exthost == null ? ohttp.getHost() + ohttp.getURI() : exthost + ohttp.getURI()), null, getResponseHeaderFields(wo), req != null && req.length > 0 ? req[0].getFields() : null, null, rsp[0].getFields(), null, null, null);

		byte[] bdata = StringTools.toByteArray(wsdl);

		ArrayList<String> ahead = new ArrayList<>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/xml\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
		// The length is taken from the uncompressed WSDL bytes.
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}

		String method = ohttp.getMethod();
		boolean head = false;
		// A HEAD request is flagged so the response helper can take it into account.
		if (method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}

		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
	}

	/**
	 * Wraps arbitrary bytes in a 200 response that must not be cached, reusing the WSDL response
	 * helper.
	 */
	public final static ResponseObject makeHTTPResponse(HTTPMessage ohttp, MIMETableImpl mi, int gzipsize, boolean gzip, byte[] bdata, String sext) {
		ArrayList<String> ahead = new ArrayList<>();
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");

		// sext is added as a complete header line, CRLF included. When it is null, the MIME
		// table's "*" entry is used, and octet-stream is the last fallback.
		if (sext == null) {
			sext = mi.getMIMEAsString("*");
		}
		if (sext == null) {
			sext = "Content-Type: application/octet-stream\r\n";
		}
		ahead.add(sext);

		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");

		boolean isKeepAlive = ohttp.isKeepAlive();
		if (!isKeepAlive) {
			ahead.add("Connection: close\r\n");
		} else {
			ahead.add("Connection: keep-alive\r\n");
		}

		String method = ohttp.getMethod();
		boolean head = false;
		if (method != null && method.equalsIgnoreCase("HEAD")) {
			head = true;
		}

		return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
	}

	public final static ArrayList<FieldDefinition> getInputFieldDefinitions(SLSQLParser parser, WebSQLServiceObject wo) throws Exception {

		DefinitionWrapper dw_rsp = null;
		MessageDefinition[] rsp = null;

		String name = wo.getMessageMapName();
		// Falls back to the service name when the map name is null or empty; the other loaders
		// here apply no such fallback.
		if (name == null || (name != null && name.length() == 0)) {
			name = wo.getName();
		}

		dw_rsp = parser.loadBackMessageDefinition(name + "I", null, 0);
		rsp = dw_rsp.getMessageDefinitions();

		return rsp[0].getFields();
	}

	/**
	 * Returns a single count field aliased recordCount, with type code 11, so getResponseHeader
	 * masks it with false, as a number.
	 */
	private final static ArrayList<FieldDefinition> getResponseHeaderFields(WebSQLServiceObject wo) {
		ArrayList<FieldDefinition> afdsh = new ArrayList<>();
		ArrayList<String> count_aliases = new ArrayList<>();
		count_aliases.add("recordCount");
		afdsh.add(new FieldDefinition(wo.getMessageMapName(), "count", count_aliases, null, null, 11, 9, 0, null, null, 10020, null, (byte) 0, null, null, null, null, false, null));
		return afdsh;
	}

}
