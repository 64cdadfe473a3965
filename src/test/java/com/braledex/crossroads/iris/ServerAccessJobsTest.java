/*
 * Checks access control on a server that listens on every address. Setup frees the startpoint port
 * and changes Ip="localhost" to Ip="all" in webconfig.xml, so requests can reach the server
 * through a non-loopback address. The two Order(1) tests find such an address on this machine,
 * expect 401 with that address echoed in X-Offender-IP, and then confirm loopback still gets 200.
 * The Order(2) test shuts the server down, so MethodOrderer must run it after the others. Request
 * building and sending come from ServerFilesJobsTest, and the start count parser from
 * ServerAdminJobsTest.
 */
package com.braledex.crossroads.iris;

import static com.braledex.crossroads.iris.ServerFilesJobsTest.request;
import static com.braledex.crossroads.iris.ServerFilesJobsTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * IP validation and the remote shutdown of the sample config (CBI), on a server listening on all addresses: loopback is
 * always allowed, any other address of this machine is outside the sample's webipvalidation.xml.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerAccessJobsTest {

	private static IrisTestServer server;

	@BeforeAll
	static void start() {
		// The callback makes two config edits: a free port for the startpoint, and listening on
		// all addresses.
		server = IrisTestServer.start(base -> {
			ServerFilesJobsTest.freeStartpointPort(base);
			IrisTestServer.replaceIn(base.resolve("iris_cfg/webconfig.xml"), "Ip=\"localhost\"", "Ip=\"all\"");
		});
	}

	@AfterAll
	static void stop() {
		if (server != null) server.close();
	}

	@Test
	@Order(1)
	void rejectsAClientOutsideIpValidationWith401() throws Exception {
		// Takes the first IPv4 address of any interface that is not loopback; requesting through
		// it makes the server see that address as the client.
		Optional<InetAddress> other = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst();
		// With no such address the test is skipped rather than failed.
		assumeTrue(other.isPresent(), "this machine has no address but loopback");
		String ip = other.get().getHostAddress();
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create("http://" + ip + ":" + server.port() + "/files/hello.txt")));
		assertEquals(401, r.statusCode());
		// The server must name the refused client's address in X-Offender-IP.
		assertEquals(ip, r.headers().firstValue("X-Offender-IP").orElse(null));
		// The same file over loopback gets 200, showing that the 401 came from the address check.
		assertEquals(200, send(request(server, "/files/hello.txt")).statusCode());
	}

	@Test
	@Order(1)
	void rejectsAnIPv6ClientOutsideIpValidationWith401() throws Exception {
		// Link-local addresses are excluded as well, since they are reachable only with a zone id.
		Optional<InetAddress> other = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()).findFirst();
		assumeTrue(other.isPresent(), "this machine has no IPv6 address but loopback");
		// Strips any zone suffix, for example 2001:db8::5%2 becomes 2001:db8::5; the header is
		// compared with this bare form.
		String ip = other.get().getHostAddress().replaceFirst("%.*", "");
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create("http://[" + ip + "]:" + server.port() + "/files/hello.txt")));
		assertEquals(401, r.statusCode());
		assertEquals(ip, r.headers().firstValue("X-Offender-IP").orElse(null));
		// [::1] is the IPv6 loopback, which must still be allowed.
		assertEquals(200, send(HttpRequest.newBuilder(URI.create("http://[::1]:" + server.port() + "/files/hello.txt"))).statusCode());
	}

	@Test
	@Order(2)
	void killStopsTheServerOnlyWithTheStartCount() throws Exception {
		// The start count is parsed from the /status.nio body; kill acts only on a matching
		// __counter.
		int count = ServerAdminJobsTest.startCount(send(request(server, "/status.nio")).body());
		// a wrong counter gets no answer and the server goes on
		assertThrows(HttpTimeoutException.class, () -> send(request(server, "/kill.nio?__counter=" + (count + 1)).timeout(Duration.ofSeconds(2))));
		assertEquals(200, send(request(server, "/files/hello.txt")).statusCode());
		HttpResponse<String> kill = send(request(server, "/kill.nio?__counter=" + count));
		// The right counter is answered with 400 and a shutting-down message.
		assertEquals(400, kill.statusCode());
		assertTrue(kill.body().contains("Server shutting down"), kill.body());
		// After the kill, requests get 503, which is why this test must run last.
		assertEquals(503, send(request(server, "/files/hello.txt")).statusCode());
	}
}
