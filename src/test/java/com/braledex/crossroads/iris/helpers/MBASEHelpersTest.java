/*
 * Drives MBASE host jobs end to end on the message maps under PATH. A front REST request becomes
 * EBCDIC host bytes, and fixed-width EBCDIC host replies built by header() and reply() become
 * JSON, XML or SOAP through RESTMBASEHelper, SOAPMBASEHelper and the parser itself. Each test
 * builds its own parser from parser(), so tests share no parser state. Every reply uses one
 * 71-character header layout, and the assertions depend on those field widths, the zoned record
 * count and the status text.
 */
package com.braledex.crossroads.iris.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformRequest;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformResponse;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLGEParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

/**
 * MBASE web service jobs through the helpers, on the message maps of CBI/phoenix_cfg/mbase.
 */
class MBASEHelpersTest {

	/**
	 * PATH goes to both parser constructors as the directory of message maps. SERVICE names the
	 * service in the URIs, in the WebServiceObject and in each parser call.
	 */
	private static final String PATH = "CBI/phoenix_cfg/mbase";
	private static final String SERVICE = "CustomerInquiryService";

	/**
	 * Builds a new SLMBASEParser on each call, with the same node names and Cp037 encoding each
	 * time.
	 */
	private static SLMBASEParser parser() {
		// as ApostleLoaderAbs.getParser with the engine's PhoenixProperties
		return new SLMBASEParser(PATH, null, false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "I13TRCD",
				"E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "I13RRNO", "Cp037", null);
	}

	/** EBCDIC zoned decimal, positive sign in the last digit (as the host writes it) */
	private static String zoned(int n) {
		// Two digits of n / 10, then the letter for n % 10: zoned(2) gives "00B", zoned(0) gives
		// "00{" and zoned(5) gives "00E". An n above 999 widens the result past three characters,
		// and a negative n makes charAt throw.
		return String.format("%02d", n / 10) + "{ABCDEFGHI".charAt(n % 10);
	}

	/** host header: sid, did, trcd, status, host reference, records (zoned), more, search key, user, method, response */
	private static String header(String status, int records, String more, String key) {
		// The field widths are 8, 8, 8, 8, 12, 3, 1, 10, 8, 1 and 4, which is 71 characters in
		// all. The record count sits at 44–46, the more flag at 47 and the search key at 48–57.
		// String.format pads short values but does not cut long ones, so an over-long value would
		// shift every later field.
		return String.format("%-8s%-8s%-8s%-8s%-12s%s%-1s%-10s%-8s%-1s%-4s", "IRIS", "HOST", "CI0100", status, "REF000000001",
				zoned(records), more, key, "USR1", "F", "0000");
	}

	/**
	 * The header and the body are joined first and converted to Cp037 as one string; each test
	 * sets the body widths in its own format string.
	 */
	private static byte[] reply(String status, int records, String more, String key, String body) {
		return StringTools.toCp037ByteArray(header(status, records, more, key) + body);
	}

	/**
	 * Only engine, prefer and data vary between calls, and engine also builds the URI
	 * "/engine/SERVICE". The prefer value, "json" or "xml", matches the output the calling test
	 * then expects.
	 */
	private static EPObject endpoint(String engine, String prefer, byte[] data) {
		return new EPObject(engine, prefer, "CI0100", "localhost", "127.0.0.1", "5000", null, null, "/" + engine + "/" + SERVICE, "GET", null, "REF", "1", null,
				0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, null, data, null, 0, true, SERVICE, 0, null, null, null, null, null, null, null, null,
				new HashMap<String, String>(), null, null, null, null, null, null);
	}

	/**
	 * Runs one request both ways. The REST query string becomes host bytes, then a two-record host
	 * reply becomes JSON, and the same reply becomes a SOAP body next to the WSDL of the same
	 * WebServiceObject.
	 */
	@Test
	void restAndSoapJob() throws Exception {
		SLMBASEParser parser = parser();
		parser.setUseLastCache(false);
		// The query string carries customerNumber for the body and _E13USER, the same name the
		// parser is given for its user node; its value USR1 ends up in the user field of the host
		// header.
		HTTPMessage ohttp = new HTTPMessage("localhost", true, null, "/EBREST/" + SERVICE, "HTTP/1.1", "GET", null, null, null, null, null,
				"customerNumber=12345&_E13USER=USR1", 0L, 0L, "127.0.0.1", "5000", null, null, null, null, null, null, null, null, null, null,
				new HashMap<String, String>(), null, null, null);
		ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
		// The transaction code is supplied as additional data under the parser's transaction code
		// node, and CI0100 then shows up in the third header field of the built request.
		aadds.add(new AdditionalDataObject(parser.getTransactionCodeNode(), null, "CI0100"));
		WebServiceObject wo = new WebServiceObject(null, SERVICE, "CI0100", aadds, 55000, null, null, true);

		// ServerWSRequest: front request to host bytes
		byte[] bout = RESTMBASEHelper.processRESTMBASE(new BeanTransformRequest(ohttp, new ParseableObject(null, wo, ohttp), wo,
				new ArrayList<AdditionalDataObject>(), parser, "EBREST", "REST", false, null)).getData();
		// The expected request follows the 71-character header layout, then the body. Sid and did
		// are blank (16 characters), then CI0100, then status and reference as one 20-wide run
		// holding "/". Next come a zero count "00{", flag "N" padded with the blank key to 11,
		// user USR1, and 5 blanks for method and response. The body is customerNumber padded to
		// 10, then "0001".
		assertEquals(String.format("%-16s%-8s%-20s%s%-11s%-8s%-5s%-10s%-4s", "", "CI0100", "/", zoned(0),
				"N", "USR1", "", "12345", "0001"), StringTools.fromCp037ByteArray(bout));

		// ServerWSResponse: host reply to JSON
		byte[] reply = reply("/OK", 2, "N", "", String.format("%-20s%-10s%09d%-10s%09d", "JOHN DOE", "ACC1", 12345, "ACC2", 500));
		EPObject otcp = endpoint("EBREST", "json", reply);
		TransformationResponseWrapper tw = RESTMBASEHelper.processRESTMBASEResponse(new BeanTransformResponse(otcp, parser, "EBREST", "REST", "json", false, null))
				.getTransformationResponseWrapper();
		String json = new String(tw.getData(), StandardCharsets.UTF_8);
		// The helper records completion on the EPObject itself, so the status is read from otcp
		// and not from the wrapper.
		assertEquals("C", otcp.getCompletionStatus());
		assertEquals("json", tw.getDataType());
		// ACC2 in the output shows that the second record was read, as the header count of 2
		// allows.
		assertTrue(json.contains("\"customerName\": \"JOHN DOE\"") && json.contains("\"accountNumber\": \"ACC2\"") && json.contains("\"balance\": 123.45"), json);

		// SOAP: WSDL of the service and the host reply as SOAP body
		String wsdl = new String(SOAPMBASEHelper.getMBASEWSDL(null, parser, wo, ohttp, false, 0).getData(), StandardCharsets.UTF_8);
		// The WSDL must name the operation and fields of both directions: customerNumber from the
		// request and accountNumber from the response records.
		assertTrue(wsdl.contains("getCustomerInquiry") && wsdl.contains("customerNumber") && wsdl.contains("accountNumber"), wsdl);
		String soap = new String(SOAPMBASEHelper.processSOAPMBASEResponse("EBSOAP", "SOAP", endpoint("EBSOAP", "xml", reply), parser, null, null, reply, null, null,
				false, null, null, null, null, null, null, null, null, 0L, 0L).getTransformationResponseWrapper().getData(), StandardCharsets.UTF_8);
		// Splitting on "<responseSubBody>" gives 3 pieces only when the tag occurs twice, once for
		// each record of the count 2.
		assertTrue(soap.contains("JOHN DOE") && soap.split("<responseSubBody>").length == 3 && soap.contains("ACC2"), soap);
	}

	/**
	 * Hands the XML strings to mergeResponses as UTF-8 pages, in argument order, then drops CRLF
	 * from the result so the expected string fits on one line.
	 */
	private static String mergeXML(SLMBASEParser parser, String... responses) throws Exception {
		ArrayList<byte[]> adata = new ArrayList<byte[]>();
		for (String r : responses) adata.add(r.getBytes(StandardCharsets.UTF_8));
		return new String(RESTMBASEHelper.mergeResponses(parser, adata, "XML"), StandardCharsets.UTF_8).replace("\r\n", "");
	}

	/**
	 * Covers two merge modes. Pages with several bodies are joined body by body; pages whose body
	 * holds subBody elements are joined into a single body.
	 */
	@Test
	void mergesXmlResponsesByBodyAndBySubBody() throws Exception {
		// In the first case E13NREC goes from 1 and 2 to 3, and E13MREC keeps the last page's N.
		// In the second, numberOfRecords goes from 2 and 1 to 3, while E13NREC stays at the last
		// page's 1 and NAME is Y from the last body.
		SLMBASEParser parser = parser();
		// bodies: all appended, the header of the last with the record count (host name E13NREC) set to the merged count
		assertEquals("<message><header><E13NREC>3</E13NREC><E13MREC>N</E13MREC></header><body><ACC>A1</ACC></body><body><ACC>A2</ACC></body>"
				+ "<body><ACC>A3</ACC></body></message>",
				mergeXML(parser, "<message><header><E13NREC>1</E13NREC><E13MREC>Y</E13MREC></header><body><ACC>A1</ACC></body></message>",
						"<message><header><E13NREC>2</E13NREC><E13MREC>N</E13MREC></header><body><ACC>A2</ACC></body><body><ACC>A3</ACC></body></message>"));
		// sub-bodies: the last body's fields, then every sub-body in order; the count is taken by the alias only
		assertEquals("<message><header><numberOfRecords>3</numberOfRecords><E13NREC>1</E13NREC></header><body><NAME>Y</NAME>"
				+ "<subBody><ACC>A1</ACC></subBody><subBody><ACC>A2</ACC></subBody><subBody><ACC>A3</ACC></subBody></body></message>",
				mergeXML(parser, "<message><header><numberOfRecords>2</numberOfRecords><E13NREC>2</E13NREC></header><body><NAME>X</NAME>"
						+ "<subBody><ACC>A1</ACC></subBody><subBody><ACC>A2</ACC></subBody></body></message>",
						"<message><header><numberOfRecords>1</numberOfRecords><E13NREC>1</E13NREC></header><body><NAME>Y</NAME>"
								+ "<subBody><ACC>A3</ACC></subBody></body></message>"));
	}

	/**
	 * The body holds three records, but the header count decides how many are read. With a count
	 * of 2, ACC3 is left out.
	 */
	@Test
	void pagedReply() throws Exception {
		SLMBASEParser parser = parser();
		// A 20-wide name, then three 10-wide accounts, each with a 9-digit amount.
		String records = String.format("%-20s%-10s%09d%-10s%09d%-10s%09d", "JOHN DOE", "ACC1", 1, "ACC2", 2, "ACC3", 3);

		// more records: flag, search key and the records the record count allows
		TransformationResponseWrapper tw = parser.getResponseWrapper(false, reply("/OK", 2, "Y", "ACC2", records), true, "CI0100", SERVICE, "xml", null, true, "UTF-8");
		String xml = new String(tw.getData(), StandardCharsets.UTF_8);
		// The more flag comes from position 47 and the search key from 48–57. The key comes back
		// as "ACC2", without the padding header() adds.
		assertTrue(tw.hasMoreRecord());
		assertEquals("ACC2", tw.getSearchKey());
		assertEquals(2, tw.getRecordsCount());
		assertTrue(xml.contains("<accountNumber>ACC2</accountNumber>") && !xml.contains("ACC3"), xml);

		// last page
		tw = parser.getResponseWrapper(false, reply("/OK", 3, "N", "", records), true, "CI0100", SERVICE, "xml", null, true, "UTF-8");
		assertFalse(tw.hasMoreRecord());
		assertEquals(3, tw.getRecordsCount());

		// next page request: the iteration values go to the host header
		HashMap<String, String> hmap = new HashMap<String, String>();
		// The three header node names are taken from the parser, so the map keys match the names
		// it was built with. The occurs value 5 becomes the count field.
		hmap.put(parser.getMoreRecordNode(), "Y");
		hmap.put(parser.getSearchKey(), "ACC2");
		hmap.put(parser.getOccursNode(), "5");
		String request = StringTools.fromCp037ByteArray(parser.getRequest(hmap, "CI0100", SERVICE, true));
		// Characters 44 to 57 of the request hold the count, flag and key of the header layout:
		// "00E", "Y", and "ACC2" padded to 10.
		assertEquals(zoned(5) + "YACC2      ", request.substring(44, 58));
	}

	/**
	 * A ".DSP9991" status turns the reply into an error: the wrapper reports the status and the
	 * output holds only the error text. A ".DPC0001" status still yields the body.
	 */
	@Test
	void errorStatus() throws Exception {
		SLMBASEParser parser = parser();
		// The error body is an 8-wide code followed by a 30-wide text.
		byte[] error = reply(".DSP9991", 0, "N", "", String.format("%-8s%-30s", "CUS404", "CUSTOMER NOT FOUND"));

		// host error record read with the host error format, written with the front error format
		TransformationResponseWrapper tw = parser.getResponseWrapper(false, error, true, "CI0100", SERVICE, "json", null, true, "UTF-8");
		String json = new String(tw.getData(), StandardCharsets.UTF_8);
		assertEquals(".DSP9991", tw.getError());
		// Neither the code CUS404 nor any customerName field may appear, so the front error format
		// carries the text alone.
		assertTrue(json.contains("\"errorText\": \"CUSTOMER NOT FOUND\"") && !json.contains("CUS404") && !json.contains("customerName"), json);
		// getResponse keeps the field at its full width: 8 characters, ending in two blanks.
		assertEquals("CUS404  ", parser.getResponse(error, false, "CI0100", SERVICE, false, true, false).getHashMap().get("message/body/ERRCD"));

		// .DPC status carries the response body
		tw = parser.getResponseWrapper(false, reply(".DPC0001", 0, "N", "", String.format("%-20s", "JOHN DOE")), true, "CI0100", SERVICE, "json", null, true, "UTF-8");
		assertNull(tw.getError());
		assertTrue(new String(tw.getData(), StandardCharsets.UTF_8).contains("JOHN DOE"));
	}

	/**
	 * SLGEParser takes an extra map name, CI0101, that describes the response. Its constructor
	 * names E13USER twice, the second time after E13RPRC.
	 */
	@Test
	void geParser() throws Exception {
		SLGEParser parser = new SLGEParser(PATH, null, false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "I13TRCD",
				"E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13USER", "I13RRNO", "Cp037", null);
		byte[] reply = reply("/OK", 1, "N", "", String.format("%-8s%-30s", "ACTIVE", "OVERRIDE"));

		// the override map describes the response; the application reference is the host reference
		TransformationResponseWrapper tw = parser.getResponseWrapper(reply, true, "CI0100", SERVICE, "CI0101", "json", null, true);
		assertTrue(new String(tw.getData(), StandardCharsets.UTF_8).contains("\"note\": \"OVERRIDE\""));
		// USR1 is the value header() writes in the user field.
		assertEquals("USR1", tw.getHostReference());
		// Repeated fields are keyed with an index suffix, so the first NOTE is read as "NOTE_@0".
		assertEquals("OVERRIDE", parser.getResponse(reply, true, "CI0100", SERVICE, "CI0101", false, true).get("message/body/NOTE_@0"));
	}
}
