/*
 * Sends SMS requests through SendSMSTextMagic to local HTTP servers and checks what reaches them.
 * The first test compiles TextMagicStub into a temporary directory, starts it on a free port with
 * a log file, then points the sender at it through system properties. The second test runs its own
 * socket thread that reads a request and closes without replying, then counts how many requests
 * arrive.
 */
package com.braledex.fenghuang.sms.textmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMS action's request reaches the TextMagic stand-in (stubs/TextMagicStub.java, compiled and started in this JVM).
 */
public class SendSMSTextMagicTest {

	@Test
	public void sendsNumbersAndTextToTheApi(@TempDir Path dir) throws Exception {
		// A return value of 0 from the system compiler means the stub compiled without errors.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "stubs/TextMagicStub.java"));
		int port;
		// Binding to port 0 gets a free port, which is released at once so the stub can bind it.
		// Nothing holds it in between.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Path log = dir.resolve("sms.log");
		try (URLClassLoader cl = new URLClassLoader(new java.net.URL[] { dir.toUri().toURL() })) {
			cl.loadClass("TextMagicStub").getMethod("main", String[].class).invoke(null, (Object) new String[] { Integer.toString(port), log.toString() });
		}
		// Every textmagic.* property is cleared in the finally block so later tests start without
		// them.
		System.setProperty("textmagic.url", "http://127.0.0.1:" + port + "/api/v2/messages");
		System.setProperty("textmagic.apikey", "k3y");
		try {
			System.setProperty("textmagic.username", "iris");
			SendSMSTextMagic.sendTextMessage(new String[] { "+15550001", "+15550002" }, "Order 7 & 8 shipped");
			List<String> lines = Files.readAllLines(log);
			assertEquals(1, lines.size());
			// The & in the text must arrive as part of the text rather than splitting the request
			// parameters. The phone numbers are logged comma-joined.
			assertTrue(lines.get(0).endsWith(" user=iris phones=+15550001,+15550002 text=Order 7 & 8 shipped"), lines.get(0));

			// the API refuses a request without account
			System.clearProperty("textmagic.username");
			Exception ex = assertThrows(Exception.class, () -> SendSMSTextMagic.sendTextMessage(new String[] { "+15550001" }, "x"));
			assertTrue(ex.getMessage().contains("401"), ex.getMessage());
			// The refused request adds no line to the log.
			assertEquals(1, Files.readAllLines(log).size());
		} finally {
			System.clearProperty("textmagic.url");
			System.clearProperty("textmagic.username");
			System.clearProperty("textmagic.apikey");
		}
	}

	@Test
	public void sendsOnceWhenTheApiClosesWithoutAnswer() throws Exception {
		// The server socket stays open for the whole test. Closing it at the end makes the blocked
		// accept() throw, which ends the thread's loop.
		try (ServerSocket ss = new ServerSocket(0)) {
			AtomicInteger requests = new AtomicInteger();
			Thread api = new Thread(() -> {
				try {
					while (true) {
						try (Socket s = ss.accept()) {
							// the whole request, then close without an answer
							StringBuilder sb = new StringBuilder();
							byte[] b = new byte[4096];
							// Reading stops once the body ends with text=once, because the client
							// waits for an answer and never closes its side.
							for (int n; !sb.toString().endsWith("text=once") && (n = s.getInputStream().read(b)) > 0;) sb.append(new String(b, 0, n, "ISO-8859-1"));
							// The count rises before the socket closes, so it is already set by
							// the time the sender sees the dropped connection.
							requests.incrementAndGet();
						}
					}
				} catch (Exception ex) {
					// the test is over
				}
			});
			api.setDaemon(true);
			api.start();
			System.setProperty("textmagic.url", "http://127.0.0.1:" + ss.getLocalPort() + "/api/v2/messages");
			try {
				assertThrows(Exception.class, () -> SendSMSTextMagic.sendTextMessage(new String[] { "+15550001" }, "once"));
			} finally {
				System.clearProperty("textmagic.url");
			}
			// Exactly one request means the sender did not retry after the connection closed
			// without an answer.
			assertEquals(1, requests.get());
		}
	}
}
