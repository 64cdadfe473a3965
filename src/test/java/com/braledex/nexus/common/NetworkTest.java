/*
 * Checks that Network.doInput on an accepted server socket returns a whole HTTP request even when
 * the body arrives after the header. A client socket sends the header at once and the body 300 ms
 * later from another thread.
 */
package com.braledex.nexus.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * An HTTP request read by a Network on the server side.
 */
class NetworkTest {

	@Test
	void readsAnHttpRequestWhoseBodyComesAfterItsHeader() throws Exception {
		String head = "POST /q HTTP/1.1\r\nContent-Length: 5\r\n\r\n";
		try (ServerSocket ss = new ServerSocket(0); Socket client = new Socket("127.0.0.1", ss.getLocalPort()); Socket accepted = ss.accept()) {
			// shutdown is overridden to do nothing in this instance.
			Network server = new Network(accepted, Network.TYPE_SOCKET_SERVER) {
				@Override
				public void shutdown() {
				}
			};
			OutputStream out = client.getOutputStream();
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// The delay means doInput reads the header alone first and must wait for the 5 bytes
			// that Content-Length announces.
			new Thread(() -> {
				try {
					Thread.sleep(300);
					out.write("hello".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				} catch (Exception ex) {
					// the assertion shows it
				}
			}).start();
			assertEquals(head + "hello", new String(server.doInput(), StandardCharsets.ISO_8859_1));
		}
	}
}
