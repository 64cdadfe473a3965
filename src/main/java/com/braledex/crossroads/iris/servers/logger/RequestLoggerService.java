/*
 * Runs a background thread that records HTTP requests taken from a queue. Each request is
 * formatted into a text block, written to rotating RQ.<n>.log files and, if console is set,
 * printed to standard output. When an SQL queue is given, most requests also become a database
 * insert statement built by SQLHelper and queued. After one request arrives, flush drains the rest
 * waiting, so a burst is logged in one pass. The loop runs until isEnd is set, then calls
 * shutdownParent.
 */
package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.ResponseLoggerFormatter;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service for logging requests.
 *
 */
public class RequestLoggerService extends ThreadChild {

	// instance name
	private String name_instance;
	// queues
	private HTTPQueueImpl requestQueue;
	/**
	 * When null, database logging is off; log checks it before calling logSQL.
	 */
	private SerializedSQLLogObjectQueueImpl sqlQueue;
	// properties
	private String path;
	/**
	 * When true, every formatted entry is also printed to System.out.
	 */
	private boolean console;
	private boolean isdb2;
	private String dbname;
	private String tableid;
	private ArrayList<FieldDefinition> fieldDefinitions;
	// logger
	private Logger logger;
	// count
	private int cnt;
	// separator
	private String sep;
	// max value of count
	private static final int COUNT_MAX = 100000000;
	// date formatters
	private static SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("[yyyy-MM-dd-HH.mm.ss.SSS] ");
	private static SimpleDateFormat DATE_FORMAT_2 = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");
	private static SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param name
	 * @param parentName
	 * @param name_instance
	 * @param requestQueue
	 * @param sqlQueue
	 * @param path
	 * @param console
	 * @param isdb2
	 * @param limit
	 * @param count
	 * @param append
	 * @param dbname
	 * @param tableid
	 * @param fieldDefinitions
	 * @throws Exception
	 */
	public RequestLoggerService(
			ThreadParentImpl parent, String name, String parentName, String name_instance,
			HTTPQueueImpl requestQueue, SerializedSQLLogObjectQueueImpl sqlQueue,
			String path, boolean console, boolean isdb2,
			int limit, int count, boolean append,
			String dbname, String tableid, ArrayList<FieldDefinition> fieldDefinitions
			) throws Exception {
		super(parent, name, parentName);
		this.name_instance = name_instance;
		this.requestQueue = requestQueue;
		this.sqlQueue = sqlQueue;
		// Makes sure the directory ends with a slash before the file pattern is appended; e.g.
		// "logs" becomes "logs/".
		this.path = path.endsWith("/") ? path.trim() : path.trim().concat("/");
		this.console = console;
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.fieldDefinitions = fieldDefinitions;
		
		String dirPath = this.path;
		if (!FileTools.isDirectoryExists(dirPath)) {
			FileTools.makeDirectory(dirPath);
		}
		
		// java.util.logging rotates through count files of about limit bytes each and replaces %g
		// with the generation number, e.g. RQ.0.log, RQ.1.log.
		FileHandler handler = new FileHandler(this.path + "RQ.%g.log", limit, count, append);
		handler.setFormatter(new ResponseLoggerFormatter());
		handler.setEncoding("UTF-8");
		logger = Logger.getLogger(name);
		logger.setLevel(Level.INFO);
		// Keeps request records out of the parent loggers' handlers, so they land only in the RQ
		// files.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		this.sep = System.getProperty("line.separator");
		this.cnt = 0;
	}
	/**
	 * Thread body.
	 */
	public void run() {
		try {
			// Runs one step below normal priority; a failure here is only logged.
			this.setPriority(Thread.NORM_PRIORITY - 1);
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");
		
		HTTPMessage request = null;
		ArrayList<HTTPMessage> requests = null;
		String s = null;
		while (!this.isEnd) {
			try {
				// get request
				request = this.requestQueue.dequeue(1000 * 120);
				// When the two-minute wait ends with nothing to log, the loop restarts so isEnd is
				// checked again.
				if (request == null) continue;
				// check flush
				requests = this.requestQueue.flush();
				// log data
				s = DATE_FORMAT_0.format(System.currentTimeMillis());
				// The timestamp is taken once per batch, so the first request and all flushed ones
				// carry the same log time.
				log(request, s);
				if (requests != null) {
					for (HTTPMessage req : requests) {
						log(req, s);
					}
				}
			} catch(Exception ex) {
				// If one log call fails, the error is reported and the rest of that batch's
				// flushed requests are not logged.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		this.shutdownParent();
	}
	/**
	 * Logs a request to the file, the console and the database.
	 * 
	 * @param request
	 * @param s
	 * @throws Exception
	 */
	private final void log(HTTPMessage request, String s) throws Exception {
		// getCount advances the sequence number on every call, so each entry written gets the next
		// value.
		String r = this.toString(request, s, "[" + this.getCount() + "] ");
		logger.info(r);
		if (console) System.out.println(r);
		if (sqlQueue != null) logSQL(request);
	}
	/**
	 * Log to database.
	 * 
	 * @param request
	 * @throws Exception
	 */
	private final void logSQL(HTTPMessage request) throws Exception {
		String uri = request.getURI();
		// Requests with no URI, and these listed paths, are kept out of the database but still
		// appear in the file and on the console.
		if (uri == null
				|| (uri.startsWith("/DB2/Get") && uri.endsWith("LogService"))
				|| uri.startsWith("/eventsproc.nio")
				|| uri.startsWith("/favicon.ico")
				|| uri.startsWith("/parse.nio")) {
			return;
		}
		/*
		 * Header truncating 4096
		 */
		int hdr_len = 0;
		byte[] bhdr = request.getHeader();
		if (bhdr != null) {
			hdr_len = bhdr.length;
			// Only the first 4096 header bytes are stored, while hdr_len keeps the full size; a
			// 5000-byte header is saved as 4096 bytes with length 5000.
			if (hdr_len > 4096) {
				bhdr = new byte[4096];
				System.arraycopy(request.getHeader(), 0, bhdr, 0, bhdr.length);
			}
		}
		int bdy_len = 0;
		byte[] bbdy = request.getData();
		if (bbdy != null) {
			bdy_len = bbdy.length;
		}
		
		// A missing User-Agent or uid cookie becomes an empty string before it goes into the
		// statement.
		String ua = request.getHeader("User-Agent");
		if (ua == null) ua = "";
		String cookie = request.getCookie("uid");
		if (cookie == null) cookie = "";
		
		long t = request.getTimestamp();
		sqlQueue.enqueue(
			SQLHelper.getSQLInsertStatement(
				isdb2, false, true,
				this.dbname, this.tableid, this.fieldDefinitions, null,
				new String[] {
					DATE_FORMAT_2.format(t),
					TIME_FORMAT_1.format(t),
					TIME_FORMAT_2.format(t),
					request.getRemoteIP(),
					request.getRemotePort(),
					request.getReference(),
					request.getCounter(),
					request.getNode(),
					request.getMethod(),
					uri,
					Integer.toString(hdr_len),
					Integer.toString(bdy_len),
					bhdr != null ? StringTools.toString(bhdr) : "",
					ua,
					cookie,
					name_instance
				}
			)
		);
	}
	/**
	 * Formats a request for the log file.
	 * 
	 * @param request
	 * @param s1
	 * @param s2
	 */
	private final String toString(HTTPMessage request, String s1, String s2) {
		// Starts with room for 32766 characters; StringBuilder grows if a header is larger.
		StringBuilder sb = new StringBuilder(32766);
		String s;

		// Header
		sb.append("[HEADER] " + s1 + s2 + sep);
		byte[] b = request.getHeader();
		if (b != null) sb.append(StringTools.toString(b));
		sb.append(sep);
		
		// Debug
		sb.append("[DEBUG]" + sep);
		sb.append("X-Reference: " + request.getReference() + sep);
		sb.append("X-Count: " + request.getCounter() + sep);
		sb.append("X-Node: " + request.getNode() + sep);
		
		s = request.getRemoteIP();
		if (s != null) sb.append("X-Remote-Ip: " + s + sep);
		s = request.getRemotePort();
		if (s != null) sb.append("X-Remote-Port: " + s + sep);
		s = request.getURI();
		if (s != null) sb.append("X-URI: " + s + sep);
		
		// Cookie lines follow HashMap iteration order, which is not fixed.
		HashMap<String, String> cookies = request.getCookies();
		if (cookies != null) {
			for (String k : cookies.keySet()) {
				sb.append("X-Cookie: " + k + "=" + cookies.get(k) + sep);
			}
		}
		
		sb.append("[END]" + sep);
		
		return sb.toString();
	}
	/**
	 * Returns count, 8 digits.
	 * 
	 * @return
	 */
	private final String getCount() {
		// Gives eight digits with leading zeros, e.g. 42 becomes "00000042". Because of the modulo
		// by COUNT_MAX, cnt wraps to 0 after 99999999, so the text never exceeds eight digits.
		String v = String.format("%08d", cnt);
		cnt = (cnt + 1) % COUNT_MAX;
		return v;
	}
}
