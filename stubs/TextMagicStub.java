// Stand-in for the TextMagic SMS API (POST /api/v2/messages), for runs and tests here: it listens on 127.0.0.1 only,
// sends nothing, records each message it is given (numbers and text) in a file and on stdout, and answers as the API does.
// Run: java stubs/TextMagicStub.java <port> <file>   and point Fenghuang at it: -Dtextmagic.url=http://127.0.0.1:<port>/api/v2/messages
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.CRC32;

public class TextMagicStub {

	private static String file;

	/** starts the server and returns; the server runs until the JVM ends. */
	public static void main(String[] args) throws Exception {
		file = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", TextMagicStub::handle);
		server.start();
		System.out.println("TextMagic stand-in listening on 127.0.0.1:" + server.getAddress().getPort() + ", recording to " + file);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String user = ex.getRequestHeaders().getFirst("X-TM-Username");
			String key = ex.getRequestHeaders().getFirst("X-TM-Key");
			if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/api/v2/messages")) {
				answer(ex, 404, "{\"code\":404,\"message\":\"Not found.\"}");
				return;
			}
			// Any non-empty username and key are accepted here, whereas the real TextMagic API
			// answers 401 when they do not match an account.
			if (user == null || user.isEmpty() || key == null || key.isEmpty()) {
				answer(ex, 401, "{\"code\":401,\"message\":\"Unauthorized.\"}");
				return;
			}
			HashMap<String, String> form = new HashMap<>();
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int n = pair.indexOf('=');
				if (n > 0) {
					form.put(URLDecoder.decode(pair.substring(0, n), "UTF-8"), URLDecoder.decode(pair.substring(n + 1), "UTF-8"));
				}
			}
			String phones = form.get("phones");
			String text = form.get("text");
			if (phones == null || phones.isEmpty() || text == null || text.isEmpty()) {
				answer(ex, 400, "{\"code\":400,\"message\":\"Validation Failed\",\"errors\":{\"fields\":{\"" + (text == null || text.isEmpty() ? "text" : "phones")
						+ "\":[\"This value should not be blank.\"]}}}");
				return;
			}
			// The id is a CRC32 of user, numbers and text, so sending the same message twice gives
			// the same id, whereas the real API issues a new session id for each send.
			long id = crc(user + "\n" + phones + "\n" + text);
			String[] numbers = phones.split(",");
			String messageId = numbers.length == 1 ? Long.toString(crc(numbers[0] + "\n" + text)) : "null";
			String line = "id=" + id + " user=" + user + " phones=" + phones + " text=" + text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
			synchronized (TextMagicStub.class) {
				try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8, true)) {
					fw.write(line + "\n");
				}
				System.out.println(line);
			}
			answer(ex, 201, "{\"id\":" + id + ",\"href\":\"/api/v2/sessions/" + id + "\",\"type\":\"session\",\"sessionId\":" + id + ",\"bulkId\":null,\"messageId\":"
					+ messageId + ",\"scheduleId\":null}");
		} finally {
			ex.close();
		}
	}

	private static long crc(String s) {
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	private static void answer(HttpExchange ex, int code, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
