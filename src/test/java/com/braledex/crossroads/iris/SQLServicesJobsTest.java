/*
 * Tests the SQL web services against a live database. Setup recreates the customers table with
 * rows 1 and 2 over JDBC, starts an SMS stub process that writes what it receives to a temp file,
 * and then starts the server. The SQL engines are switched on and system properties point the
 * server's SMS settings at the stub. Tests call the REST and SOAP routes over HTTP and check the
 * answer text; where a service writes, they read the table back with DriverManager. The insert
 * test adds rows 3 and 4, so setup's drop and reinsert is what lets a rerun start from the same
 * two rows.
 */
package com.braledex.crossroads.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;

/**
 * SQL web services of the sample config (routes /sql REST and /sqlsoap SOAP, websqlservices.xml) on the MariaDB of .ci/run,
 * with the SMS stand-in stubs/TextMagicStub.java for the sendSMS action.
 */
class SQLServicesJobsTest {

	/**
	 * The same URL serves the tests' own JDBC calls and the alias test; user and password iris are
	 * passed separately each time.
	 */
	static final String DB = "jdbc:mariadb://127.0.0.1:3306/iris";
	/**
	 * decimal(11,2) keeps two decimal places, so a balance such as 10.25 is stored exactly.
	 */
	static final String CUSTOMERS = "create table if not exists customers (id integer primary key, name varchar(40), phone varchar(20), balance decimal(11,2))";

	private static IrisTestServer server;
	private static Process sms;
	private static Path smsFile;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// Order matters: the drop removes rows left by an earlier run, then the table is created
		// and ids 1 and 2 are inserted for the query tests.
		sql("drop table if exists customers", CUSTOMERS, "insert into customers values (1, 'Ada Lovelace', '+6591110001', 120.50), (2, 'Alan Turing', '+6591110002', 80.00)");
		int smsPort = IrisTestServer.freePort();
		smsFile = Files.createTempFile("sms", ".txt");
		// Runs the stub's source file with this JDK's java launcher, passing the port and the file
		// to write to; stderr is merged into stdout.
		sms = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/TextMagicStub.java", String.valueOf(smsPort), smsFile.toString())
				.redirectErrorStream(true).start();
		// Blocks until the stub prints its first line, so the server is not started earlier;
		// readLine returns null if the stub exits first.
		new BufferedReader(new InputStreamReader(sms.getInputStream())).readLine(); // "TextMagic stand-in listening ..."
		// The callback changes Enabled="false" to Enabled="true" in websqlengines.xml. The
		// trailing strings are JVM system properties giving the SMS URL, username and key.
		server = IrisTestServer.start(base -> IrisTestServer.replaceIn(base.resolve("iris_cfg/websqlengines.xml"), "Enabled=\"false\"", "Enabled=\"true\""), null,
				"-Dtextmagic.url=http://127.0.0.1:" + smsPort + "/api/v2/messages", "-Dtextmagic.username=iris", "-Dtextmagic.apikey=test");
	}

	@AfterAll
	static void stop() {
		// The null checks cover a setup that failed before these fields were set.
		if (server != null) server.close();
		if (sms != null) sms.destroy();
	}

	@Test
	void aSecondConnectionOnTheSameDriverIsFoundByItsAlias() throws Exception {
		// Two connections get different aliases on the same driver and URL. After both are closed,
		// a lookup by the alias two alone must still return a connection.
		JDBCConnectionTable jdbc = new JDBCConnectionTable();
		// The jar path includes its surrounding double quotes as part of the string.
		String jar = "\"target/lib/mariadb-java-client-3.5.7.jar\"";
		jdbc.getConnection(new WebSQLConnectionObject("one", DB, "org.mariadb.jdbc.Driver", jar, "iris", "iris")).close();
		jdbc.getConnection(new WebSQLConnectionObject("two", DB, "org.mariadb.jdbc.Driver", jar, "iris", "iris")).close();
		try (Connection c = jdbc.getConnection("two")) {
			assertNotNull(c);
		}
	}

	@Test
	void queryAnswersRowsAsJsonAndXml() throws Exception {
		// id=1 must match one row; on failure the server's log is shown as the message.
		HttpResponse<String> json = get("/sql/GetCustomerService?id=1");
		assertEquals(200, json.statusCode(), server.log());
		assertTrue(json.headers().firstValue("Content-Type").orElse("").contains("json"));
		assertTrue(json.body().contains("\"recordCount\": 1") && json.body().contains("\"name\": \"Ada Lovelace\""), json.body());
		// __prefer=xml switches the same service to XML output, with record fields in column
		// order.
		assertTrue(get("/sql/GetCustomerService?id=2&__prefer=xml").body().contains("<recordCount>1</recordCount><record><id>2</id><name>Alan Turing</name>"));
		// without the parameter, :id of the numeric map field becomes 0: no row, not an error
		String none = get("/sql/GetCustomerService").body();
		// The absence of record" shows that no record entry appears in the JSON at all.
		assertTrue(none.contains("\"recordCount\": 0") && !none.contains("record\""), none);
	}

	@Test
	void insertAndUpdateChangeTheTableAndUpdateSendsTheSms() throws Exception {
		// Values are URL-encoded: %20 is a space and %2B a plus, so the phone arrives with its
		// leading +.
		assertTrue(get("/sql/AddCustomerService?id=3&name=Grace%20Hopper&phone=%2B6591110003&balance=10.25").body().contains("\"recordCount\": 1"));
		// Updates row 3, which exists only because the insert just above ran first.
		assertTrue(get("/sql/UpdatePhoneService?id=3&phone=%2B6599990003").body().contains("\"type\": \"Update\""));
		// Reads the row back over a separate connection to confirm that both writes reached the
		// table.
		try (Connection c = DriverManager.getConnection(DB, "iris", "iris"); ResultSet rs = c.createStatement().executeQuery("select name, phone from customers where id = 3")) {
			assertTrue(rs.next());
			assertEquals("Grace Hopper +6599990003", rs.getString(1) + " " + rs.getString(2));
		}
		// The stub's file must record the SMS that the update triggered, with the new phone in its
		// text.
		assertTrue(Files.readString(smsFile).contains("phones=+6590000001 text=Customer 3 has a new phone number +6599990003"), Files.readString(smsFile));
		// a quote in a value stays inside its literal
		assertTrue(get("/sql/AddCustomerService?id=4&name=Conan%20O'Brien&phone=%2B6591110004&balance=1").body().contains("\"recordCount\": 1"));
		// The apostrophe was sent unencoded in the query string and must come back as part of the
		// stored name.
		try (Connection c = DriverManager.getConnection(DB, "iris", "iris"); ResultSet rs = c.createStatement().executeQuery("select name from customers where id = 4")) {
			assertTrue(rs.next());
			assertEquals("Conan O'Brien", rs.getString(1));
		}
	}

	@Test
	void soapRouteAnswersEnvelopeAndWsdl() throws Exception {
		// The SOAP envelope asks for customer id 2 inside request/requestBody.
		String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ns2:getGetCustomer xmlns:ns2=\"http://sql.services.soap.fenghuang.vendor.example/\">"
				+ "<request><requestBody><id>2</id></requestBody></request></ns2:getGetCustomer></soap:Body></soap:Envelope>";
		HttpResponse<String> rsp = http.send(HttpRequest.newBuilder(URI.create(server.url("/sqlsoap/GetCustomerService"))).header("Content-Type", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(rsp.body().contains("<recordCount>1</recordCount></responseHeader><responseBody><responseSubBody><id>2</id><name>Alan Turing</name>"), rsp.body());
		assertTrue(get("/sqlsoap/GetCustomerService?wsdl").body().contains("<soap:address location=\"http://127.0.0.1:" + server.port() + "/sqlsoap/GetCustomerService\"/>"));
		// /sql on its own answers a listing with a WSDL link per service.
		assertTrue(get("/sql").body().contains("<a href=\"/sql/UpdatePhoneService?wsdl\">"));
	}

	/**
	 * Runs each statement in order on one connection and stops at the first that throws.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "iris", "iris"); Statement st = c.createStatement()) {
			for (String s : statements) st.execute(s);
		}
	}

	private static HttpResponse<String> get(String path) throws Exception {
		// BodyHandlers.ofString decodes with the charset in Content-Type, or UTF-8 when there is
		// none.
		return http.send(HttpRequest.newBuilder(URI.create(server.url(path))).build(), HttpResponse.BodyHandlers.ofString());
	}
}
