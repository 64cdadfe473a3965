/*
 * Reads one HTTP request from an accepted socket and turns it into an HTTPMessage, writing some
 * short status responses itself along the way. read() fills a 32 KB buffer until a blank line ends
 * the header block, rejecting unknown methods, slow senders and timeouts with bare flagged
 * messages. It then parses the headers with HTTPParser, adds X- entries for timing and endpoints,
 * and reads the body in memory, into a temp file for multipart uploads, or by decoding chunks. The
 * private get* builders produce the status headers, which go out through write(); write() closes
 * the connection on IO failure. close() nulls the socket, so read, write and isClosed need an
 * unclosed object.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Supplies read and write functionality over an HTTP socket.
 */
public abstract class HTTPServer {

	/**
	 * Owned by this object and set to null by close(); the lazily opened streams below come from
	 * it.
	 */
	private Socket socket;
	private String reference;
	private String path;
	/**
	 * Starts at -1 so the first pre-increment in read() yields 0, giving upload names
	 * reference.0.txt, reference.1.txt and so on per connection.
	 */
	private int fileCount = -1;
	/**
	 * Compared with Content-Length (2 MiB and above) and with the running decoded size of chunked
	 * bodies; sizes at or above it get a 413.
	 */
	private int maxUpload;
	/**
	 * May be null, in which case the route check in read() is skipped and every URI is accepted.
	 */
	private RoutingTableImpl routingTable;
    private String localIp;
	private int localPort;
	private String remoteIp;
	private int remotePort;
	/**
	 * Fetched from the socket on the first read() and reused afterwards; cleared by close().
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	
	/**
	 * Return a new HTTPServer derived object.
	 * @param socket Socket object.
	 * @param reference Reference string for this connection, use for Log entries relating to this.
	 * @param path Path to process dir.
	 * @param maxUploadSize max size of upload allowed.
	 * @param routingtable RoutingTable.
	 */
	protected HTTPServer(Socket socket, String reference, String path, int maxUploadSize, RoutingTableImpl routingtable) {
		this.socket = socket;
		this.reference = reference;
		// Upload files go under a socktemp subdirectory. For example, "/data" and "/data/" both
		// become "/data/socktemp".
		this.path = path.endsWith("/") ? path+"socktemp" : path+"/socktemp";
		this.maxUpload = maxUploadSize;
		this.routingTable = routingtable;
		// Endpoint details are copied once here, so they stay readable through the getters after
		// close() has nulled the socket.
		localIp = socket.getLocalAddress().getHostAddress();
		localPort = socket.getLocalPort();
		remoteIp = socket.getInetAddress().getHostAddress();
		remotePort = socket.getPort();
	}

	public final String getRemoteIp() { return remoteIp; }
	public final int getRemotePort() { return remotePort; }

	/**
	 * Set socket linger
	 * @param lingerOnOff flag
	 * @param linger seconds to linger
	 * @throws Exception if error
	 */
	protected void setSocketLinger(boolean lingerOnOff, int linger) throws Exception { socket.setSoLinger(lingerOnOff, linger); }

	/**
	 * Close the underlying socket.
	 */
	protected final void close() {
		// Exceptions are swallowed. A second close() throws a NullPointerException on the null
		// socket, which is caught here, so repeated calls are harmless.
		try { socket.close(); } catch(Exception ex) {}
		inputStream = null;
		outputStream = null;
		socket = null;
	}

	/**
	 * Write a byte array to the output stream.
	 * @param d byte array to write
	 * @throws Exception on error.
	 */
	protected final void write(byte[] d) throws Exception {
		try {
			if(outputStream == null) outputStream = socket.getOutputStream();
			outputStream.write(d);
		}
		catch(IOException ex) {
			// The socket is closed before rethrowing, so the caller sees both the error and a dead
			// connection.
			close();
			throw ex;
		}
	}

	/**
	 * Read a discrete HTTP message from the socket.
	 * @param concurrentConnected Number of concurrently connected clients.
	 * @param timeout_first Initial read timeout.
	 * @param timeout_normal Subsequent read timeout.
	 * @param timeout_transaction Transaction timeout.
	 * @return Parsed HTTPMessage or error flag.
	 * @throws Exception on error.
	 */
	protected final HTTPMessage read(int concurrentConnected, int timeout_first, int timeout_normal, int timeout_transaction) throws Exception {

		if(inputStream == null) inputStream = socket.getInputStream();

		// timeout_first bounds the header phase; it is replaced by timeout_normal once the blank
		// line is found.
		socket.setSoTimeout(timeout_first);
		int readCount = 0;
		boolean jump = false;
		boolean finished = false;
		boolean isPhoenixNode = false;
		int totalBytes = 0;
		int offset = 0;
		int menc = 0;
		byte[] method = null;
		byte[] src = null;
		byte[] temp01 = new byte[8];
		// The header block and any body bytes that arrive with it share this buffer. Once it is
		// full, the next read asks for zero bytes, returns 0 and ends the loop.
		byte[] buffer = new byte[32768]; // should handle most standard transactions outright
		String smethod = null;
		// Drip tracking records the time of the first read and of the latest read, and counts the
		// reads after the first.
		long drip_first = -1;
		long drip_current = -1;
		int drip_count = 0;
		int newlineCount = 0;

		try {
			while(!finished && (readCount = inputStream.read(buffer, offset, buffer.length - offset)) > 0) {

				totalBytes += readCount;

				if(drip_first == -1) {
					drip_first = System.currentTimeMillis();
				}
				else {
					drip_current = System.currentTimeMillis();
					drip_count++;
				}
				// From the fourth read onward, if at least timeout_first ms have passed since the
				// first read, the raw bytes are returned with flag 22. For example, with
				// timeout_first 5000, four reads spread over 6 s give 22.
				if(drip_count > 2) {
                    if((drip_current - drip_first) >= timeout_first) {
                    	method = Arrays.copyOfRange(buffer, 0, totalBytes);
                    	return new HTTPMessage(null, null, null, null, method, 22);
                    }
                }

				// check the method once enough data has arrived
				if(!jump && totalBytes >= temp01.length) {
					// Makes the method check run once only, as soon as at least eight bytes have
					// arrived.
					jump = true;

					// Phoenix node marker
					if(buffer[0] == (byte)0xf0 && buffer[1] == (byte)0xf0 && buffer[2] == (byte)0xf0 && buffer[3] == (byte)0xf0) {
						isPhoenixNode = true;
					}

					if(isPhoenixNode) return new HTTPMessage(null, null, null, null, null, 7);

					System.arraycopy(buffer, 0, temp01, 0, temp01.length);

					// Falls back to a platform-default String if StringTools fails. If both fail,
					// the thrown message carries the eight bytes as hex.
					try { smethod = StringTools.toString(temp01); } catch(Exception ex) {
						try { smethod = new String(temp01); } catch(Exception ex2) {
							String msg = StringTools.unpackHex(temp01) + "\r\n" + ex2.getMessage();
							throw new Exception(msg);
						}
					}

					// This is a case-sensitive prefix test on the first eight bytes. "GET / HT"
					// passes; "get / ht" or any other verb returns the raw bytes with flag 4.
					if(!smethod.startsWith("GET") && !smethod.startsWith("PUT") && !smethod.startsWith("POST") && !smethod.startsWith("HEAD") && !smethod.startsWith("DELETE") && !smethod.startsWith("PROPFIND") && !smethod.startsWith("OPTIONS")) {
						method = Arrays.copyOfRange(buffer, 0, totalBytes);
						return new HTTPMessage(null, null, null, null, method, 4);
					}

				}

				// Only the newly read bytes are scanned. Each LF counts, CR is skipped without
				// resetting, and any other byte resets the count. So CRLFCRLF and LFLF both end
				// the headers, with menc at the second LF. The count survives across reads, so a
				// terminator split between reads is still found.
				for(int c = offset; c < totalBytes; c++) {
					if(buffer[c] == (byte)0x0a) {
						if(++newlineCount == 2) {
							menc = c;
							finished = true;
							break;
						}
					}
					else if(buffer[c] != (byte)0x0d) newlineCount = 0;
				}

				offset += readCount;
			}

			// A -1 from the peer before the blank line is treated as a closed socket. After the
			// break, readCount still holds the last positive count.
			if(readCount < 0) throw new SocketException("Socket closed");

		} catch(SocketTimeoutException ex) {
			if(totalBytes <= 0) return new HTTPMessage(null, null, null, null, null, 1); //ignore it, usual during keep-alive with no reads
			// A timeout after a partial header returns what was read, flagged 3.
			method = Arrays.copyOfRange(buffer, 0, totalBytes);
			return new HTTPMessage(null, null, null, null, method, 3);
		}

		// Body reads use timeout_normal. The transaction deadline is ts plus timeout_transaction
		// and is exposed as X-Timeout.
		socket.setSoTimeout(timeout_normal);
		long ts = System.currentTimeMillis();
		long le = ts + timeout_transaction;

		// The header copy includes the terminating LF; bytes after menc already belong to the
		// body.
		byte[] headers = new byte[menc + 1];
		System.arraycopy(buffer, 0, headers, 0, headers.length);

		byte[] clean = null;
		HTTPParser parser = new HTTPParser(headers);

		HashMap<String, String> map = parser.getValues();

		// These entries are added to the parsed header map. The same map feeds the response
		// builders and is returned in the final message.
		map.put("X-Original-Method", parser.getValue("Method"));
		map.put("X-Timestamp", Long.toString(ts));
		map.put("X-Timeout", Long.toString(le));
		map.put("X-Remote-Ip", remoteIp);
		map.put("X-Remote-Port", Integer.toString(remotePort));
		map.put("X-Local-Ip", localIp);
		map.put("X-Local-Port", Integer.toString(localPort));

		// Headers
        long contentLength = parser.getContentLength();
        String transfer = parser.getTransferEncoding();
        boolean isChuncked = (transfer != null) && transfer.equalsIgnoreCase("chunked");
        String contentEncoding = parser.getContentEncoding();
        if(contentEncoding == null) contentEncoding = "";
        String contentType = parser.getContentType();
        if(contentType == null) contentType = "";
        String expect = parser.getExpect();
        if(expect == null) expect = "";
        
		// Error 404
        boolean isURIValid = true;
        RoutingObject ro = null;
        // Routing is checked only when at least 90 clients are connected and a table exists. A
        // missing Host header becomes "*:0".
        if(concurrentConnected >= 90 && routingTable != null) {
            String err404Host = parser.getHost();
            String err404Uri = parser.getURI();
            String err404Method = parser.getMethod();
            if(err404Host == null) err404Host = "*:0";

            if(err404Method == null) {
                err404Method = "";
            }

            try {
                if(err404Uri.startsWith("http://")) {
                    int err404UriStart = err404Uri.indexOf("/", err404Uri.indexOf("://") + 3);
                    err404Uri = err404Uri.substring(err404UriStart);
                }
            } catch(Exception e) {
                ErrorLogger.log(e.getMessage(), e, null);
            }
            ro = routingTable.getRoute(err404Host, err404Uri);
            // An unrouted URI is still accepted when it matches one of the listed built-in paths.
            if(ro == null) {
                isURIValid = false;
                if(err404Uri.startsWith("/error/images/") ||
                        err404Uri.startsWith("/status.nio") ||
                        err404Uri.equalsIgnoreCase("/eventsproc.nio") ||
                        err404Uri.equalsIgnoreCase("/favicon.ico") ||
                        err404Uri.equalsIgnoreCase("/apple-touch-icon.png") ||
                        err404Uri.equalsIgnoreCase("/apple-touch-icon-precomposed.png") ||
                        err404Uri.startsWith("/irisconfig.zip") ||
                        err404Uri.startsWith("/blocking.nio") ||
                        err404Uri.startsWith("/as400mmap.nio") ||
                        err404Uri.startsWith("/font-awesome") ||
                        err404Uri.startsWith("/webservices.nio") ||
                        err404Uri.startsWith("/kill.nio")) {
                    isURIValid = true;
                }
            }
        }
        
        // Expect is handled before the 404 check, so a 100-continue client with an unrouted URI
        // gets 100 and then 404. Above 1 GiB (1073741824 bytes) the server sends 417 and returns
        // flag 6 without reading the body.
        if(expect.equalsIgnoreCase("100-continue") || expect.equalsIgnoreCase("continue")) {
			if(contentLength > 0 && contentLength > ((long) 1024 * (long) 1024 * (long) 1024)) { // immediately kill the response if content-length > 1GB,  we may not actually want to upload this
				ResponseObject ro2 = get417ExpectationFailed(map);
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream(512);
				for(String header : ro2.getHeader()) baos2.write(StringTools.toByteArray(header));
				baos2.write(HTTPResponse.TERMINATE_HEADER);
				write(baos2.toByteArray());
				return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, headers, 6);
			}
			else {
				ResponseObject ro2 = get100Continue(map);
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream(512);
				for(String header : ro2.getHeader()) baos2.write(StringTools.toByteArray(header));
				baos2.write(HTTPResponse.TERMINATE_HEADER);
				write(baos2.toByteArray());
			}
		}
        // The 404 is written and flag 21 returned; the request body is left unread.
        if(!isURIValid) {
            ResponseObject ro2 = get404NotFound(map);
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream(512);
            for(String header : ro2.getHeader()) baos2.write(StringTools.toByteArray(header));
            baos2.write(HTTPResponse.TERMINATE_HEADER);
            write(baos2.toByteArray());
            return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, headers, 21);
        }

		// Content
		if(contentLength > 0 && contentLength < 1024*1024*2) { // payload will be put to memory, restrict to 2MB
			ByteBuffer memdata = ByteBuffer.allocate((int)contentLength);

			int leftOver = (int) contentLength;
			// Body bytes that came in with the headers. For example, totalBytes 600 and menc 399
			// give extra 200, leaving contentLength minus 200 to read.
			int extra = totalBytes - (menc + 1);

			if(extra > 0) {
				memdata.put(buffer, menc + 1, extra);
				leftOver -= extra;
			}

			if(leftOver > 0) {
				try {
					// Reads use a block of min(leftOver, 4096) bytes. For example, leftOver 9800
					// gives 4096-byte reads until the total reaches 9800.
					byte[] mem = new byte[leftOver < 4096 ? leftOver : 4096];
					int ln = 0;
					long l1 = System.currentTimeMillis();
					long l2;
					do {
						if((readCount = inputStream.read(mem, 0, mem.length)) > 0) {
							memdata.put(mem, 0, readCount);
							ln += readCount;
							if(ln >= leftOver) break;
							l2 = System.currentTimeMillis();
							// The 58-second limit from the start of body reading is checked only
							// after a successful read; a stalled read is bounded by the socket
							// timeout. Expiry returns flag 2.
							if((l2 - l1) < 58000) continue;
							return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, headers, 2);  // mem payload timeout
						}

						// A read of 0 or -1 leaves the loop. A -1 stays in readCount and triggers
						// the "Socket closed" exception after the branches.
						break;

					} while(true);

				} catch(Exception ex) {
					// More bytes than the buffer can hold give flag 5; any other exception,
					// including a socket timeout, propagates.
					if(ex instanceof BufferOverflowException) {
						return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, headers, 5);
					}
					throw ex;
				}
			}

			// The backing array is always contentLength long; if the body stopped early, the tail
			// stays zero.
			src = memdata.array();
		}
		else if(contentLength > 0 && contentLength > (1024*1024*1024)) { // payload will be put to disk, restrict to 1GB
			ResponseObject ro3 = get413PayloadTooLarge(map);
			ByteArrayOutputStream baos3 = new ByteArrayOutputStream(512);
			for(String header : ro3.getHeader()) baos3.write(StringTools.toByteArray(header));
			baos3.write(HTTPResponse.TERMINATE_HEADER);
			write(baos3.toByteArray());
			return new HTTPMessage(null, null, null, null, headers, 5);
		}
		else if(contentLength > 0 && contentLength >= maxUpload) {
			ResponseObject ro3 = get413PayloadTooLarge(map);
			ByteArrayOutputStream baos3 = new ByteArrayOutputStream(512);
			for(String header : ro3.getHeader()) baos3.write(StringTools.toByteArray(header));
			baos3.write(HTTPResponse.TERMINATE_HEADER);
			write(baos3.toByteArray());
			return new HTTPMessage(null, null, null, null, headers, 6);
		}
		else if(contentLength > 0 && contentType.indexOf("multipart/form-data") >= 0) {
			FileTools.makeDirectory(path);
			// The name is reference.N.txt. For example, reference "c12" gives socktemp/c12.0.txt,
			// then c12.1.txt for the next upload on the same connection. The path is passed on in
			// X-UploadedPath.
			String fnam = reference + "." + Integer.toString(++fileCount);
			String fp = path.endsWith("/") ? path + fnam : path + "/" + fnam;
			fp += ".txt";

			map.put("X-UploadedPath", fp);

			boolean deleteFile = true;
			BufferedOutputStream out = null;
			byte[] mem = null;

			try {
				out = new BufferedOutputStream(new FileOutputStream(fp));
				mem = new byte[4194304];
				int ln = 0;
				int leftOver = (int) contentLength;
				int extra = totalBytes - (menc + 1);

				if(extra > 0) {
					out.write(buffer, menc + 1, extra);
					leftOver -= extra;
				}

				if(leftOver > 0) {
					long l1 = System.currentTimeMillis();
					long l2;
					do {
						if((readCount = inputStream.read(mem, 0, mem.length)) > 0) {
							out.write(mem, 0, readCount);
							ln += readCount;
							int remaining = leftOver - ln;
							// Once fewer than 4 MiB (the read block size) remain, the socket
							// timeout drops to 2000 ms. The loop breaks only when the count
							// reaches leftOver.
							if(remaining > 0 && remaining < mem.length) {
								socket.setSoTimeout(2000);
							} else if(ln >= leftOver) {
								break;
							}
							l2 = System.currentTimeMillis();
							// A 10-minute limit runs from the first body read. On expiry the file
							// is closed and deleted, and flag 2 is returned.
							if((l2 - l1) < (60 * 10 * 1000)) continue; // upload timeout of 10 minutes
							// Cleared because the file was already deleted just below, so the
							// finally block doesn't try again.
							deleteFile = false;
							try { out.close(); } catch(Exception ex2) {}
							FileTools.deleteFile(fp);
							return new HTTPMessage(null, null, null, null, null, 2);
						}

						break;

					} while(true);
				}

				// Only a completed or cleanly ended loop keeps the file. Any exception leaves
				// deleteFile true, so the finally block removes the partial file.
				deleteFile = false;

			} finally {
				try { if(out != null) out.close(); } catch(Exception ex2) {}
				mem = null;
				if(deleteFile) {
					try { FileTools.deleteFile(fp); } catch(Exception ex3) {}
				}
			}
		}
		else if(contentLength > 0) {
			// This covers a positive Content-Length from 2 MiB up, below maxUpload and not
			// multipart: flag 4, with the body unread.
			return new HTTPMessage(null, null, null, null, headers, 4);
		}
		else if(isChuncked) {
			// Chunked transfer encoding
			ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
			// baos1 collects the decoded body; baos2 holds the current chunk-size line.
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			InputStream sqs = null;
			int extra = totalBytes - (menc + 1);

			if(extra > 0) {
				// Leftover body bytes from the header buffer are read before the socket, so the
				// chunk parser sees one continuous stream.
				sqs = new SequenceInputStream(new ByteArrayInputStream(buffer, menc + 1, extra), inputStream);
			} else {
				sqs = new SequenceInputStream(inputStream, null);
			}

			// l1 is set once, so the 58-second limit covers the whole chunked body, not each
			// chunk.
			long l1 = System.currentTimeMillis();
			long l2;
			while(readCount > -1) {
				// read header
				while((readCount = sqs.read()) > -1) {
					if(readCount == 0x0d) continue;
					else if (readCount == 0x0a) break;
					baos2.write((byte) readCount);
					l2 = System.currentTimeMillis();
					if((l2 - l1) < 58000) continue;
					else return new HTTPMessage(null, null, null, null, null, 2);  // payload timeout
				}

				if(readCount == -1) break;

				int ln = 0;
				try {
					// The size is parsed as hex, so "1a" gives 26. A line that doesn't parse, such
					// as one with ";ext", closes the connection and throws.
					ln = Integer.parseInt(StringTools.toString(baos2.toByteArray()).trim(), 16);
				}
				catch(Exception ex) {
					close();
					String msg = "Invalid chunk length: " + StringTools.toString(baos2.toByteArray());
					throw new Exception(msg);
				}

				if(ln > 0) {
					// The running total is checked before reading each chunk. For example, with
					// maxUpload 1000, 900 bytes collected and a 100-byte chunk, 1000 ≥ 1000 gives
					// 413 and flag 6.
					if((long) baos1.size() + ln >= maxUpload) {
						ResponseObject ro3 = get413PayloadTooLarge(map);
						ByteArrayOutputStream baos3 = new ByteArrayOutputStream(512);
						for(String header : ro3.getHeader()) baos3.write(StringTools.toByteArray(header));
						baos3.write(HTTPResponse.TERMINATE_HEADER);
						write(baos3.toByteArray());
						return new HTTPMessage(null, null, null, null, headers, 6);
					}
					// Each read asks for no more than the rest of the chunk and no more than 32768
					// bytes, so the next size line is never consumed as data.
					byte[] tmp = new byte[ln < buffer.length ? ln : buffer.length];
					int off = 0;
					int recLength = ln - off;
					while ((readCount = sqs.read(tmp, 0, recLength > tmp.length ? tmp.length : recLength)) > 0) {
						baos1.write(tmp, 0, readCount);
						off += readCount;
						recLength = ln - off;
						if(off >= ln) break;
						l2 = System.currentTimeMillis();
						if((l2 - l1) >= 58000) {
							return new HTTPMessage(null, null, null, null, null, 2);  // payload timeout
						}
					}
					
					baos2.reset();
					// Skips up to two line-end bytes after the chunk data. The next byte is kept
					// in baos2 as the first character of the following size line.
					readCount = sqs.read();
					if(readCount == 0x0d || readCount == 0x0a) readCount = sqs.read();
					if(readCount == 0x0d || readCount == 0x0a) readCount = sqs.read();
					if(readCount > -1) baos2.write((byte) readCount);
				}
				else {
					// A zero-size chunk ends the body. Only the line end directly after it is
					// consumed.
					readCount = sqs.read();
					if(readCount == 0x0d) readCount = sqs.read();
					break;
				}
			}

			src = baos1.toByteArray();
		}

		// Reached when any body read hit end of stream, such as the peer closing mid-chunk or
		// mid-body.
		if(readCount < 0) throw new Exception("Socket closed");

		// Cookies
		HashMap<String, String>cookies = new HashMap<String, String>();
		String cookiePacket = parser.getCookie();
		if(cookiePacket != null && cookiePacket.length() > 0) {
			// Pairs are split on ';' and then '='; a name without a value maps to "".
			String[] acookies = StringTools.tokenize(cookiePacket, ";");
			for(String cook : acookies) {
				String[] one = StringTools.tokenize(cook.trim(), "=");
				if(one.length < 1) cookies.put(cook.trim(), "");
				else if(one.length < 2) cookies.put(one[0], "");
				else cookies.put(one[0], one[1]);
			}
		}

		// Uncompress payload if needed
		byte[] payload = src;
		// Decompression follows Content-Encoding, ignoring case. For file uploads src is null, so
		// the saved file stays as received.
		if(payload != null && contentEncoding.equalsIgnoreCase("GZIP")) {
			payload = SerializeTools.uncompressGZIP(payload);
		}
		else if(payload != null && contentEncoding.equalsIgnoreCase("deflate")) {
			payload = SerializeTools.uncompressZLIB(payload);
		}

		// A POST with an empty decoded body, including a chunked body ending in a zero chunk, gets
		// 411 and flag 6. Multipart uploads are exempt because their payload stays null.
		if(parser.getMethod().equalsIgnoreCase("POST") && (payload == null || payload.length == 0) && !(contentLength > 0 && contentType.indexOf("multipart/form-data") >= 0)) {
			ResponseObject ro3 = get411LengthRequired(map);
			ByteArrayOutputStream baos3 = new ByteArrayOutputStream(512);
			for(String header : ro3.getHeader()) baos3.write(StringTools.toByteArray(header));
			baos3.write(HTTPResponse.TERMINATE_HEADER);
			write(baos3.toByteArray());
			return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, headers, 6);
		}

		return new HTTPMessage(parser.getHost(), parser.isKeepAlive(), parser.getUserAgent(), parser.getURI(),
				parser.getVersion(), parser.getMethod(), parser.getAcceptEncoding(), parser.getContentType(),
				parser.getContentTypeAdditional(), parser.getContentEncoding(), parser.getRange(), parser.getParameters(),
				ts, le, remoteIp, Integer.toString(remotePort),
				parser.getForwardedFor(), null, parser.getRequestedWith(),
				parser.getMaxAllowedPerRequest(),
				parser.getSenderInfo(),
				parser.getCorrelationID(),
				parser.getMessageId(),
				parser.getMessageSequence(),
				parser.getReturnQueue(),
				parser.getDSPParameters(),
				map, cookies, headers, payload);
	}

	public final String getReference() { return reference; }

	/**
	 * Each builder has a fixed status line, "Content-Length: 0" and a Connection header. Only 100
	 * Continue keeps the connection (isClose false); the others ask for close.
	 */
	private ResponseObject get100Continue(HashMap<String, String> values) {
		ArrayList<String> header = new ArrayList<String>(20);
		header.add("HTTP/1.1 100 Continue\r\n");
		header.add("Server: scc\r\n");
		header.add("Content-Length: 0\r\n");
		header.add("Connection: keep-alive\r\n");
		boolean isClose = false;
		return ResponseHelper.getResponseObjectUsingHashMap(values, header, isClose);
	}

	private ResponseObject get413PayloadTooLarge(HashMap<String, String> values) {
		ArrayList<String> header = new ArrayList<String>(20);
		header.add("HTTP/1.1 413 Payload Too Large\r\n");
		header.add("Server: scc\r\n");
		header.add("Content-Length: 0\r\n");
		header.add("Connection: close\r\n");
		boolean isClose = true;
		return ResponseHelper.getResponseObjectUsingHashMap(values, header, isClose);
	}

	private ResponseObject get404NotFound(HashMap<String, String> values) {
		ArrayList<String> header = new ArrayList<String>(20);
		header.add("HTTP/1.1 404 Not Found\r\n");
		header.add("Server: scc\r\n");
		header.add("Content-Length: 0\r\n");
		header.add("Connection: close\r\n");
		boolean isClose = true;
		return ResponseHelper.getResponseObjectUsingHashMap(values, header, isClose);
	}

	private ResponseObject get411LengthRequired(HashMap<String, String> values) {
		ArrayList<String> header = new ArrayList<String>(20);
		header.add("HTTP/1.1 411 Length Required\r\n");
		header.add("Server: scc\r\n");
		header.add("Content-Length: 0\r\n");
		header.add("Connection: close\r\n");
		boolean isClose = true;
		return ResponseHelper.getResponseObjectUsingHashMap(values, header, isClose);
	}

	private ResponseObject get417ExpectationFailed(HashMap<String, String> values) {
		ArrayList<String> header = new ArrayList<String>(20);
		header.add("HTTP/1.1 417 Expectation Failed\r\n");
		header.add("Server: scc\r\n");
		header.add("Content-Length: 0\r\n");
		header.add("Connection: close\r\n");
		boolean isClose = true;
		return ResponseHelper.getResponseObjectUsingHashMap(values, header, isClose);
	}

	/**
	 * Reports closed if the socket is closed or either direction is shut down.
	 */
	public final boolean isClosed() {
		boolean closed = false;
		if(socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown()) closed = true;
		return closed;
	}

}
