/*
 * Exercises the file-serving routes on a server started once for the class, with only the
 * startpoint port changed. The helpers request and send build requests and send them over
 * HTTP/1.1, decoding bodies as UTF-8; ServerAccessJobsTest reuses them along with
 * freeStartpointPort. All tests share one base folder and write into htdocs and uploads as they
 * run. A file one test creates, such as large.txt, put.txt or the q folder, can therefore show up
 * in another test's listing. The listing checks look only for entries they expect.
 */
package com.braledex.crossroads.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FILE routes /files and /upload and the REDIRECT route /old of the sample config (CBI), and a URI with no route,
 * through the server as IrisService starts it.
 */
class ServerFilesJobsTest {

	/**
	 * Pins HTTP/1.1; the same client serves ServerAccessJobsTest through send.
	 */
	static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	private static IrisTestServer server;

	@BeforeAll
	static void start() {
		// The method reference is the config callback: only the startpoint port is changed.
		server = IrisTestServer.start(ServerFilesJobsTest::freeStartpointPort);
	}

	@AfterAll
	static void stop() {
		if (server != null) server.close();
	}

	/** The sample's TCP startpoint port is fixed; these jobs don't use it. */
	static void freeStartpointPort(Path base) {
		// Replaces the literal 19300 in webstartpoints.xml with a free port, so that fixed port
		// cannot clash with another server or process.
		IrisTestServer.replaceIn(base.resolve("iris_cfg/webstartpoints.xml"), "19300", String.valueOf(IrisTestServer.freePort()));
	}

	/**
	 * Returns the builder unbuilt, so callers can add headers, a method or a timeout before send
	 * builds it.
	 */
	static HttpRequest.Builder request(IrisTestServer s, String path) {
		return HttpRequest.newBuilder(URI.create(s.url(path)));
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// Decodes the body as UTF-8 whatever the Content-Type says.
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	@Test
	void servesAFile() throws Exception {
		HttpResponse<String> r = send(request(server, "/files/hello.txt"));
		assertEquals(200, r.statusCode());
		// Content-Type must be exactly text/plain, with no charset parameter.
		assertEquals("text/plain", r.headers().firstValue("Content-Type").orElse(null));
		// The body must equal the file on disk byte for byte.
		assertEquals(Files.readString(server.base().resolve("htdocs/hello.txt")), r.body());
		// a file that fits the writer's buffer only without its headers
		Files.writeString(server.base().resolve("htdocs/large.txt"), "x".repeat(65500));
		// The length check proves that the whole file arrived, not just the part that fit
		// alongside the headers.
		r = send(request(server, "/files/large.txt"));
		assertEquals(200, r.statusCode());
		assertEquals(65500, r.body().length());
	}

	@Test
	void listsADirectoryAsHtmlJsonAndZip() throws Exception {
		HttpResponse<String> html = send(request(server, "/files/"));
		assertEquals(200, html.statusCode());
		// The default listing is HTML with a link per entry.
		assertTrue(html.body().contains("<a href=\"/files/hello.txt\">hello.txt</a>"), html.body());
		// __prefer=json returns the same listing as JSON, with a Content-Type of exactly
		// application/json.
		HttpResponse<String> json = send(request(server, "/files/?__prefer=json"));
		assertEquals("application/json", json.headers().firstValue("Content-Type").orElse(null));
		assertTrue(json.body().contains("\"Path\": \"/files/hello.txt\""), json.body());
		// __downloadall=true returns the folder as a zip archive, so the body is read as raw
		// bytes.
		HttpResponse<byte[]> zip = CLIENT.send(request(server, "/files/?__downloadall=true").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(null));
		boolean found = false;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			// Walks every entry and sets found if any is named hello.txt.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) found |= e.getName().equals("hello.txt");
		}
		assertTrue(found);
		// a file name and a message map's description with quotes in them, as JSON
		Path q = Files.createDirectories(server.base().resolve("htdocs/q"));
		Files.writeString(q.resolve("say \"hi\".txt"), "hi");
		Files.writeString(q.resolve("mmap_q.xml"), "<MessageMap Id=\"Q\">\n\t<Field Id=\"NAME\" Type=\"21\" Length=\"10\" Description=\"Name &quot;short&quot;\"/>\n</MessageMap>\n");
		json = send(request(server, "/files/q/?__prefer=json"));
		// The quotes in the file name say "hi".txt must come out backslash-escaped in the JSON
		// Name.
		assertTrue(json.body().contains("\"Name\": \"say \\\"hi\\\".txt\""), json.body());
		// A message map file asked for as JSON is described by its fields; the &quot; entities
		// become quotes, which must then be escaped for JSON.
		json = send(request(server, "/files/q/mmap_q.xml?__prefer=json"));
		assertTrue(json.body().contains("\"Description\": \"Name \\\"short\\\"\""), json.body());
	}

	@Test
	void servesARange() throws Exception {
		// The range bytes=0-4 is inclusive, so five bytes come back: Hello, from the start of
		// hello.txt.
		HttpResponse<String> r = send(request(server, "/files/hello.txt").header("Range", "bytes=0-4"));
		assertEquals(206, r.statusCode());
		assertEquals("Hello", r.body());
		// Content-Range must begin bytes 0-4/, followed by the total size, which is not checked.
		assertTrue(r.headers().firstValue("Content-Range").orElse("").startsWith("bytes 0-4/"));
	}

	@Test
	void uploadsAMultipartFile() throws Exception {
		// A hand-built multipart body with boundary XyZ: one part named file, closed by --XyZ--.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ "uploaded text\r\n--XyZ--\r\n";
		// With destName=note and destMode=1, the upload must be stored as uploads/note.txt.
		HttpResponse<String> r = send(request(server, "/upload/?destName=note&destMode=1").header("Content-Type", "multipart/form-data; boundary=XyZ")
				.POST(HttpRequest.BodyPublishers.ofString(body)));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"Status\": \"success\""), r.body());
		assertEquals("uploaded text", Files.readString(server.base().resolve("uploads/note.txt")));
		// a file of 2 MB or more goes to disk before it is parsed
		String large = "y".repeat(2 * 1024 * 1024);
		// The same body, with its file name and text replaced by a 2 MB payload of y.
		r = send(request(server, "/upload/?destName=large&destMode=1").header("Content-Type", "multipart/form-data; boundary=XyZ")
				.POST(HttpRequest.BodyPublishers.ofString(body.replace("note.txt", "large.txt").replace("uploaded text", large))));
		assertEquals(200, r.statusCode(), r.body());
		// The whole 2 MB must land on disk intact.
		assertEquals(large, Files.readString(server.base().resolve("uploads/large.txt")));
	}

	@Test
	void keepsAnUploadInsideItsFolder() throws Exception {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"kept.txt\"\r\nContent-Type: text/plain\r\n\r\n"
				+ "kept text\r\n--XyZ--\r\n";
		// a destination path outside the route's folder (uploads) is refused, in modes 2 and 3
		for (String mode : new String[] {"destMode=2", "destName=kept&destMode=3"}) {
			// destPath is the absolute htdocs path, outside uploads; both modes must be answered
			// with 400.
			HttpResponse<String> r = send(request(server, "/upload/?destPath=" + server.base().resolve("htdocs") + "&" + mode)
					.header("Content-Type", "multipart/form-data; boundary=XyZ").POST(HttpRequest.BodyPublishers.ofString(body)));
			assertEquals(400, r.statusCode(), r.body());
		}
		// Confirms that neither refused upload wrote a file ending in kept.txt into htdocs.
		try (java.util.stream.Stream<Path> files = Files.list(server.base().resolve("htdocs"))) {
			assertTrue(files.noneMatch(f -> f.getFileName().toString().endsWith("kept.txt")));
		}
		// one inside it is taken
		Files.createDirectories(server.base().resolve("uploads/in"));
		HttpResponse<String> r = send(request(server, "/upload/?destPath=file://uploads/in&destName=kept&destMode=3")
				.header("Content-Type", "multipart/form-data; boundary=XyZ").POST(HttpRequest.BodyPublishers.ofString(body)));
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("kept text", Files.readString(server.base().resolve("uploads/in/kept.txt")));
	}

	@Test
	void putsAFile() throws Exception {
		// PUT creates the file and is answered with 201; a GET then returns the stored text.
		HttpResponse<String> r = send(request(server, "/files/put.txt").PUT(HttpRequest.BodyPublishers.ofString("put text")));
		assertEquals(201, r.statusCode());
		assertEquals("put text", send(request(server, "/files/put.txt")).body());
	}

	@Test
	void redirects() throws Exception {
		HttpResponse<String> r = send(request(server, "/old"));
		// The client follows no redirects by default, so the 302 and its Location header stay
		// visible.
		assertEquals(302, r.statusCode());
		assertEquals("/files/hello.txt", r.headers().firstValue("Location").orElse(null));
	}

	@Test
	void answersAUriWithNoRouteWith404() throws Exception {
		HttpResponse<String> r = send(request(server, "/nowhere/at/all"));
		assertEquals(404, r.statusCode());
		// The 404 page must repeat the requested path in bold.
		assertTrue(r.body().contains("The requested URL <b>/nowhere/at/all</b> was not found"), r.body());
	}
}
