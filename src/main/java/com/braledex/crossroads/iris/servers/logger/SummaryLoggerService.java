package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.SummaryLoggerFormatter;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that turns comma-separated request summary lines from mi into a record in a rotating
 * local file and, unless the URI is filtered, an SQL insert on ou or a message to a remote log
 * process.
 */
public class SummaryLoggerService extends ThreadChild {

	// Thread data
	private String name_instance;
	
	private StringQueueImpl mi;
	private SerializedSQLLogObjectQueueImpl ou;
	private String path;
	private boolean isdb2;
	private String dbname;
	private String tableid;
	private ArrayList<FieldDefinition> afds;

	private Logger logger;
	private RemoteLogHelper remoteLogger;
	
	private boolean isLogLocalDB = true;
	
	private static SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");
	private static SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");
	
	/**
	 * 
	 * Constructor
	 *
	 * @param ti
	 * @param name
	 * @param pi
	 * @param name_instance
	 * @param mi
	 * @param path
	 * @param size
	 * @param maxs
	 * @throws Exception
	 */
	public SummaryLoggerService (final ThreadParentImpl ti, final String name, final String pi, final String name_instance, final StringQueueImpl mi, final SerializedSQLLogObjectQueueImpl ou, final String path, final int size, final int maxs, final boolean isdb2, final boolean append, final String dbname, final String tableid, final ArrayList<FieldDefinition> afds) throws Exception {
		// size is the byte limit per file and maxs the number of rotated files, with %g replaced
		// by the generation number from 0 to maxs-1. append keeps earlier content on restart.
		// Throws if the directory or the log file cannot be opened.
		super (ti, name, pi);
		
		this.name_instance = name_instance;
		
		this.mi = mi;
		this.ou = ou;
		// The stored path always ends with "/", so file names can be appended directly, e.g.
		// "logs" becomes "logs/".
		this.path = (path.endsWith("/")) ? path.trim() : path.trim().concat("/");
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.afds = afds;
		
		final String dirPath = this.path;
		
		// Log path -- create if required
		//
		if (FileTools.isDirectoryExists(dirPath) == false) FileTools.makeDirectory(dirPath);

		// Rotating log files named XS.<generation>.log
		//
		final FileHandler fh = new java.util.logging.FileHandler (new StringBuilder(this.path).append("XS.%g.log").toString(), size, maxs, append);

		// Set formatter and encoding for the log file
		//
		fh.setFormatter(new SummaryLoggerFormatter());
		fh.setEncoding("UTF-8");

		// Create logger for this thread
		//
		logger = Logger.getLogger(name);

		// Set logging level for this log and do not use the parent's handlers
		//
		logger.setLevel(Level.INFO);
		// Without this, each record would also reach the handlers of the parent loggers.
		logger.setUseParentHandlers(false);
		
		// Set up logging
		//
		logger.addHandler(fh);

	}

	/*
	 * 
	 * (non-Javadoc)
	 *
	 * @see com.braledex.crossroads.iris.threads.ThreadChild#run()
	 */
	@Override
	public void run () {
		// Set thread priority
		//
		try {
			setPriority(NORM_PRIORITY - 1);
		} catch (Exception ex) {
			ErrorLogger.log (ex.getMessage(), ex, null);
		}

		// Log
		EventLogger.debug(new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(this.getFullName()).append(".").toString());
		
		// Initialise remote log helper
		//
		if (isLogLocalDB == false) {
			// When logging remotely the helper is created and initialised up front; logRemote also
			// creates one if it is still null.
			remoteLogger = new RemoteLogHelper (ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_SUMMARY_LOCAL_PORT, false);
			remoteLogger.initialize();
		}
		
		// The loop stops as soon as isEnd is set; the two-minute dequeue timeout bounds how long
		// that takes to be noticed.
		while  (isEnd == false) {
			try {

				String slog = null;

				// Check for a log record every 2 minutes
				//
				slog = mi.dequeue (2 * 60000);
				
				// Don't log favicon requests -- there's no point in storing records for 
				// something we do not care about
				//
				if (slog != null && slog.contains("/favicon.ico")) continue;
				
				// Null means the wait timed out and an empty line carries nothing to log; both are
				// skipped.
				if (slog != null && slog.length() > 0) {
					
					// Flush messages as soon as possible from the queue so the queue
					// doesn't get filled up
					//
					final ArrayList<String> slog_ = mi.flush();
					
					// The favicon check above applies only to the dequeued line; flushed lines
					// reach log(), which writes them to the file and skips only the database step.
					if (slog_ != null && slog_.size() > 0) {

						// Log the dequeued request and then log all the flush elements.
						//
						log(slog);
						for (String o : slog_) log(o);
						
					} else {
						
						// Just log the "dequeued" request
						//
						log(slog);
						
					}
					
				} 
			} catch (Exception ex) {
				// A bad line, such as too few fields or a non-numeric timestamp, is reported here
				// and the loop goes on; if it was inside a flushed batch, the rest of that batch
				// is not logged.
				ErrorLogger.log (ex.getMessage(), ex, null);
			}
		}

		// Do this in order to force the thread in a tree hierarchy to shutdown and remove itself from the parent
		//
		shutdownParent();

	}

	/*
	 * Process information and log
	 */
	private final void log (final String slog) throws Exception {

		boolean isNoLog = false;

		// Parse date and time and create a date format to insert into the log
		//
		final ArrayList<String> avals = StringTools.parseDelimiter(slog, ",", null);

		// Fields 1 to 19 are read by position and field 0 is not used, so a line with fewer than
		// 20 fields throws.
		final String ref = avals.get(1);
		final String tmno = avals.get(2);
		final String node = avals.get(3);
		
		final String reqs = avals.get(4);	// Start (Epoch value)
		final String ip = avals.get(5);
		final String port = avals.get(6);

		final String uri = avals.get(7);
		final String method = avals.get(8);

		final String resp = avals.get(9);	// End (Epoch value)
		final String tcpw = avals.get(10);
		final String tcpr = avals.get(11);

		final String rqts = avals.get(12);
		final String rqte = avals.get(13);

		final String rsts = avals.get(14);
		final String rste = avals.get(15);
		
		final String href = avals.get(16);
		final String hrsp = avals.get(17);
		final String code = avals.get(18).trim();
		
		String host = avals.get(19);
		
		if (host != null) {
			host = host.trim();
		} else { 
			host = "";
		}

		int y = 0;
		// The status text is cut to the token between the first and second space, e.g. "HTTP/1.1
		// 200 OK" gives x = 9, y = 12 and "200"; with no such space the whole trimmed value is
		// used.
		int x = code.indexOf(" ");

		if (x > 0) {
			x++;
			y = code.indexOf(" ", x);
			if (y < x) y = code.length();
		} else {
			x = 0;
		}

		// Calculate new elapsed time
		//
		final long reqs_ = Long.parseLong(reqs);
		final long resp_ = Long.parseLong(resp);

		// Calculate socket elapsed
		//
		final long elapsed_ = resp_ - reqs_;
		
		// Calculate HTTP elapsed
		long helapsed_ = 0;
		final long tcpw_ = Long.parseLong(tcpw);
		final long tcpr_ = Long.parseLong(tcpr);
		// A zero timestamp means it was not recorded, and the difference stays 0; e.g. write 1000
		// and read 1250 give 250.
		if (tcpw_ > 0 && tcpr_ > 0) helapsed_ = tcpr_ - tcpw_;

		// Calculate application elapsed by subtracting the HTTP elapsed
		//
		long aelapsed_ = elapsed_ - helapsed_;

		//
		// Evaluate request and response timestamps for accurate timings
		//
		long rqelapsed_ = 0;
		final long rqts_ = Long.parseLong(rqts);
		final long rqte_ = Long.parseLong(rqte);
		if (rqts_ > 0 && rqte_ > 0) rqelapsed_ = rqte_ - rqts_;

		long rselapsed_ = 0;
		final long rsts_ = Long.parseLong(rsts);
		final long rste_ = Long.parseLong(rste);
		if (rsts_ > 0 && rste_ > 0) rselapsed_ = rste_ - rsts_;
		
		// Total of request + response elapsed
		//
		long tfelapsed_ = rqelapsed_ + rselapsed_;
		
		// Server time is application time less transfer time, e.g. 150 - (20 + 30) = 100.
		long svelapsed_ = aelapsed_ - tfelapsed_;
		
		
		//
		// Build the summary record
		//
		final String rec = new StringBuilder(DATE_FORMAT_0.format(reqs_)).append(",")
		.append(DATE_FORMAT_0.format(resp_)).append(",")
		.append(host).append(",").append(ip).append(",").append(port).append(",").append(ref).append(",").append(tmno).append(",").append(node)
		.append(",").append(method).append(",").append(uri).append(",").append((x > 0) ? code.substring(x, y) : code).append(",")
		.append(elapsed_).append(",")
		.append(rqelapsed_).append(",").append(rselapsed_).append(",").append(tfelapsed_).append(",").append(svelapsed_).append(",")
		.append(helapsed_).append(",").append(aelapsed_)
		.toString();
		
		// The file record is written before the URI filter, so filtered requests still appear in
		// the file.
		logger.info(rec);

		// Add filters below
		//
		if (uri.startsWith("/DB2/Get") && uri.endsWith("LogService")) isNoLog = true;
		else if (uri.startsWith("/eventsproc.nio")) isNoLog = true;
		else if (uri.startsWith("/favicon.ico")) isNoLog = true;
		else if (uri.startsWith("/parse.nio")) isNoLog = true;
		
		if (isNoLog == false) {
			// Log to DB
			//
			final SummaryLogObject to = new SummaryLogObject();
			to.reqs_ = reqs_;
			to.resp_ = resp_;
			to.ip = ip;
			to.port = port;
			to.ref = ref;
			to.tmno = tmno;
			to.node = node;
			to.href = href;
			to.hrsp = hrsp;
			to.method = method;
			to.uri = uri;
			to.code = (x > 0) ? code.substring(x, y) : code;
			to.elapsed_ = elapsed_;
			to.rqelapsed_ = rqelapsed_;
			to.rselapsed_ = rselapsed_;
			to.tfelapsed_ = tfelapsed_;
			to.svelapsed_ = svelapsed_;
			to.helapsed_ = helapsed_;
			to.aelapsed_ = aelapsed_;

			if (isLogLocalDB == true) {
				// With no SQL queue the record only reaches the file.
				if (ou != null) logLocal (to);
			} else {

				// Attempt remote log to another process. If it fails, then attempt a local save
				//
				if (logRemote (to) == false) {
					// A failed or refused remote send falls back to the local queue when there is
					// one.
					if (ou != null) logLocal (to);
				}
			}
		}
	}
	
	/**
	 * Values are positional and must follow the column order of afds; each timestamp is split into
	 * date, time and millisecond columns.
	 */
	private final void logLocal (final SummaryLogObject to) throws Exception {
		// Defer SQL statement to queue
		//
		ou.enqueue(SQLHelper.getSQLInsertStatement(isdb2, false, true, dbname, tableid, afds, null, new String[] {DATE_FORMAT_1.format(to.reqs_), TIME_FORMAT_1.format(to.reqs_), TIME_FORMAT_2.format(to.reqs_), DATE_FORMAT_1.format(to.resp_), TIME_FORMAT_1.format(to.resp_), TIME_FORMAT_2.format(to.resp_), to.ip, to.port, to.ref, to.tmno, to.node, to.href, to.hrsp, "", to.method, to.uri, to.code, Long.toString(to.elapsed_), Long.toString(to.rqelapsed_), Long.toString(to.rselapsed_), Long.toString(to.tfelapsed_), Long.toString(to.svelapsed_), Long.toString(to.helapsed_), Long.toString(to.aelapsed_), name_instance}));
	}
	
	/**
	 * Sends the LOGD_MESSAGE prefix followed by the serialised object and returns false when the
	 * send fails. A helper created here is not initialised, unlike the one created in run().
	 */
	private final boolean logRemote (final SummaryLogObject to) throws Exception {
		
		// Set instance name so that it gets logged.
		//
		to.instancename = name_instance;
		
		// Serialise the summary object
		//
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1048576);
		baos.write(ApostleConstants.LOGD_MESSAGE);
		baos.write(SerializeTools.getBytes(to));
		
		// This must be the exact message to send
		//
		final byte[] bRemote = baos.toByteArray();
		
		baos.close();
		baos = null;
		
		// Check if there's a remote logger available at this point in time
		//
		if (remoteLogger == null) {
			
			remoteLogger = new RemoteLogHelper (ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_SUMMARY_LOCAL_PORT, false);
			
		}

		return remoteLogger.sendMessage(bRemote);
		
	}
	
}
