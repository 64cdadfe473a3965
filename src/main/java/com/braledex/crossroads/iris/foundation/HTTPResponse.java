/*
 * Holds ready-made pieces of HTTP/1.1 responses: status lines, complete header lines and
 * header-name prefixes. Each piece is kept both as a String and as a byte array built once from
 * that String by StringTools.toByteArray when the class initializes. Status lines and complete
 * headers end with CRLF, so they can be written one after another. Prefixes such as
 * Content-Length, Location and Set-Cookie stop after the colon and space, so the caller must
 * append the value and its own CRLF.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.common.StringTools;

/**
 * It contains constant values of HTTP Responses
 */

public class HTTPResponse {
	/**
	 * Each status line is the version, a space, the code and reason phrase, then CRLF, e.g.
	 * "HTTP/1.1 200 OK\r\n"; HTTP requires it as the first line, before any header.
	 */
	public static final String HTTP_RESPONSE_100_S = "HTTP/1.1"
			+ " 100 Continue" + "\r\n";
	/**
	 * The byte copy is computed once at class load and shared; writing into this array would
	 * change the bytes that every later response sends.
	 */
	public static final byte[] HTTP_RESPONSE_100 = StringTools
			.toByteArray(HTTP_RESPONSE_100_S);

	public static final String HTTP_RESPONSE_200_S = "HTTP/1.1"
			+ " 200 OK" + "\r\n";
	public static final byte[] HTTP_RESPONSE_200 = StringTools
			.toByteArray(HTTP_RESPONSE_200_S);

	public static final String HTTP_RESPONSE_201_S = "HTTP/1.1"
			+ " 201 Created" + "\r\n";
	public static final byte[] HTTP_RESPONSE_201 = StringTools
			.toByteArray(HTTP_RESPONSE_201_S);

	public static final String HTTP_RESPONSE_202_S = "HTTP/1.1"
			+ " 202 Accepted" + "\r\n";
	public static final byte[] HTTP_RESPONSE_202 = StringTools
			.toByteArray(HTTP_RESPONSE_202_S);

	public static final String HTTP_RESPONSE_204_S = "HTTP/1.1"
			+ " 204 No Content" + "\r\n";
	public static final byte[] HTTP_RESPONSE_204 = StringTools
			.toByteArray(HTTP_RESPONSE_204_S);

	public static final String HTTP_RESPONSE_206_S = "HTTP/1.1"
			+ " 206 Partial Content" + "\r\n";
	public static final byte[] HTTP_RESPONSE_206 = StringTools
			.toByteArray(HTTP_RESPONSE_206_S);

	public static final String HTTP_RESPONSE_302_S = "HTTP/1.1"
			+ " 302 Found" + "\r\n";
	public static final byte[] HTTP_RESPONSE_302 = StringTools
			.toByteArray(HTTP_RESPONSE_302_S);

	public static final String HTTP_RESPONSE_400_S = "HTTP/1.1"
			+ " 400 Bad Request" + "\r\n";
	public static final byte[] HTTP_RESPONSE_400 = StringTools
			.toByteArray(HTTP_RESPONSE_400_S);

	public static final String HTTP_RESPONSE_401_S = "HTTP/1.1"
			+ " 401 Unauthorized" + "\r\n";
	public static final byte[] HTTP_RESPONSE_401 = StringTools
			.toByteArray(HTTP_RESPONSE_401_S);

	public static final String HTTP_RESPONSE_403_S = "HTTP/1.1"
			+ " 403 Forbidden" + "\r\n";
	public static final byte[] HTTP_RESPONSE_403 = StringTools
			.toByteArray(HTTP_RESPONSE_403_S);

	public static final String HTTP_RESPONSE_404_S = "HTTP/1.1"
			+ " 404 Not Found" + "\r\n";
	public static final byte[] HTTP_RESPONSE_404 = StringTools
			.toByteArray(HTTP_RESPONSE_404_S);

	public static final String HTTP_RESPONSE_405_S = "HTTP/1.1"
			+ " 405 Method Not Allowed" + "\r\n";
	public static final byte[] HTTP_RESPONSE_405 = StringTools
			.toByteArray(HTTP_RESPONSE_405_S);

	public static final String HTTP_RESPONSE_408_S = "HTTP/1.1"
			+ " 408 Request Timeout" + "\r\n";
	public static final byte[] HTTP_RESPONSE_408 = StringTools
			.toByteArray(HTTP_RESPONSE_408_S);

	public static final String HTTP_RESPONSE_411_S = "HTTP/1.1"
			+ " 411 Length Required" + "\r\n";
	public static final byte[] HTTP_RESPONSE_411 = StringTools
			.toByteArray(HTTP_RESPONSE_411_S);

	public static final String HTTP_RESPONSE_413_S = "HTTP/1.1"
			+ " 413 Payload Too Large" + "\r\n";
	public static final byte[] HTTP_RESPONSE_413 = StringTools
			.toByteArray(HTTP_RESPONSE_413_S);

	public static final String HTTP_RESPONSE_417_S = "HTTP/1.1"
			+ " 417 Expectation Failed" + "\r\n";
	public static final byte[] HTTP_RESPONSE_417 = StringTools
			.toByteArray(HTTP_RESPONSE_417_S);

	public static final String HTTP_RESPONSE_429_S = "HTTP/1.1"
			+ " 429 Too Many Requests" + "\r\n";
	public static final byte[] HTTP_RESPONSE_429 = StringTools
			.toByteArray(HTTP_RESPONSE_429_S);

	public static final String HTTP_RESPONSE_500_S = "HTTP/1.1"
			+ " 500 Internal Server Error" + "\r\n";
	public static final byte[] HTTP_RESPONSE_500 = StringTools
			.toByteArray(HTTP_RESPONSE_500_S);

	public static final String HTTP_RESPONSE_503_S = "HTTP/1.1"
			+ " 503 Temporarily Unavailable" + "\r\n";
	public static final byte[] HTTP_RESPONSE_503 = StringTools
			.toByteArray(HTTP_RESPONSE_503_S);

	/**
	 * A complete header line: like the status lines, it carries its own CRLF.
	 */
	public static final String SERVER_VERSION_S = "Server: scc" + "\r\n";
	public static final byte[] SERVER_VERSION = StringTools
			.toByteArray(SERVER_VERSION_S);

	/**
	 * Has no value and no CRLF, so the caller appends the accepted types and the line end.
	 */
	public static final String ACCEPT_S = "Accept: ";
	public static final byte[] ACCEPT = StringTools.toByteArray(ACCEPT_S);

	public static final String ACCEPT_RANGES_BYTES_S = "Accept-Ranges:\t"
			+ "bytes\r\n";
	public static final byte[] ACCEPT_RANGES_BTYES = StringTools
			.toByteArray(ACCEPT_RANGES_BYTES_S);

	/**
	 * The wildcard value lets pages from any origin read the response under CORS.
	 */
	public static final String ACCESS_CONTROL_S = "Access-Control-Allow-Origin:"
			+ " *\r\n";
	public static final byte[] ACCESS_CONTROL = StringTools
			.toByteArray(ACCESS_CONTROL_S);

	public static final String ALLOW_S = "Allow: GET,HEAD,POST,OPTIONS" + "\r\n";;
	public static final byte[] ALLOW = StringTools.toByteArray(ALLOW_S);

	/**
	 * The Content-Type lines below are complete headers with their own CRLF, so only one belongs
	 * in a response.
	 */
	public static final String CONTENT_TYPE_IMAGE_GIF_S = "Content-Type: "
			+ "image/gif\r\n";
	public static final byte[] CONTENT_TYPE_IMAGE_GIF = StringTools
			.toByteArray(CONTENT_TYPE_IMAGE_GIF_S);

	public static final String CONTENT_TYPE_IMAGE_JPEG_S = "Content-Type: "
			+ "image/jpg\r\n";
	public static final byte[] CONTENT_TYPE_IMAGE_JPEG = StringTools
			.toByteArray(CONTENT_TYPE_IMAGE_JPEG_S);

	public static final String CONTENT_TYPE_IMAGE_PNG_S = "Content-Type: "
			+ "image/png\r\n";
	public static final byte[] CONTENT_TYPE_IMAGE_PNG = StringTools
			.toByteArray(CONTENT_TYPE_IMAGE_PNG_S);

	public static final String CONTENT_TYPE_JSON_S = "Content-Type: "
			+ "application/json\r\n";
	public static final byte[] CONTENT_TYPE_JSON = StringTools
			.toByteArray(CONTENT_TYPE_JSON_S);

	public static final String CONTENT_TYPE_TEXT_S = "Content-Type: "
			+ "text/plain\r\n";
	public static final byte[] CONTENT_TYPE_TEXT = StringTools
			.toByteArray(CONTENT_TYPE_TEXT_S);

	public static final String CONTENT_TYPE_XML_S = "Content-Type: "
			+ "text/xml\r\n";
	public static final byte[] CONTENT_TYPE_XML = StringTools
			.toByteArray(CONTENT_TYPE_XML_S);

	public static final String CONTENT_TYPE_HTML_S = "Content-Type: "
			+ "text/html\r\n";
	public static final byte[] CONTENT_TYPE_HTML = StringTools
			.toByteArray(CONTENT_TYPE_HTML_S);

	public static final String CONTENT_TYPE_ZIP_S = "Content-Type: "
			+ "application/zip\r\n";
	public static final byte[] CONTENT_TYPE_ZIP = StringTools
			.toByteArray(CONTENT_TYPE_ZIP_S);

	/**
	 * Tells the client the body is compressed, so the body bytes written after it must really be
	 * gzip or deflate output.
	 */
	public static final String CONTENT_ENCODING_GZIP_S = "Content-Encoding: "
			+ "gzip\r\n";
	public static final byte[] CONTENT_ENCODING_GZIP = StringTools
			.toByteArray(CONTENT_ENCODING_GZIP_S);

	public static final String CONTENT_ENCODING_DEFLATE_S = "Content-Encoding: "
			+ "deflate\r\n";
	public static final byte[] CONTENT_ENCODING_DEFLATE = StringTools
			.toByteArray(CONTENT_ENCODING_DEFLATE_S);

	public static final String CACHE_CONTROL_NOCACHE_S = "Cache-Control: "
			+ "private, no-cache, no-store, must-revalidate\r\n";
	public static final byte[] CACHE_CONTROL_NOCACHE = StringTools
			.toByteArray(CACHE_CONTROL_NOCACHE_S);

	public static final String CACHE_CONTROL_S = "Cache-Control: max-age=3600, "
			+ "must revalidate\r\n";
	public static final byte[] CACHE_CONTROL = StringTools
			.toByteArray(CACHE_CONTROL_S);

	/**
	 * Only one of the two Connection lines belongs in a response: keep-alive leaves the socket
	 * open for another request, while close says it ends after this response.
	 */
	public static final String CONNECTION_KEEP_ALIVE_S = "Connection: "
			+ "keep-alive\r\n";
	public static final byte[] CONNECTION_KEEP_ALIVE = StringTools
			.toByteArray(CONNECTION_KEEP_ALIVE_S);

	public static final String CONNECTION_CLOSE_S = "Connection: close\r\n";
	public static final byte[] CONNECTION_CLOSE = StringTools
			.toByteArray(CONNECTION_CLOSE_S);

	/**
	 * Prefix only: the caller writes the body length in bytes as decimal digits, then CRLF, e.g.
	 * "Content-Length: 42\r\n" for a 42-byte body; HTTP forbids it alongside chunked transfer
	 * encoding.
	 */
	public static final String CONTENT_LENGTH_S = "Content-Length: ";
	public static final byte[] CONTENT_LENGTH = StringTools
			.toByteArray(CONTENT_LENGTH_S);

	/**
	 * Already includes the unit "bytes ", so the caller appends first-last/total and CRLF, e.g.
	 * "0-99/1000" for the first 100 bytes of a 1000-byte resource; it belongs with the 206 status
	 * line.
	 */
	public static final String CONTENT_RANGE_S = "Content-Range: bytes ";
	public static final byte[] CONTENT_RANGE = StringTools
			.toByteArray(CONTENT_RANGE_S);

	/**
	 * Prefix for a redirect target; the caller appends the URL and CRLF.
	 */
	public static final String LOCATION_S = "Location: ";
	public static final byte[] LOCATION = StringTools.toByteArray(LOCATION_S);

	public static final String PRAGMA_NO_CACHE_S = "Pragma: no-cache\r\n";
	public static final byte[] PRAGMA_NO_CACHE = StringTools
			.toByteArray(PRAGMA_NO_CACHE_S);

	/**
	 * Prefix only; each cookie needs its own Set-Cookie line ending in CRLF.
	 */
	public static final String SET_COOKIE_S = "Set-Cookie: ";
	public static final byte[] SET_COOKIE = StringTools.toByteArray(SET_COOKIE_S);

	public static final String TRANSFER_ENCODING_CHUNKED_S = "Transfer-Encoding: "
			+ "chunked\r\n";
	public static final byte[] TRANSFER_ENCODING_CHUNKED = StringTools
			.toByteArray(TRANSFER_ENCODING_CHUNKED_S);

	/**
	 * A bare CRLF; written after the last header, it forms the empty line that separates the
	 * headers from the body.
	 */
	public static final String TERMINATE_HEADER_S = "\r\n";
	public static final byte[] TERMINATE_HEADER = StringTools
			.toByteArray(TERMINATE_HEADER_S);

	/**
	 * A zero-size chunk line "0\r\n" followed by the empty line "\r\n" closes a chunked body;
	 * building it from TERMINATE_HEADER_S keeps both on the same line ending.
	 */
	public static final String TERMINATE_CHUNK_S = "0" + TERMINATE_HEADER_S
			+ TERMINATE_HEADER_S;
	public static final byte[] TERMINATE_CHUNK = StringTools
			.toByteArray(TERMINATE_CHUNK_S);
}
