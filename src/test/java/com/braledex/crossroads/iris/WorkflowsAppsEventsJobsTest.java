package com.braledex.crossroads.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAInterface;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workflows, the Java application endpoint and the event rules of the sample config (CBI) through the server as
 * IrisService starts it, on the stand-in host stubs/LegacyTcpHost.java behind the TCP endpoint CORE, which prints the
 * reversals and SMS it is sent.
 */
class WorkflowsAppsEventsJobsTest {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private static Path hostLog;
	private static Process host;
	private static IrisTestServer server;

	@BeforeAll
	static void start() throws Exception {
		int hostPort = IrisTestServer.freePort();
		hostLog = Files.createTempFile("legacy-host", ".log");
		host = IrisTestServer.stub(hostLog, "LegacyTcpHost.java", String.valueOf(hostPort));
		server = IrisTestServer.start(base -> {
			IrisTestServer.ports(base, hostPort, IrisTestServer.freePort(), IrisTestServer.freePort());
			// the user's side of the Java application: its class compiled into the folder webapplications.xml names
			IrisTestServer.replaceIn(base.resolve("iris_cfg/webapplications.xml"), "CBI/apps/classes", base.resolve("apps/classes").toString());
			compileCalculator(base, null, null);
		});
	}

	@AfterAll
	static void stop() {
		if (server != null) server.close();
		if (host != null) host.destroy();
	}

	/** Compiles the example application (with one edit when from is given) into base/apps/classes. */
	private static void compileCalculator(Path base, String from, String to) {
		try {
			Path src = base.resolve("apps/src/example/Calculator.java");
			if (from != null) IrisTestServer.replaceIn(src, from, to);
			Files.createDirectories(base.resolve("apps/classes"));
			String cp = Paths.get(ServerEPJAVAInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", base.resolve("apps/classes").toString(), src.toString()));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(server.url(path))).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String header(HttpResponse<String> r, String name) {
		return r.headers().firstValue(name).orElse(null);
	}

	/** The host's output once it holds the line, or fails after 15 s. */
	private static String hostSaw(String line) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(200)) {
			String out = Files.readString(hostLog);
			if (out.contains(line)) return out;
			assertTrue(System.currentTimeMillis() < end, "host never saw \"" + line + "\":\n" + out + "\n" + server.log());
		}
	}

	/** GETs the path until the answer matches, or fails after 20 s. */
	private static HttpResponse<String> getUntil(String path, Predicate<String> ok) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(500)) {
			HttpResponse<String> r = get(path);
			if (ok.test(r.body())) return r;
			assertTrue(System.currentTimeMillis() < end, r.body() + "\n" + server.log());
		}
	}

	@Test
	void workflow() throws Exception {
		// two REST steps: the customer (MBASE), then the balance of its first account (ABCS); the answer holds both
		HttpResponse<String> r = get("/WFREST/CustomerBalanceService?customerNumber=1234567892&currency=USD");
		assertEquals("C", header(r, "X-00-hscomp"));
		assertEquals("C", header(r, "X-01-hscomp"));
		assertEquals("0000", header(r, "X-00-response"));
		assertTrue(r.body().contains("\"customerName\": \"CUSTOMER 1234567892\"") && r.body().contains("\"accountNumber\": \"3456789201\"")
				&& r.body().contains("\"balance\": \"78920.10\""), r.body());

		// the second step rejected: the first one is reversed through its reversal web service
		r = get("/WFREST/CustomerBalanceService?customerNumber=1234567893&currency=XXX");
		assertEquals("R", header(r, "X-hscomp"));
		assertEquals("R", header(r, "X-01-hscomp"));
		assertFalse(r.body().contains("balance"), r.body());
		hostSaw("reversal of CI0100 for customer 1234567893");
	}

	@Test
	void javaApplication() throws Exception {
		// the web service's values go to the application; its sum and product come back
		HttpResponse<String> r = getUntil("/APPREST/CalculatorService?first=12&second=5", b -> b.contains("\"sum\""));
		assertTrue(r.body().contains("\"sum\": 17") && r.body().contains("\"product\": 60"), r.body());

		// a changed class is picked up while the server runs
		compileCalculator(server.base(), "first + second", "first + second + 1000");
		r = getUntil("/APPREST/CalculatorService?first=12&second=5", b -> b.contains("\"sum\": 1017"));
		assertTrue(r.body().contains("\"product\": 60"), r.body());
	}

	@Test
	void eventRules() throws Exception {
		// POST /eventsproc.nio: a constraint that fails sends nothing, one that holds sends its SMS (through ZY_SMSBulkSMSService)
		for (String body : new String[] {"<ACCOUNT>2222222222</ACCOUNT><STATUS>CUSTOMER'S HOLD</STATUS>", "<ACCOUNT>1111111111</ACCOUNT><STATUS>ACTIVE</STATUS>",
				"<ACCOUNT>3456789201</ACCOUNT><STATUS>BLOCKED</STATUS>"}) {
			HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create(server.url("/eventsproc.nio"))).header("User-Agent", "SilverlakeDSP/1.0")
					.header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString("<message><header><X-DSP-ServiceName>AccountEvent</X-DSP-ServiceName></header><body>"
							+ body + "</body></message>")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(202, r.statusCode());
		}
		String out = hostSaw("SMS to 60123456789: Your account 3456789201 is blocked");
		assertFalse(out.contains("1111111111"), out);
		assertFalse(out.contains("2222222222"), out);

		// after a web-service transaction
		getUntil("/APPREST/CalculatorService?first=20&second=22", b -> b.contains("\"sum\""));
		hostSaw("SMS to 60123456789: Calculator answered 20 plus 22 is ");
	}
}
