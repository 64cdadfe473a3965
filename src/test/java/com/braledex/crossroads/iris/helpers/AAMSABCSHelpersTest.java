/*
 * Drives the AAMS and ABCS web service helpers with parsers built on the sample message maps, with
 * no server or host running. Each job test sends a front request through the REST request helper
 * and checks the exact fixed-width host request. It then feeds a hand-built host reply through the
 * REST and SOAP response helpers and checks the JSON, the SOAP body, the completion status set on
 * the endpoint object and the host reference. The last test reads ABCS replies straight through
 * the parser.
 */
package com.braledex.crossroads.iris.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLAAMSParser;
import com.braledex.fenghuang.proprietary.SLABCSParser;

/**
 * AAMS and ABCS web service jobs through the helpers, on the message maps of CBI/phoenix_cfg/aams and abcs.
 */
class AAMSABCSHelpersTest {

	/**
	 * The query string goes in the parameters position, and the helpers take field values such as
	 * accountNumber from it.
	 */
	private static HTTPMessage request(String uri, String parameters) {
		return new HTTPMessage("localhost", true, null, uri, "HTTP/1.1", "GET", null, null, null, null, null, parameters, 0L, 0L, "127.0.0.1", "5000",
				null, null, null, null, null, null, null, null, null, null, new HashMap<String, String>(), null, null, null);
	}

	/**
	 * A web service whose one additional-data entry holds the parser's transaction code node and
	 * the message map name.
	 */
	private static WebServiceObject service(String name, String mmap, String trcd) {
		ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
		aadds.add(new AdditionalDataObject(trcd, null, mmap));
		return new WebServiceObject(null, name, mmap, aadds, 55000, null, null, true);
	}

	/**
	 * Carries the host reply bytes and the URI /engine/service; the response helpers set its
	 * completion status, which the tests read back.
	 */
	private static EPObject endpoint(String engine, String mmap, String service, byte[] data) {
		return new EPObject(engine, null, mmap, "localhost", "127.0.0.1", "5000", null, null, "/" + engine + "/" + service, "GET", null, "REF", "1", null,
				0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, null, data, null, 0, true, service, 0, null, null, null, null, null, null, null, null,
				new HashMap<String, String>(), null, null, null, null, null, null);
	}

	private static SLAAMSParser aams() {
		// as ServerWSRequest.createParser with the engine's PhoenixProperties
		return new SLAAMSParser("CBI/phoenix_cfg/aams", null, false, "message", "header", "body", "subBody", "A1SID", "A1DID", "A1MSTA",
				"A1NREC", "A1TRCD", "A1MREC", "A1SRCK", "A1USER", null, null, null, "A1AREF", "A1RRNO", "UTF-8", null);
	}

	private static SLABCSParser abcs() {
		return new SLABCSParser("CBI/phoenix_cfg/abcs", false, "message", "header", "body", "B1SID", "B1DID", "B1MSTA", "B1TRCD", "B1RRNO", "Cp037");
	}

	/** ABCS host reply: header, then records "TMQ" + code + fields (EBCDIC) */
	private static byte[] abcsReply(String status, String records) {
		// The header is 46 characters: ABCS and IRIS in 8 each, ABBALINQ in 10, the status in 8
		// and the reference in 12. The records follow, and the whole string is encoded in Cp037.
		return StringTools.toCp037ByteArray(String.format("%-8s%-8s%-10s%-8s%-12s", "ABCS", "IRIS", "ABBALINQ", status, "REF000000007") + records);
	}

	@Test
	void aamsJob() throws Exception {
		SLAAMSParser parser = aams();
		parser.setUseLastCache(false);
		String service = "AccountHistoryService";
		HTTPMessage ohttp = request("/AAREST/" + service, "accountNumber=1234567890&_A1USER=USR1");
		WebServiceObject wo = service(service, "AC0200", parser.getTransactionCodeNode());

		// ServerWSRequest: an HTTP POST to the host, its body the host request
		String post = StringTools.toString(RESTAAMSHelper.processRESTAAMS("AAREST", "REST", parser, new ParseableObject(null, wo, ohttp), wo,
				new ArrayList<AdditionalDataObject>(), null, null, null, null, null, null, null, null, null, null, null, null, null).getData());
		assertTrue(post.startsWith("POST /AAREST/" + service + " HTTP/1.1\r\n") && post.contains("X-Transaction-Id: AC0200\r\n"), post);
		// The host request is 96 fixed-width characters: 16 blanks, the transaction code, "/" in
		// 23, N in 11, the user from _A1USER, 12 blanks, the account number and a date.
		assertEquals(String.format("%-16s%-8s%-23s%-11s%-8s%-12s%-10s%-8s", "", "AC0200", "/", "N", "USR1", "", "1234567890", "20240101"),
				post.substring(post.indexOf("\r\n\r\n") + 4));

		// ServerWSResponse: the host HTTP reply to JSON (REST) and to the SOAP body
		String body = String.format("%-8s%-8s%-8s%-8s%-12s%-3s%-11s%-8s%-12s", "HOST", "IRIS", "AC0200", "/OK", "HREF00000001", "002", "N", "USR1", "AREF00000009")
				+ String.format("%-20s%-8s%09d%-8s%09d", "JOHN DOE", "20240102", 12345, "20240103", 500);
		byte[] reply = StringTools.toByteArray("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nX-Correlation-Id: 0001\r\n\r\n" + body);
		EPObject otcp = endpoint("AAREST", "AC0200", service, reply);
		TransformationResponseWrapper tw = RESTAAMSHelper.processRESTAAMSResponse("AAREST", "REST", otcp, parser, reply, "json", null, null, null, null, null,
				null, null, null, null, 0L, 0L).getTransformationResponseWrapper();
		String json = new String(tw.getData(), StandardCharsets.UTF_8);
		assertEquals("C", otcp.getCompletionStatus());
		// The host reference comes from the reply's AREF field, not from HREF00000001.
		assertEquals("AREF00000009", tw.getHostReference());
		// Amounts are nine digits with no decimal point, so 000012345 reads as 123.45 in the JSON,
		// with two decimals implied.
		assertTrue(json.contains("\"accountName\": \"JOHN DOE\"") && json.contains("\"bookingDate\": \"20240103\"") && json.contains("123.45"), json);
		String soap = new String(SOAPAAMSHelper.processSOAPAAMSResponse("AASOAP", "SOAP", endpoint("AASOAP", "AC0200", service, reply), parser, null, null,
				reply, null, null, null, null, null, null, null, null, null, 0L, 0L).getTransformationResponseWrapper().getData(), StandardCharsets.UTF_8);
		// Three pieces means exactly two responseSubBody elements.
		assertTrue(soap.contains("<ns2:getAccountHistoryResponse") && soap.contains("JOHN DOE") && soap.split("<responseSubBody>").length == 3, soap);
	}

	@Test
	void abcsJob() throws Exception {
		SLABCSParser parser = abcs();
		parser.setUseLastCache(false);
		String service = "BalanceInquiryService";
		HTTPMessage ohttp = request("/ABREST/" + service, "accountNumber=1234567890&_B1SID=IRIS");
		WebServiceObject wo = service(service, "ABBALINQ", parser.getTransactionCodeNode());

		// ServerWSRequest: front request to EBCDIC host bytes
		byte[] bout = RESTABCSHelper.processRESTABCS("ABREST", "REST", parser, new ParseableObject(null, wo, ohttp), wo, new ArrayList<AdditionalDataObject>(),
				null, false, null, null, null, null, null, null, null, null, null, null, null, null).getData();
		// Source and destination are swapped against the reply header, so IRIS leads the request,
		// followed by ABCS; the bytes are decoded back from Cp037 to compare.
		assertEquals(String.format("%-8s%-8s%-10s%-20s%-10s%-3s%s", "IRIS", "ABCS", "ABBALINQ", "/", "1234567890", "USD", "N"), StringTools.fromCp037ByteArray(bout));

		// ServerWSResponse: host reply to JSON (REST) and to the SOAP body, one element per response code
		byte[] reply = abcsReply("/OK", String.format("TMQ0010%-20s%08dETMQ0020%-4s%08dD", "SAVINGS", 12345, "LGL", 5000));
		EPObject otcp = endpoint("ABREST", "ABBALINQ", service, reply);
		TransformationResponseWrapper tw = RESTABCSHelper.processRESTABCSResponse("ABREST", "REST", otcp, parser, reply, "json", null, false, null, null, null,
				null, null, null, null, null, 0L, 0L).getTransformationResponseWrapper();
		String json = new String(tw.getData(), StandardCharsets.UTF_8);
		assertEquals("C", otcp.getCompletionStatus());
		// Here the host reference is the 12-character reference of the reply header.
		assertEquals("REF000000007", tw.getHostReference());
		assertTrue(json.contains("\"abcs0010\"") && json.contains("\"accountName\": \"SAVINGS\"") && json.contains("1234.55") && json.contains("\"holdCode\": \"LGL\""), json);
		String soap = new String(SOAPABCSHelper.processSOAPABCSResponse("ABSOAP", "SOAP", endpoint("ABSOAP", "ABBALINQ", service, reply), parser, null, null,
				reply, null, null, false, null, null, null, null, null, null, null, null, 0L, 0L).getTransformationResponseWrapper().getData(), StandardCharsets.UTF_8);
		// Three pieces means two abcs elements, one for each record code, each named after its
		// code.
		assertTrue(soap.contains("<responseBody><abcs0010><accountName>SAVINGS</accountName><balance>0001234.55</balance></abcs0010><abcs0020><holdCode>LGL</holdCode>")
				&& soap.split("<abcs").length == 3, soap);

		// WSDL of the service: request map and every response map
		String wsdl = new String(SOAPABCSHelper.getABCSWSDL(null, parser, wo, ohttp, false, 0).getData(), StandardCharsets.UTF_8);
		// The WSDL holds request fields such as accountNumber and fields of the response maps,
		// such as holdAmount.
		assertTrue(wsdl.contains("getBalanceInquiry") && wsdl.contains("accountNumber") && wsdl.contains("abcs0010") && wsdl.contains("holdAmount"), wsdl);
	}

	@Test
	void abcsReplyLayoutByResponseCode() throws Exception {
		SLABCSParser parser = abcs();

		// each record is read with the map of its code; a code that repeats gives records _@n
		HashMap<String, String> values = parser.getResponse(abcsReply("/OK", String.format("TMQ0020%-4s%08dATMQ0010%-20s%08dBTMQ0020%-4s%08dC",
				"LGL", 1, "SAVINGS", 2, "TAX", 3)), true, false, true).getHashMap();
		// The records arrive as 0020, 0010, 0020: the single 0010 record keeps plain keys, while
		// the two 0020 records get HOLDCD_@0 and HOLDCD_@1 in arrival order.
		assertEquals("SAVINGS", values.get("message/body/abcs0010/ACCTNM"));
		assertEquals("LGL", values.get("message/body/abcs0020/HOLDCD_@0"));
		assertEquals("TAX", values.get("message/body/abcs0020/HOLDCD_@1"));
		// The status field is padded to eight characters, so it is trimmed before the comparison.
		assertEquals("/OK", values.get(parser.getTransactionStatus()).trim());

		// a code without response map
		Exception ex = assertThrows(Exception.class, () -> parser.getResponse(abcsReply("/OK", String.format("TMQ0099%-10s", "X")), true, false, true));
		// The missing map's name is built from the record code, in lower case.
		assertEquals("Message map abcsresponse-tmq0099 not found.", ex.getMessage());
	}
}
