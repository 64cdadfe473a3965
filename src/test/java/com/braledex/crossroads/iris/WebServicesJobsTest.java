/*
 * Starts a TCP host stub, a queue stub told through --host to pass its requests on to that host,
 * and an IrisTestServer wired to both ports. It then calls the REST and SOAP services of four
 * service groups and their metadata pages. post asserts status 200 itself and returns only the
 * body, so any test going through post or soap fails on a non-200 answer before its own checks.
 * soap wraps an operation name and a requestBody fragment in a SOAP 1.1 envelope under the fixed
 * namespace urn:x. The expected names, balances and account numbers are the values the host stub
 * answers for the keys sent.
 */
package com.braledex.crossroads.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * REST and SOAP web services of the sample config (CBI) through the server as IrisService starts it, on the stand-in
 * hosts: stubs/LegacyTcpHost.java behind the TCP endpoint CORE (MBASE, GE, ABCS), stubs/NexusQueueServer.java handing
 * on to it behind the Nexus endpoint (AAMS).
 */
class WebServicesJobsTest {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private static Process host;
	private static Process nexus;
	private static IrisTestServer server;

	@BeforeAll
	static void start() throws Exception {
		// Both ports go to the stub command lines and into the config; the startpoint is given a
		// fresh port that no test here uses.
		int hostPort = IrisTestServer.freePort(), nexusPort = IrisTestServer.freePort();
		host = IrisTestServer.stub(null, "LegacyTcpHost.java", String.valueOf(hostPort));
		// --host points the queue stub at the TCP host stub, so the queued services are answered
		// from the same host as the TCP ones.
		nexus = IrisTestServer.stub(null, "NexusQueueServer.java", String.valueOf(nexusPort), "--respond", "IRIS.REQ", "IRIS.RSP", "--host", String.valueOf(hostPort));
		server = IrisTestServer.start(base -> IrisTestServer.ports(base, hostPort, nexusPort, IrisTestServer.freePort()));
	}

	@AfterAll
	static void stop() {
		if (server != null) server.close();
		// The server is closed first, then the two stub processes.
		for (Process p : new Process[] {nexus, host}) {
			if (p != null) p.destroy();
		}
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(server.url(path))).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String post(String path, String type, String body) throws Exception {
		HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create(server.url(path))).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		// The body is the assertion message, so a failure shows the server's error page.
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	private static String soap(String path, String operation, String body) throws Exception {
		// For operation getAccountStatus this builds <tns:getAccountStatus
		// xmlns:tns="urn:x"><request><requestBody>…</requestBody></request></tns:getAccountStatus>
		// inside the SOAP body.
		return post(path, "text/xml", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><tns:" + operation
				+ " xmlns:tns=\"urn:x\"><request><requestBody>" + body + "</requestBody></request></tns:" + operation + "></soapenv:Body></soapenv:Envelope>");
	}

	@Test
	void mbase() throws Exception {
		// REST GET as JSON: first page of the customer's 5 accounts, then the page after the search key as XML
		HttpResponse<String> r = get("/MBREST/CustomerInquiryService?customerNumber=12345");
		// The first page holds the name and a balance of 246.90 but stops before account
		// 0001234503. The headers say more records exist and give a search key.
		assertTrue(r.body().contains("\"customerName\": \"CUSTOMER 12345\"") && r.body().contains("\"balance\": 246.90") && !r.body().contains("0001234503"), r.body());
		assertEquals("true", r.headers().firstValue("X-hasmore").orElse(null));
		assertEquals("0001234502", r.headers().firstValue("X-searchkey").orElse(null));
		// The second request passes a search key and asks for XML; that page ends with account
		// 0001234505 and moreRecords N.
		String page = get("/MBREST/CustomerInquiryService?customerNumber=12345&_searchKey=0001234504&__prefer=xml").body();
		assertTrue(page.contains("<accountNumber>0001234505</accountNumber><balance>617.25</balance>") && page.contains("<moreRecords>N</moreRecords>"), page);

		// REST POST as JSON; host error: the error record in the front error format
		String xml = post("/MBREST/CustomerInquiryService?__prefer=xml", "application/json", "{\"message\":{\"body\":{\"customerNumber\":\"4711\"}}}");
		assertTrue(xml.contains("<customerName>CUSTOMER 4711</customerName><subBody><accountNumber>0000471101</accountNumber>"), xml);
		// A non-numeric customer number makes the host answer with an error: its code goes to
		// X-error, and the body holds errorText but no customer data.
		r = get("/MBREST/CustomerInquiryService?customerNumber=12X45");
		assertEquals(".DSP9991", r.headers().firstValue("X-error").orElse(null));
		assertTrue(r.body().contains("\"errorText\": \"CUSTOMER NOT FOUND\"") && !r.body().contains("customerName"), r.body());

		// SOAP POST
		String soap = soap("/MBSOAP/CustomerInquiryService", "getCustomerInquiry", "<customerNumber>12</customerNumber>");
		// In the SOAP reply the balance is zero-padded text, 0000000.24, and not a JSON number.
		assertTrue(soap.contains("<customerName>CUSTOMER 12</customerName>") && soap.contains("<accountNumber>0000001202</accountNumber><balance>0000000.24</balance>"), soap);

		// auto-definition from the message map; a name without map is not found
		assertTrue(get("/MBREST/CI0100?customerNumber=7&__prefer=xml").body().contains("<customerName>CUSTOMER 7</customerName>"));
		assertEquals(404, get("/MBREST/NoSuchService").statusCode());

		// the transform log holds the request and the reply
		Path log = server.base().resolve("logs/errors/Server1/WS-MBREST");
		assertTrue(Files.readString(log.resolve("RQ.0.log")).contains("message/body/CUSTNO : 12345"));
		assertTrue(Files.readString(log.resolve("RS.0.log")).contains("message/body/CUSTNM : CUSTOMER 12345"));
	}

	@Test
	void ge() throws Exception {
		// The status and the note built from customer and account come back in one XML record.
		String xml = get("/GEREST/AccountStatusService?accountNumber=0001234503&__prefer=xml").body();
		assertTrue(xml.contains("<accountStatus>ACTIVE</accountStatus><note>CUSTOMER 12345 ACCOUNT 03</note>"), xml);
		String soap = soap("/GESOAP/AccountStatusService", "getAccountStatus", "<accountNumber>0001234504</accountNumber>");
		// The SOAP reply declares a namespace of its own for this service group.
		assertTrue(soap.contains("xmlns:ns2=\"http://ge.services.soap.provider.example/\"") && soap.contains("<accountStatus>DORMANT</accountStatus>"), soap);
	}

	@Test
	void aams() throws Exception {
		String json = get("/AAREST/AccountHistoryService?accountNumber=1234567893&fromDate=20240301").body();
		// One history line of the account has booking date 20240302, the day after fromDate
		// 20240301.
		assertTrue(json.contains("\"accountName\": \"HOLDER OF 1234567893\"") && json.contains("\"bookingDate\": \"20240302\"") && json.contains("1357.86"), json);
		String soap = soap("/AASOAP/AccountHistoryService", "getAccountHistory", "<accountNumber>0000000001</accountNumber><fromDate>20240229</fromDate>");
		assertTrue(soap.contains("<accountName>HOLDER OF 0000000001</accountName><responseSubBody><bookingDate>20240229</bookingDate>"), soap);
		// A from date that is not a valid yyyymmdd date makes the host answer an error, carried as
		// status and errorText inside the XML body.
		String error = get("/AAREST/AccountHistoryService?accountNumber=1234567893&fromDate=20241399&__prefer=xml").body();
		assertTrue(error.contains("<status>.DSP9991</status>") && error.contains("<errorText>INVALID FROM DATE</errorText>"), error);
	}

	@Test
	void abcs() throws Exception {
		String json = get("/ABREST/BalanceInquiryService?accountNumber=1234567891").body();
		// The REST answer carries the name, the balance as a number and a hold code.
		assertTrue(json.contains("\"accountName\": \"USD ACCOUNT 7891\"") && json.contains("\"balance\": 56789.10") && json.contains("\"holdCode\": \"LGL\""), json);
		String soap = soap("/ABSOAP/BalanceInquiryService", "getBalanceInquiry", "<accountNumber>1234567890</accountNumber><currency>EUR</currency>");
		// The SOAP reply nests the fields in an abcs0010 element, and its balance is zero-padded
		// text.
		assertTrue(soap.contains("<abcs0010><accountName>EUR ACCOUNT 7890</accountName><balance>0056789.00</balance></abcs0010></responseBody>"), soap);
		HttpResponse<String> r = get("/ABREST/BalanceInquiryService?accountNumber=1234567891&currency=GBP");
		// Asking GBP for an account the host answers in another currency yields the error code
		// .DSP0404 in X-error.
		assertEquals(".DSP0404", r.headers().firstValue("X-error").orElse(null));
	}

	@Test
	void metadataPages() throws Exception {
		// Each pair is a page and text it must contain: the WSDL, WADL, doc, test and message-map
		// pages of single services, the listings of whole routes, and the server's route table.
		// The WSDL address must carry this server's port.
		String[][] pages = {
			{"/MBSOAP/CustomerInquiryService?wsdl", "<soap:address location=\"http://127.0.0.1:" + server.port() + "/MBSOAP/CustomerInquiryService\"/>"},
			{"/ABSOAP/BalanceInquiryService?wsdl", "abcs0020"},
			{"/MBREST/CustomerInquiryService?wadl", "<application xmlns=\"http://wadl.dev.java.net/"},
			{"/ABREST/BalanceInquiryService?doc", "<title>BalanceInquiryService</title>"},
			{"/AAREST/AccountHistoryService?test", "<title>Web Service Test : AccountHistoryService</title>"},
			{"/GEREST/AccountStatusService?mmap", "MessageMap=\"CI0101\""},
			{"/MBREST", "<a href=\"/MBREST/CustomerInquiryService?wsdl\">CustomerInquiryService</a>"},
			{"/AAREST?mmap", "URI=\"/AAREST/AccountHistoryService?mmap\""},
			{"/webservices.nio", "<Route Host=\"*\" Port=\"0\" URI=\"/GESOAP\" Type=\"WEBSERVICE\" Path=\"GESOAP\"/>"},
		};
		for (String[] page : pages) {
			HttpResponse<String> r = get(page[0]);
			assertEquals(200, r.statusCode(), page[0]);
			assertTrue(r.body().contains(page[1]), page[0] + ": " + r.body());
		}
	}
}
