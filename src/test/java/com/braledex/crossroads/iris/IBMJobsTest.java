/*
 * Runs the MQ and data-queue jobs of the iris server against queues kept as directories in a
 * temporary store. start compiles IbmQueueHost and the sources under stubs/mq and stubs/jt400 into
 * a temporary class directory. It then creates the queue folders and a file description, launches
 * two responder processes, and starts the server with the *_ibm.xml configs copied over the
 * defaults. Each test either posts HTTP to an endpoint or runs IbmQueueHost to put or read queue
 * messages. The store path reaches the server and every host process as the same system property.
 */
package com.braledex.crossroads.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ReturnRouteObject;
import com.braledex.crossroads.iris.queues.EPQueue;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPDTAQWriter;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

/**
 * The IBM MQ and IBM i jobs of CBI/iris_cfg/*_ibm.xml (endpoints MQECHO and DTAQECHO, startpoints MQIN and DTAQIN,
 * /as400mmap.nio) on the stand-ins of stubs/mq and stubs/jt400, compiled here and put ahead of the real jars; the
 * other side of the queues is stubs/IbmQueueHost.java.
 */
class IBMJobsTest {

	/**
	 * A relative path inside the store; queue names built from it are prefixed with "/" when
	 * passed to the jobs.
	 */
	static final String LIB = "QSYS.LIB/IRIS.LIB/";

	private static Path stubs;
	private static Path store;
	private static IrisTestServer server;
	private static final List<Process> responders = new ArrayList<>();
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		stubs = Files.createTempDirectory("ibm-stubs");
		List<String> args = new ArrayList<>(List.of("-d", stubs.toString(), "stubs/IbmQueueHost.java"));
		try (Stream<Path> files = Stream.concat(Files.walk(Paths.get("stubs/mq")), Files.walk(Paths.get("stubs/jt400")))) {
			files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		// A compiler result of 0 means every listed source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		store = Files.createTempDirectory("ibm-standin");
		for (String q : List.of("mq/IRIS.QM/IRIS.EP.REQ", "mq/IRIS.QM/IRIS.EP.RSP", "mq/IRIS.QM/IRIS.SP.REQ", "mq/IRIS.QM/IRIS.SP.RSP",
				LIB + "EPREQ.DTAQ", LIB + "EPRSP.DTAQ", LIB + "SPREQ.DTAQ", LIB + "SPRSP.DTAQ")) {
			Files.createDirectories(store.resolve(q));
		}
		// Packed field CUSTNO of 7 digits takes 7/2+1 = 4 bytes, which is the Length the as400mmap
		// test expects.
		Files.writeString(store.resolve(LIB + "CUSTMAST.FILE"), "CUSTNO P 7 0 CustomerNumber\nCUSTNM A 30 0 Customer name\n");
		// These processes keep serving queue requests until stop destroys them.
		responders.add(host("mq-respond", "IRIS.QM", "IRIS.EP.REQ").start());
		responders.add(host("dtaq-respond", "/QSYS.LIB/IRIS.LIB/EPREQ.DTAQ", "/QSYS.LIB/IRIS.LIB/EPRSP.DTAQ").start());
		// the IBM files in place of the main sample's routes, endpoints and startpoints (the fixture passes no IrisService arguments)
		server = IrisTestServer.start(base -> {
			for (String f : List.of("webroutes", "webendpoints", "webstartpoints")) {
				try {
					Files.copy(base.resolve("iris_cfg/" + f + "_ibm.xml"), base.resolve("iris_cfg/" + f + ".xml"), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}
		}, stubs.toString(), "-Dibm.standin=" + store);
	}

	@AfterAll
	static void stop() {
		// server is null when start failed before the server came up.
		if (server != null) server.close();
		responders.forEach(Process::destroy);
	}

	@Test
	void mqEndpointRelaysAndStartpointRoutesToFileRoute() throws Exception {
		// server.log() is the failure message, so a failed assertion shows the server's log.
		assertEquals("hello mq ANSWERED", post("/mq", "hello mq").body(), server.log());
		// waitFor makes sure the message is on the queue before the reply is read.
		host("mq-put", "IRIS.QM", "IRIS.SP.REQ", "hello mq startpoint").start().waitFor();
		assertTrue(output(host("mq-get", "IRIS.QM", "IRIS.SP.RSP", "20")).startsWith("Reply from the Iris file route /ibm/reply.txt"), server.log());
	}

	@Test
	void dtaqEndpointRelaysAndStartpointRoutesToFileRoute() throws Exception {
		// the endpoint writes its 4-digit correlation key over the first 4 bytes (Retrieval Position 0, UTF-8)
		assertEquals("0000hello dtaq ANSWERED", post("/dtaq", "XXXXhello dtaq").body(), server.log());
		// Content-Length 2 matches the two-byte body "hi".
		host("dtaq-write", "/QSYS.LIB/IRIS.LIB/SPREQ.DTAQ", "POST /ibm/reply.txt HTTP/1.1\r\nUser-Agent: test\r\nContent-Length: 2\r\n\r\nhi").start().waitFor();
		assertTrue(output(host("dtaq-read", "/QSYS.LIB/IRIS.LIB/SPRSP.DTAQ", "20")).startsWith("Reply from the Iris file route /ibm/reply.txt"), server.log());
	}

	@Test
	void dtaqEndpointWriterHandsBackTheMessagesItHasNotWritten() throws Exception {
		// the real toolbox of the test classpath, on a host where nothing listens: the first write fails
		EPQueue qin = new EPQueue("DTAQECHO");
		// Each message starts with "XXXX", the four bytes the endpoint overwrites with its key.
		for (int i = 0; i < 3; i++) {
			qin.enqueue(new EPObject(null, null, null, null, null, null, null, null, null, null, null, null, null, null, 0, 0, 0, 0, 0, 0, 0, 0, null,
					("XXXXmessage " + i).getBytes(StandardCharsets.UTF_8), null, 0, false, null, 0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
		}
		CountDownLatch ended = new CountDownLatch(1);
		ThreadParentImpl parent = new ThreadParentImpl() {
			public String getFullName() { return "test"; }
			// Both shutdown callbacks release the latch, whichever the writer uses.
			public void callbackShutdown(int id) { ended.countDown(); }
			public void callbackShutdown() { ended.countDown(); }
		};
		ThreadEPSessionImpl session = new ThreadEPSessionImpl() {
			public int setReturnRoute(ReturnRouteObject ro) { return 0; }
			public ReturnRouteObject getReturnRoute(int idx) { return null; }
		};
		new ServerEPDTAQWriter(parent, session, "Writer", "test", qin, null, "127.0.0.1", "IRIS", "IRIS", "/" + LIB + "EPREQ.DTAQ", null, null, 0, "UTF-8").start();
		assertTrue(ended.await(60, TimeUnit.SECONDS));
		// Three messages were enqueued, so two remaining means exactly one left the queue when the
		// writer ended.
		assertEquals(2, qin.getCount());
	}

	@Test
	void as400mmapShowsFormAndMapsFileFields() throws Exception {
		HttpResponse<String> form = http.send(HttpRequest.newBuilder(URI.create(server.url("/as400mmap.nio"))).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(form.body().contains("name=\"file_name\""), form.body());
		// The lower-case file_name comes back as the upper-case map Id CUSTMAST.
		String mmap = post("/as400mmap.nio", "ip_address=127.0.0.1&port_number=23&username=IRIS&password=IRIS&file_lib=*LIBL&file_name=custmast").body();
		assertTrue(mmap.startsWith("<MessageMap Id=\"CUSTMAST\">"), mmap);
		assertTrue(mmap.contains("Id=\"CUSTNO\" Length=\"4\" Type=\"14\"") && mmap.contains("Id=\"CUSTNM\" Length=\"30\" Type=\"21\""), mmap);
	}

	private static HttpResponse<String> post(String path, String body) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(server.url(path))).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** stubs/IbmQueueHost on the store. */
	private static ProcessBuilder host(String... args) {
		// Uses the java binary of the running JVM, with only the compiled class directory on the
		// classpath.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dibm.standin=" + store,
				"-cp", stubs.toString(), "IbmQueueHost"));
		cmd.addAll(List.of(args));
		// Merging stderr into stdout lets output() capture both streams.
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	private static String output(ProcessBuilder pb) throws Exception {
		Process p = pb.start();
		// The output is read fully before waitFor, so a full pipe cannot block the child process.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
