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
 * Reversal of an ABCS request whose host answer comes late, on the MariaDB of .ci/run: the server of the sample config,
 * with its Database enabled and the log tables of iris_cfg/dbschema, reads the request back from kq and rq and sends the
 * reversal to the stand-in host stubs/LegacyTcpHost.java, which answers account 9999999999 late and prints reversals.
 */
class ReversalJobTest {

	private static Path hostLog;
	private static Process host;
	private static IrisTestServer server;

	@BeforeAll
	static void start() throws Exception {
		// Dropping the log tables makes database() create them fresh from dbschema.
		SQLServicesJobsTest.sql("drop table if exists ev, er, rq, rs, xs, kq, ks, cm, cx");
		int hostPort = IrisTestServer.freePort();
		hostLog = Files.createTempFile("legacy-host", ".log");
		// The host's output goes to hostLog, which the test polls for the reversal line.
		host = IrisTestServer.stub(hostLog, "LegacyTcpHost.java", String.valueOf(hostPort));
		server = IrisTestServer.start(base -> {
			// Only the host port is used by this test. The Nexus and startpoint ports just get
			// free ports, so the server can start.
			IrisTestServer.ports(base, hostPort, IrisTestServer.freePort(), IrisTestServer.freePort());
			IrisTestServer.database(base);
		});
	}

	@AfterAll
	static void stop() {
		if (server != null) server.close();
		if (host != null) host.destroy();
	}

	@Test
	void lateGoodAnswerOfAnABCSRequestIsReversedAtTheHost() throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url("/ABREST/BalanceInquiryService?accountNumber=9999999999"))).build(),
				HttpResponse.BodyHandlers.ofString());
		// r.body() is the failure message. The reversal is checked afterwards, since it reaches
		// the host later.
		assertEquals("T", r.headers().firstValue("X-hscomp").orElse(null), r.body());
		// Polls the host log every 200 ms for up to 20 s. On timeout the message carries the host
		// log and the server's output.
		for (long end = System.currentTimeMillis() + 20000; !Files.readString(hostLog).contains("reversal of ABBALINQ for account 9999999999"); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, Files.readString(hostLog) + "\n" + server.log());
		}
	}
}
