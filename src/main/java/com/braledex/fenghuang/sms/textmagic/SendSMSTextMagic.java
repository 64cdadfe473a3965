package com.braledex.fenghuang.sms.textmagic;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

/**
 * Text messages through the TextMagic REST API: a POST of the form fields phones (comma separated) and text,
 * with the account in the headers X-TM-Username and X-TM-Key.
 * The API address and the account are the system properties textmagic.url (default {@value #DEFAULT_URL}),
 * textmagic.username and textmagic.apikey.
 */
public class SendSMSTextMagic {

	public static final String DEFAULT_URL = "https://rest.textmagic.com/api/v2/messages";

	/**
	 * Sends a message to phone numbers, in one request
	 * @param phones phone numbers, international format
	 * @param message text of the message
	 * @throws Exception when the API does not accept the message
	 */
	public static void sendTextMessage(String[] phones, String message) throws Exception {
		// The properties are read on every call, so a change applies to the next message.
		URI url = new URI(System.getProperty("textmagic.url", DEFAULT_URL));
		boolean ssl = url.getScheme().equalsIgnoreCase("https");
		// URI.getPort() is -1 when the address has no port, so the scheme's default port is used.
		int port = url.getPort() > 0 ? url.getPort() : (ssl ? 443 : 80);

		// The numbers are joined before encoding, so the commas go out as %2C inside one form
		// value.
		byte[] body = StringTools.toByteArray(new StringBuilder().append("phones=").append(URLEncoder.encode(String.join(",", phones), "UTF-8")).append("&text=")
				.append(URLEncoder.encode(message, "UTF-8")).toString());

		HashMap<String, String> hhead = new HashMap<>();
		// A missing property sends an empty header, and the API's status decides the outcome.
		hhead.put("X-TM-Username", System.getProperty("textmagic.username", ""));
		hhead.put("X-TM-Key", System.getProperty("textmagic.apikey", ""));
		hhead.put("Content-Type", "application/x-www-form-urlencoded");
		// After URL encoding the body is plain ASCII, so its byte length is the header value.
		hhead.put("Content-Length", Integer.toString(body.length));

		HTTPClient http = new HTTPClient(url.getHost(), port, ssl, 10000, 30000);
		try {
			HTTPMessage resp = http.writeAndRead(url.getHost(), url.getRawPath(), null, hhead, "POST", body, true, true);
			String code = resp.getHeader("ResponseCode");
			// A missing status or any status outside 2xx fails, with the response body in the
			// message.
			if (code == null || !code.startsWith("2")) {
				throw new Exception("TextMagic did not accept the message: " + code + " " + StringTools.toString(resp.getData()));
			}
		} finally {
			http.close();
		}
	}
}
