/*
 * Runs as a background thread that takes responses from a queue and writes each one to a rotating
 * log file as a text block, optionally echoing it to standard output. It also builds a database
 * row that is queued for SQL logging, or sends a serialized copy to a remote logger and falls back
 * to SQL if that send fails. The constructor prepares the log directory and a java.util.logging
 * file handler, and run must then be started. The run loop waits for one response, drains any
 * others already waiting, and gives each one a sequence number from a shared counter. Responses
 * can also be passed to a Google Analytics worker through its own queue.
 */
package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.ResponseLoggerFormatter;
import com.braledex.crossroads.iris.queues.ResponseQueue;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service for logging responses.
 *  
 */
public class ResponseLoggerService extends ThreadChild implements ThreadParentImpl {
	
	// instance name
	private String name_instance;
	// queues
	private ResponseQueueImpl responseQueue;
	/**
	 * May be null, in which case no database rows are produced and only the file, console and
	 * remote outputs apply.
	 */
	private SerializedSQLLogObjectQueueImpl sqlQueue;
	// properties
	private String path;
	/**
	 * When true, each formatted block is written to the log file and also printed to standard
	 * output.
	 */
	private boolean console;
	/**
	 * Passed as the first flag to SQLHelper.getSQLInsertStatement for each row that logSQL builds.
	 */
	private boolean isdb2;
	private String dbname;
	private String tableid;
	/**
	 * Column definitions handed to SQLHelper together with the 22 positional values that logSQL
	 * builds.
	 */
	private ArrayList<FieldDefinition> fieldDefinitions;
	// logger
	private Logger logger;
	// count
	private int cnt;
	/**
	 * Wrap limit for cnt, computed in the constructor as 10 to the power COUNT_MAX_LENGTH, which
	 * is 100,000,000.
	 */
	private int max;
	// separator
	private String sep;
	// remote logger
	private RemoteLogHelper remoteLogger;
	/**
	 * Selects direct SQL logging (true) or remote logging with SQL as the fallback (false), and
	 * the constructor sets it to true.
	 */
	private boolean isLogLocalDB;
	/**
	 * Set only by checkGoogleAnalytics, and only when the connection test passes and the worker
	 * thread starts.
	 */
	private boolean isGoogleAnalytics;
	private ResponseQueueImpl q_google;
	private GoogleAnalyticsLoggerService srv_google;
	// max length of count
	private static final int COUNT_MAX_LENGTH = 8;
	// date formatters
	private static SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("[yyyy-MM-dd-HH.mm.ss.SSS] ");
	/**
	 * Used for the request time shown in the X-Request line of the file block.
	 */
	private static SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS ");
	/**
	 * These three formats split one logging time into separate date, time-of-day and millisecond
	 * columns of the SQL row.
	 */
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
	 * @param responseQueue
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
	public ResponseLoggerService(	
			ThreadParentImpl parent, String name, String parentName, String name_instance,
			ResponseQueueImpl responseQueue, SerializedSQLLogObjectQueueImpl sqlQueue,
			String path, boolean console, boolean isdb2, 
			int limit, int count, boolean append,
			String dbname, String tableid, ArrayList<FieldDefinition> fieldDefinitions
			) throws Exception {
		super(parent, name, parentName);
		this.isLogLocalDB = true;
		this.isGoogleAnalytics = false;
		this.name_instance = name_instance;
		this.responseQueue = responseQueue;
		this.sqlQueue = sqlQueue;
		// Makes sure the path ends with a slash so the file pattern can be appended, for example
		// "logs" becomes "logs/".
		this.path = path.endsWith("/") ? path.trim() : path.trim().concat("/");
		this.console = console;
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.fieldDefinitions = fieldDefinitions;
		
		FileHandler handler = null;
		
		String dirPath = this.path;
		// FileHandler cannot open its file in a missing directory, so the directory has to exist
		// before the handler is created.
		if (!FileTools.isDirectoryExists(dirPath)) {
			FileTools.makeDirectory(dirPath);
		}
		
		// FileHandler replaces %g with the rotation generation: a file is rotated after limit
		// bytes across count files, and append keeps the existing content.
		String file = this.path + "RS.%g.log";
		handler = new FileHandler(file, limit, count, append);
		handler.setFormatter(new ResponseLoggerFormatter());
		handler.setEncoding("UTF-8");
		// Loggers are shared by name, so each service needs a distinct name or its handlers pile
		// up on the same logger.
		logger = Logger.getLogger(name);  
		logger.setLevel(Level.INFO);
		// Stops records from also reaching the root logger's handlers, so they appear only in the
		// RS files.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		this.sep = System.getProperty("line.separator");
		this.cnt = 0;
		this.max = 10;
		// Multiplies 10 by ten seven more times, so max ends at 100,000,000.
		for (int i = 0; i < COUNT_MAX_LENGTH - 1; i++) {
			this.max *= 10;
		}
	}
	/**
	 * Thread body.
	 */
	public void run() {
		try {
			// Gives logging a lower priority than the request threads; if this fails, the error is
			// logged and the thread still runs.
			this.setPriority(Thread.NORM_PRIORITY - 1);
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");
		
		if (!isLogLocalDB) {
			remoteLogger = new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_RESPONSES_LOCAL_PORT, false);
			remoteLogger.initialize();
		}
		
		ResponseObject response = null;
		ResponseObject res = null;
		ArrayList<ResponseObject> responses = null;
		long t = 0;
		String s = null;
		String r = null;
		while (!this.isEnd) {
			try {
				// get response
				response = null;
				// Waits at most 120,000 ms; a null result returns to the loop test, so isEnd is
				// noticed within about two minutes.
				response = this.responseQueue.dequeue(1000 * 120);
				if (response == null) continue;
				// check flush
				responses = this.responseQueue.flush();
				// log data
				t = System.currentTimeMillis();
				s = DATE_FORMAT_0.format(t);
				// The dequeued response is always written first, then each flushed response, and
				// every one gets its own count.
				if (responses != null && responses.size() > 0) {
					r = "[" + this.getCount() + "] ";
					logger.info(this.toString(response, s, t, r));
					if (console) System.out.println(this.toString(response, s, t, r));
					if (isLogLocalDB) {
						if (sqlQueue != null) logSQL(response, t);
					} else {
						// A false result, which includes URIs that logRemote filters out, passes
						// the response to logSQL.
						if (!logRemote(response, t)) {
							if (sqlQueue != null) logSQL(response, t);
						}
					}
					if (isGoogleAnalytics) {
						sendGoogle(response);
					}
					for (Iterator<ResponseObject> iter = responses.iterator(); iter.hasNext();) {
						res = iter.next();
						r = "[" + this.getCount() + "] ";
						logger.info(this.toString(res, s, t, r));
						if (console) System.out.println(this.toString(res, s, t, r));
						if (this.isLogLocalDB) {
							if (sqlQueue != null) logSQL(res, t);
						} else {
							if (!logRemote(res, t)) {
								if (sqlQueue != null) logSQL(res, t);
							}
						}
						if (isGoogleAnalytics) {
							sendGoogle(res);
						}
					}
				} else {
					r = "[" + this.getCount() + "] ";
					logger.info(this.toString(response, s, t, r));
					if (console) System.out.println(this.toString(response, s, t, r));
					if (this.isLogLocalDB) {
						if (sqlQueue != null) logSQL(response, t);
					} else {
						if (!logRemote(response, t)) {
							if (sqlQueue != null) logSQL(response, t);
						}
					}
					if (isGoogleAnalytics) {
						sendGoogle(response);
					}
				}
				
			} catch(Exception ex) {
				// An exception ends the current pass, so flushed responses after the failing one
				// are not written, and the loop continues.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		// Reached only after isEnd is set, and it passes the shutdown on to the parent.
		this.shutdownParent();
	}
/**
 * for Google Analytics
 * 
 */	
	private final void checkGoogleAnalytics() {
		// The worker and its queue are created only if the connection test passes; on a start
		// failure the flag and queue are reset so sendGoogle is not called.
		isGoogleAnalytics = GoogleAnalyticsLoggerService.testConnection();
		if (isGoogleAnalytics) {
			this.q_google = new ResponseQueue("GoogleAnalytics");
			try {
				this.srv_google = new GoogleAnalyticsLoggerService(this, "GoogleAnalytics", this.getFullName(), q_google);
				srv_google.start();
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
				isGoogleAnalytics = false;
				q_google = null;
			}
		}
		if (!isGoogleAnalytics) {
			EventLogger.warn("Google Analytics is not reachable.");
		}
	}
	private final void sendGoogle(ResponseObject response) {
		try {
			// Hands the response to the worker's queue; an enqueue failure is logged with the
			// response reference and does not stop the caller.
			q_google.enqueue(response);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, response.getReferenceAndCount());
		}
	}
/**
 * Log data to the remote logging server
 * @param response
 * @param t
 * @return boolean
 * @throws Exception
 */
	private final boolean logRemote(ResponseObject response, long t) throws Exception {
		// Skips null responses, a null URI, /DB2/Get...LogService, /eventsproc.nio, /favicon.ico
		// and /parse.nio, and returns false for them. Because logSQL applies the same filter,
		// these responses reach neither destination.
		boolean isNoLog = false;
		boolean isSuccess = false;
		
		if (response != null && response.getURI() != null) {
			if (response.getURI().startsWith("/DB2/Get") && response.getURI().endsWith("LogService")) {
				isNoLog = true;
			} else if (response.getURI().startsWith("/eventsproc.nio")) {
				isNoLog = true;
			} else if (response.getURI().startsWith("/favicon.ico")) {
				isNoLog = true;
			} else if (response.getURI().startsWith("/parse.nio")) {
				isNoLog = true;
			}
		} else {
			isNoLog = true;
		}
		
		if (!isNoLog) {
			response.setInstanceName(name_instance);
			response.setLoggingTimestamp(t);
			// The message is the LOGD_MESSAGE prefix bytes followed by the serialized response,
			// stamped first with the instance name and logging time.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(65535);
			baos.write(ApostleConstants.LOGD_MESSAGE);
			baos.write(SerializeTools.getBytes(response));
			byte[] bRemote = baos.toByteArray();
			baos.close();
			baos = null;
			// Creates the helper here if run did not, without the initialize call that run makes.
			if (remoteLogger == null) {
				remoteLogger = new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_RESPONSES_LOCAL_PORT, false);
			}
			isSuccess = remoteLogger.sendMessage(bRemote);
		}
		
		return isSuccess;
	}
	
	/**
	 * Log to database.
	 * 
	 * @param response
	 * @param t
	 * @throws Exception
	 */
	private final void logSQL(ResponseObject response, long t) throws Exception {
		// Uses the same URI filter as logRemote, so skipped requests leave no database row.
		boolean isNoLog = false;
		
		if (response != null && response.getURI() != null) {
			if (response.getURI().startsWith("/DB2/Get") && response.getURI().endsWith("LogService")) {
				isNoLog = true;
			} else if (response.getURI().startsWith("/eventsproc.nio")) {
				isNoLog = true;
			} else if (response.getURI().startsWith("/favicon.ico")) {
				isNoLog = true;
			} else if (response.getURI().startsWith("/parse.nio")) {
				isNoLog = true;
			}
		} else {
			isNoLog = true;
		}
		
		if (!isNoLog) {
			/*
			 * Header truncating 4096
			 */
			int hdr_len = 0;
			// Stores at most the first 4096 header bytes while hdr_len keeps the full length, so a
			// 5000-byte header is stored as 4096 bytes with length "5000".
			byte[] headerBytes = response.getHeaderAsByteArray();
			if (headerBytes != null) {
				hdr_len = headerBytes.length;
				if (hdr_len > 4096) {
					headerBytes = new byte[4096];
					System.arraycopy(response.getHeaderAsByteArray(), 0, headerBytes, 0, headerBytes.length);
				}
			}
			int s = 0;
			int e = 0;
			String code = null;
			if (response.getHeader() != null) {
				// The first header entry is treated as the status line.
				code = response.getHeader().get(0);
			}
			if (code != null) {
				code = code.trim();
				// status text between the first and second space
				e = 0;
				// Takes the text between the first and second spaces: "HTTP/1.1 404 Not Found"
				// gives s=9, e=12 and "404", and "HTTP/1.1 200" gives e=length and "200".
				s = code.indexOf(" ");
				if (s > 0) {
					s++;
					e = code.indexOf(" ", s);
					if (e < s) e = code.length();
				} else {
					s = code.length();
				}
			} else {
				code = "";
			}
			
			String compress = response.getCompression();
			if (compress == null) compress = "";

			// Only the "uid" request cookie is stored, and a missing cookie becomes an empty
			// string.
			String cookie = response.getCookie("uid");
			if (cookie == null) cookie = "";
			String setcookie = response.getSetCookie();
			if (setcookie == null) setcookie = "";
			
			int bdy_len = 0;
			byte bbdy[] = response.getData();
			if (bbdy != null) {
				bdy_len = bbdy.length;
			}
			
			// Stays 0 when the response has no positive request time. Otherwise it is the logging
			// time minus the request time, in milliseconds.
			long elps_trx = 0;
			long requestTime = response.getRequestTime();
			if (requestTime > 0L) {
				elps_trx = t - requestTime;
			}
			
			String hostref = response.getHostReference();
			if (hostref == null) hostref = "";
			String hostrsp = response.getHostResponse();
			if (hostrsp == null) hostrsp = "";
			
			// The 22 values are positional. Missing compression, cookie, set-cookie and host
			// fields become empty strings, and the other values are passed exactly as the response
			// returns them.
			sqlQueue.enqueue(
				SQLHelper.getSQLInsertStatement(
					isdb2, false, true,
					this.dbname, this.tableid, this.fieldDefinitions, null,
					new String[] { 
						DATE_FORMAT_2.format(t),
						TIME_FORMAT_1.format(t),
						TIME_FORMAT_2.format(t),
						response.getRemoteIP(),
						response.getRemotePort(),
						response.getReference(),
						response.getCounter(),
						response.getNode(),
						hostref,
						hostrsp,
						response.getMethod(),
						response.getURI(),
						s > 0 ? code.substring(s, e) : code,
						response.getType(),
						compress,
						Integer.toString(hdr_len),
						Integer.toString(bdy_len),
						headerBytes != null ? StringTools.toString(headerBytes) : "",
						Long.toString(elps_trx),
						cookie,
						setcookie,
						name_instance
					}
				)
			);
		}
	}
	/**
	 * Formats a response for the log file. 
	 * 
	 * @param response
	 * @param s1
	 * @param t2
	 * @param s2
	 * @throws Exception
	 */
	private final String toString(ResponseObject response, String s1, long t2, String s2) throws Exception {
		// Builds a block with a [HEADER] line (bracketed time and count), the raw header, a
		// [DEBUG] section of X- lines, and [END]. Body data is not written, and when the body may
		// be logged only one extra blank line is added.
		StringBuilder sb = new StringBuilder(32766);
		String s, s0, s1_0;
		byte [] b;

		// Header
		s = "[HEADER] " + s1 + s2 + sep;
		sb.append(s);
		b = response.getHeaderAsByteArray();
		s = StringTools.toString(b);
		sb.append(s);
		sb.append(sep);
		
		// Debug
		s = "[DEBUG]" + sep;
		sb.append(s);
		
		s = "X-Reference: " + response.getReference();
		sb.append(s + sep);
		s = "X-Count: " + response.getCounter();
		sb.append(s + sep);
		s = "X-LogNoData: " + Boolean.toString(response.isNoDataLogging());
		sb.append(s + sep);
		
		long t1 = response.getRequestTime();
		if (t1 > 0L) {
			// Reuses the s2 parameter, which has already been written, to hold the formatted
			// request time.
			s2 = DATE_FORMAT_1.format(t1);
			long sec = t2 - t1;
			s1_0 = Long.toString(sec);			
			s = "X-Elapsed: " + s1_0 + "ms";
			sb.append(s + sep);
			s = "X-Request: " + s2;
			sb.append(s + sep);
		}
		
		s1_0 = response.getRemoteIP();
		if (s1_0 != null) {
			s = "X-Remote-Ip: " + s1_0;
			sb.append(s + sep);
		}

		s1_0 = response.getRemotePort();
		if (s1_0 != null) {
			s = "X-Remote-Port: " + s1_0;
			sb.append(s + sep);
		}
		
		s1_0 = response.getURI();
		if (s1_0 != null) {
			s = "X-URI: " + s1_0;
			sb.append(s + sep);
		}
		
		// Cookies come out in HashMap iteration order, so their order in the log is not fixed.
		HashMap<String, String> cookies = response.getCookies();
		if (cookies != null) {
			Iterator<String> iter = cookies.keySet().iterator();
			while (iter.hasNext()) {
				s0 = iter.next();
				s = "X-Cookie: " + s0 + "=" + cookies.get(s0);
				sb.append(s + sep);
			}
		}
		
		if (!response.isNoDataLogging() && response.getData() != null && response.getType() != null) {
			sb.append(sep);
		}
		
		s = "[END]" + sep;
		sb.append(s);
		
		return sb.toString();
	}
	/**
	 * Prints data.
	 * 
	 * @param sb
	 * @param type
	 * @param cmp
	 * @param data
	 */
	private void printData(StringBuilder sb, String type, String cmp, byte[] data) {
		String type_ = type;
		int n = type_.indexOf(";");
		if (n > 0) type_ = type_.substring(0, n);
		byte[] data_ = null;
		if (type_.startsWith("text/") || type_.equalsIgnoreCase("application/xml") || type_.equalsIgnoreCase("application/json")) {
			if (cmp != null && cmp.equalsIgnoreCase("gzip")) {
				data_ = null;
				try {
					data_ = SerializeTools.uncompressGZIP(data);
				} catch(Exception ex) {
				}
				if (data_ != null && data.length != 0) {
					sb.append("[DATA]" + sep);
					sb.append(StringTools.toString(data_) + sep);
				}
			} else {
				sb.append("[DATA]" + sep);
				sb.append(StringTools.toString(data) + sep);
			}
		}
	}
	/**
	 * Prints byte data in hex.
	 * 
	 * @param sb
	 * @param data
	 */
	private void printHex(StringBuilder sb, byte[] data) {
		String s;
		sb.append("[BYTE]" + sep);
		// Characters at even positions go into sb0 and those at odd positions go into sb1. Each
		// 80-character row of sb0 is then written above the matching row of sb1, followed by a
		// blank line.
		s = StringTools.unpackHex(data);
		
		StringBuilder sb0 = new StringBuilder(s.length()/2);
		StringBuilder sb1 = new StringBuilder(s.length()/2);
		
		for (int i = 0; i < s.length(); i += 2) {
			sb0.append(s.substring(i, i+1));
			sb1.append(s.substring(i+1, i+2));
		}
		String s0 = sb0.toString();
		String s1 = sb1.toString();

		int len = 80;
		int i = 0;
		int j = 0;
		String s2 ;
		while (j < s0.length()) {
			// Sets j to the smaller of i+80 and the length, so 100 characters give rows 0–80 and
			// 80–100.
			s2 = s0.substring(i, j = ((j = i + len) > s0.length() ? s0.length(): j)) + sep;
			sb.append(s2);
			s2 = s1.substring(i, j) + sep;
			sb.append(s2);
			sb.append(sep);
			i = j;
		}
	}
	/**
	 * Returns count.
	 * 
	 * @return
	 */
	private final String getCount() {
		// Builds a pattern of COUNT_MAX_LENGTH-1 zeros followed by "#" and masks the decimal
		// counter with it. The counter then advances and restarts at 0 after reaching max, and it
		// is called only from run on this thread.
		String v = Masking.mask(false, COUNT_MAX_LENGTH, 0, "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, COUNT_MAX_LENGTH - 1) + "#", Integer.toString(cnt));
		this.cnt++;
		if (cnt > max) {
			cnt = 0;
		}
		return v;
	}
	/*
	 * (non-Javadoc)
	 * @see com.braledex.crossroads.iris.threads.ThreadParentImpl#callbackShutdown(int)
	 */
	@Override
	public void callbackShutdown(int sequence) {
	}
	/*
	 * (non-Javadoc)
	 * @see com.braledex.crossroads.iris.threads.ThreadParentImpl#callbackShutdown()
	 */
	@Override
	public void callbackShutdown() {
	}
}
