/*
 * Starts one server with a free startpoint port and checks the config bundle, the admin pages,
 * built-in assets and the file logs. It reuses ServerFilesJobsTest's client and request helpers.
 * startCount is package-visible because ServerAccessJobsTest uses it to read the kill counter. The
 * bundle test changes the routes of the shared server by adding /docs; no other test here requests
 * /docs. Log checks poll each file under base()/logs with a deadline instead of reading it once,
 * so the tests don't depend on when the entries appear.
 */
package com.braledex.crossroads.iris;

import static com.braledex.crossroads.iris.ServerFilesJobsTest.CLIENT;
import static com.braledex.crossroads.iris.ServerFilesJobsTest.request;
import static com.braledex.crossroads.iris.ServerFilesJobsTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The config bundle, the built-in admin pages and the file logs of the sample config (CBI), through the server as
 * IrisService starts it.
 */
class ServerAdminJobsTest {

	private static IrisTestServer server;

	@BeforeAll
	static void start() {
		// Only the startpoint port is changed; everything else is the sample config as copied.
		server = IrisTestServer.start(ServerFilesJobsTest::freeStartpointPort);
	}

	@AfterAll
	static void stop() {
		if (server != null) server.close();
	}

	/**
	 * Returns raw bytes for zip and image bodies, which a string body handler would garble.
	 */
	private static HttpResponse<byte[]> bytes(HttpRequest.Builder request) throws Exception {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void putsAConfigBundleWhoseRouteChangeIsReloaded() throws Exception {
		// Each zip entry is read into a name-to-text map as UTF-8; webroutes.xml must then equal
		// the server's config file exactly.
		HttpResponse<byte[]> zip = bytes(request(server, "/irisconfig.zip"));
		assertEquals(200, zip.statusCode());
		Map<String, String> files = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(Files.readString(server.base().resolve("iris_cfg/webroutes.xml")), files.get("webroutes.xml"));
		// /docs has no route yet, so it gets 404 before the new bundle is put.
		assertEquals(404, send(request(server, "/docs/hello.txt")).statusCode());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zout = new ZipOutputStream(out)) {
			zout.putNextEntry(new ZipEntry("webroutes.xml"));
			// Inserts a FILE route for /docs, pointing at htdocs, just before the existing /old
			// route. The uploaded zip holds only this one entry.
			zout.write(files.get("webroutes.xml").replace("<Route URI=\"/old\"", "<Route URI=\"/docs\" Type=\"FILE\" Path=\"file://htdocs/\"/>\n<Route URI=\"/old\"")
					.getBytes(StandardCharsets.UTF_8));
		}
		HttpResponse<String> put = send(request(server, "/irisconfig.zip").PUT(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())));
		// 200 only means the bundle was accepted; the new route shows up later, hence the polling
		// below.
		assertEquals(200, put.statusCode(), put.body());
		int status = 0;
		// Polls every 500 ms for up to 15 seconds and stops at the first 200; the last status seen
		// is asserted, with the server log as the message.
		for (long end = System.currentTimeMillis() + 15000; status != 200 && System.currentTimeMillis() < end; Thread.sleep(500)) {
			status = send(request(server, "/docs/hello.txt")).statusCode();
		}
		assertEquals(200, status, server.log());
	}

	@Test
	void showsStatus() throws Exception {
		HttpResponse<String> r = send(request(server, "/status.nio"));
		assertEquals(200, r.statusCode());
		// The page pads labels with &nbsp runs written without semicolons, so this match is
		// literal text.
		assertTrue(r.body().contains("Instance&nbsp&nbsp&nbsp&nbsp&nbsp:&nbspServer1"), r.body());
		assertTrue(startCount(r.body()) >= 0);
	}

	static int startCount(String status) {
		// The pattern allows any run of &nbsp before and after the colon and captures the digits.
		// For "Start Count&nbsp&nbsp:&nbsp7" it returns 7. A page without the label fails the
		// assertion instead of returning.
		Matcher m = Pattern.compile("Start Count(?:&nbsp)*:(?:&nbsp)*(\\d+)").matcher(status);
		assertTrue(m.find(), status);
		return Integer.parseInt(m.group(1));
	}

	@Test
	void parsesXmlJsonAndFormBodies() throws Exception {
		// Each row holds a content type, a body and the path the parser must report: XML gives the
		// nested path Req/Name, while JSON and form data give the plain key Name.
		String[][] bodies = { { "text/xml", "<Req><Name>Ann</Name></Req>", "Req/Name" }, { "application/json", "{\"Name\":\"Ann\"}", "Name" },
				{ "application/x-www-form-urlencoded", "Name=Ann", "Name" } };
		for (String[] b : bodies) {
			HttpResponse<String> r = send(request(server, "/parse.nio").header("Content-Type", b[0]).POST(HttpRequest.BodyPublishers.ofString(b[1])));
			assertEquals(200, r.statusCode(), b[0]);
			// All whitespace is removed first, so the JSON answer's layout does not affect the
			// match.
			assertTrue(r.body().replaceAll("\\s", "").contains("\"path\":\"" + b[2] + "\",\"value\":\"Ann\""), b[0] + ": " + r.body());
		}
	}

	@Test
	void blocksAndUnblocksAWebService() throws Exception {
		String name = "CustomerInquiryService", wadl = "/MBREST/" + name + "?wadl";
		// The blocking page shows a block link while the service runs and an unblock link while it
		// is blocked; the tests use these links to tell the state.
		assertTrue(send(request(server, "/blocking.nio")).body().contains("name=" + name + "&mode=block\""));
		HttpResponse<String> block = send(request(server, "/blocking.nio?name=" + name + "&mode=block"));
		// Both the block and the unblock request are answered with a 302 redirect.
		assertEquals(302, block.statusCode());
		assertTrue(send(request(server, "/blocking.nio")).body().contains("name=" + name + "&mode=unblock\""));
		// While the service is blocked, even its WADL page gets 503; after unblocking it is 200
		// again.
		assertEquals(503, send(request(server, wadl)).statusCode());
		assertEquals(302, send(request(server, "/blocking.nio?name=" + name + "&mode=unblock")).statusCode());
		assertTrue(send(request(server, "/blocking.nio")).body().contains("name=" + name + "&mode=block\""));
		assertEquals(200, send(request(server, wadl)).statusCode());
	}

	@Test
	void servesTheFaviconAndAnErrorImage() throws Exception {
		HttpResponse<byte[]> icon = bytes(request(server, "/favicon.ico"));
		assertEquals(200, icon.statusCode());
		// GIF files start with the six ASCII bytes "GIF89a".
		assertEquals("GIF89a", new String(icon.body(), 0, 6, StandardCharsets.ISO_8859_1));
		HttpResponse<byte[]> image = bytes(request(server, "/error/images/404_content_not_found.jpg"));
		assertEquals(200, image.statusCode());
		// JPEG files start with FF D8; masking with 0xFF turns the signed byte into 0 to 255 so it
		// compares with 0xFF.
		assertEquals(0xFF, image.body()[0] & 0xFF);
		assertEquals(0xD8, image.body()[1] & 0xFF);
	}

	@Test
	void fillsTheEventErrorRequestResponseAndSummaryLogs() throws Exception {
		send(request(server, "/files/hello.txt"));
		// a multipart post to a FILE route that is not an upload route is logged as an error
		send(request(server, "/files/").header("Content-Type", "multipart/form-data; boundary=XyZ").POST(HttpRequest.BodyPublishers.ofString("--XyZ--\r\n")));
		Path logs = server.base().resolve("logs");
		// Each pair is a log path under logs and text it must contain: the accept event, the
		// unsuitable-route error from the multipart post, and the three transaction logs for the
		// file request.
		String[][] expected = { { "events/Server1/EV.0.log", "accepted client" }, { "errors/Server1/ER.0.log", "Unsuitable route on /files/" },
				{ "transactions/Server1/RQ.0.log", "/files/hello.txt" }, { "transactions/Server1/RS.0.log", "/files/hello.txt" },
				{ "transactions/Server1/XS.0.log", "/files/hello.txt" } };
		for (String[] e : expected) {
			Path p = logs.resolve(e[0]);
			// Waits up to ten seconds per file, checking every 200 ms, since the file may not
			// exist at first.
			for (long end = System.currentTimeMillis() + 10000; !(Files.exists(p) && Files.readString(p, StandardCharsets.ISO_8859_1).contains(e[1])) && System.currentTimeMillis() < end;) {
				Thread.sleep(200);
			}
			assertTrue(Files.exists(p) && Files.readString(p, StandardCharsets.ISO_8859_1).contains(e[1]), e[0]);
		}
	}
}
