/*
 * Runs a live Iris server end to end. Setup starts a TCP host stub and a Nexus queue stub as child
 * processes on free ports, then starts the server with those ports and a free TCP startpoint port.
 * The HTTP tests go through post and send, which read every answer as ISO-8859-1. The startpoint
 * test goes through frame, which speaks the length-prefixed socket protocol directly. The static
 * fields are shared by all tests and are set only in start, so every test depends on it having run
 * first.
 */
package com.braledex.crossroads.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.braledex.nexus.client.NexusQueueManager;

/**
 * PROXY routes over the TCP endpoint ECHO and the Nexus endpoint NEXUS, and the TCP startpoint TCPIN, of the sample
 * config (CBI) through the server as IrisService starts it, on stubs/LegacyTcpHost.java and stubs/NexusQueueServer.java.
 */
class ProxyAndTCPJobsTest {

	/**
	 * One client serves every HTTP test; HttpClient instances can be reused across requests.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Code page 037 is an EBCDIC charset. Only the 9-digit length prefix in frame uses it; message
	 * bytes stay ISO-8859-1.
	 */
	private static final Charset EBCDIC = Charset.forName("Cp037");

	private static Process host;
	private static Process nexus;
	private static IrisTestServer server;
	/**
	 * Set in start before any test runs and read by frame to connect.
	 */
	private static int startpointPort;

	@BeforeAll
	static void start() throws Exception {
		// All three free ports are picked before any process starts, so each stub and the server
		// can be given its port up front.
		int hostPort = IrisTestServer.freePort(), nexusPort = IrisTestServer.freePort();
		startpointPort = IrisTestServer.freePort();
		host = IrisTestServer.stub(null, "LegacyTcpHost.java", String.valueOf(hostPort));
		// The Nexus stub gets its port, the option --respond and two queue names as command-line
		// arguments.
		nexus = IrisTestServer.stub(null, "NexusQueueServer.java", String.valueOf(nexusPort), "--respond", "IRIS.REQ", "IRIS.RSP");
		// The callback receives the server's base folder and hands it the three ports chosen
		// above.
		server = IrisTestServer.start(base -> IrisTestServer.ports(base, hostPort, nexusPort, startpointPort));
	}

	@AfterAll
	static void stop() {
		// The null checks cover a start that failed partway, where later fields were never set.
		if (server != null) server.close();
		// Stubs are destroyed only after the server is closed, nexus before host.
		for (Process p : new Process[] {nexus, host}) {
			if (p != null) p.destroy();
		}
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so the byte offsets of the answer equal
		// string indexes, which the substring(4) checks depend on.
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
	}

	private static HttpResponse<String> post(String path, String body) throws Exception {
		// BodyPublishers.ofString encodes the body as UTF-8; callers send only ASCII, so byte and
		// char counts match.
		return send(HttpRequest.newBuilder(URI.create(server.url(path))).POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/** One message to the TCP startpoint and its answer, each framed by 9 EBCDIC digits of length (InitialType 13). */
	private static String frame(String message) throws Exception {
		// A fresh connection per message; try-with-resources closes it even when a read throws.
		try (Socket s = new Socket("127.0.0.1", startpointPort)) {
			// Bounds each read at 20 s, so a startpoint that never answers fails the test instead
			// of hanging it.
			s.setSoTimeout(20000);
			byte[] b = message.getBytes(StandardCharsets.ISO_8859_1);
			OutputStream out = s.getOutputStream();
			// Zero-padded length prefix: a 22-byte message is sent as the EBCDIC bytes of
			// 000000022, followed by the 22 message bytes.
			out.write(String.format("%09d", b.length).getBytes(EBCDIC));
			out.write(b);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] len = new byte[9];
			// readFully blocks until all 9 prefix bytes arrive, or throws EOFException if the
			// socket closes first.
			in.readFully(len);
			// The prefix is decoded from EBCDIC back to digits and parsed to size the answer
			// buffer exactly.
			byte[] answer = new byte[Integer.parseInt(new String(len, EBCDIC))];
			in.readFully(answer);
			return new String(answer, StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void fullNexusQueueRefusesMoreDataOpenly() throws Exception {
		NexusQueueManager qm = new NexusQueueManager();
		qm.create("Q");
		// 20000 single-byte puts fill Q. The next put must throw IllegalStateException, and the
		// size staying 20000 shows the refused message was not stored.
		for (int i = 0; i < 20000; i++) qm.put("Q", new byte[] {1});
		assertThrows(IllegalStateException.class, () -> qm.put("Q", new byte[] {2}));
		assertEquals(20000, qm.size("Q"));
	}

	@Test
	void proxyOverTCPEndpoint() throws Exception {
		// Only the text after the first four characters is compared, because the answer carries
		// its own correlation key in that place.
		for (String body : new String[] {"XXXXhello", "XXXXsecond body"}) {
			HttpResponse<String> r = post("/echo", body);
			assertEquals(200, r.statusCode(), r.body());
			assertEquals(body.substring(4), r.body().substring(4), "the body after the correlation key comes back");
		}
		// A builder with no method set sends GET, which this route refuses with 400.
		HttpResponse<String> get = send(HttpRequest.newBuilder(URI.create(server.url("/echo"))));
		assertEquals(400, get.statusCode());
		assertTrue(get.body().contains("GET method not supported."), get.body());
		// An empty POST body must be answered with 411.
		assertEquals(411, post("/echo", "").statusCode());
	}

	@Test
	void proxyOverNexusEndpoint() throws Exception {
		for (String body : new String[] {"hello", "{\"n\":\"two\"}"}) {
			// The POST body is itself HTTP request text whose Content-Length is the payload's char
			// count, for example 5 for hello. The answer must be full HTTP response text that ends
			// with the same payload.
			HttpResponse<String> r = post("/nexus", "POST /svc HTTP/1.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
			assertEquals(200, r.statusCode(), r.body());
			assertTrue(r.body().startsWith("HTTP/1.1 200 OK\r\n") && r.body().contains("X-Correlation-Id: ") && r.body().endsWith("\r\n\r\n" + body), r.body());
		}
	}

	@Test
	void tcpStartpoint() throws Exception {
		// Content-Length 9 matches XXXXhello, so the startpoint sees a complete HTTP request. The
		// framed answer is the echoed body, compared after its first four chars.
		assertEquals("hello", frame("POST /echo HTTP/1.1\r\nHost: localhost\r\nContent-Length: 9\r\n\r\nXXXXhello").substring(4));
		// A message that is not HTTP text is relayed as it is.
		assertEquals("raw legacy message", frame("KEY-raw legacy message").substring(4));
		// a short message that starts with the marker byte is relayed as well
		assertEquals("short message", frame("\\EY-short message").substring(4));
	}
}
