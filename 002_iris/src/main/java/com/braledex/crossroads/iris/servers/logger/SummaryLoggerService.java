/*
 * Runs a worker thread that takes comma-separated request summary lines from a string queue and
 * works out a breakdown of each request's timing. Each result goes as one line to a rolling file
 * log. Unless the URI is filtered out, it is also sent on as a database record. run dequeues one
 * line, drains any others waiting in the queue and passes each in turn to log. log parses the
 * fields and derives the elapsed figures. It then either queues an SQL insert through logLocal or
 * sends a serialized object through logRemote, which falls back to the local queue when the send
 * fails.
 */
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

public class SummaryLoggerService
extends ThreadChild
{
	/**
	 * Written as the last database column and stamped on objects sent remotely.
	 */
	private String name_instance;
	
	private StringQueueImpl queue;
	
	/**
	 * May be null, in which case no database record is queued.
	 */
	private SerializedSQLLogObjectQueueImpl outQueue;
	
	private String path;
	
	/**
	 * Along with dbname, tableid and afds, only passed through to SQLHelper to build each insert.
	 */
	private boolean isdb2;
	
	private String dbname;
	
	private String tableid;
	
	private ArrayList<FieldDefinition> afds;
	
	private Logger logger;
	
	private RemoteLogHelper remoteLogger;
	
	/**
	 * Selects local insert queueing (true) or the remote helper (false), both in run and in log.
	 */
	private boolean isLogLocalDB = true;
	
	private static SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	private static SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");

	private static SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");

	private static SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");

	public SummaryLoggerService(ThreadParentImpl parent, String name, String parentName,
			String name_instance, StringQueueImpl queue, SerializedSQLLogObjectQueueImpl outQueue,
			String path, int size, int maxs, boolean isdb2, boolean append, String dbname,
			String tableid, ArrayList<FieldDefinition> afds) throws Exception
	{
		super(parent, name, parentName);
		this.name_instance = name_instance;
		this.queue = queue;
		this.outQueue = outQueue;
		// Makes sure the path ends with a slash, so the file pattern can be appended directly.
		this.path = (path.endsWith("/") ? path.trim() : path.trim().concat("/"));
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.afds = afds;
		
		String dirPath = this.path;
		if (!FileTools.isDirectoryExists(dirPath))
		{
			FileTools.makeDirectory(dirPath);
		}
		
		FileHandler fileHandler =
		new FileHandler(new StringBuilder(String.valueOf(this.path)).append("XS.%g.log").toString(), size, maxs, append);
		fileHandler.setFormatter(new SummaryLoggerFormatter());
		fileHandler.setEncoding("UTF-8");
		
		// Loggers are shared by name, so services built with the same name add their handlers to
		// one logger. Turning off parent handlers keeps these lines out of the root logger's
		// output.
		this.logger = Logger.getLogger(name);
		this.logger.setLevel(Level.INFO);
		this.logger.setUseParentHandlers(false);
		
		this.logger.addHandler(fileHandler);
	}
	
	@Override public void run()
	{
		try
		{
			// One below Thread.NORM_PRIORITY. A failure is only logged and the thread goes on.
			setPriority(4);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
		EventLogger.debug(new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId()))
				.append("] ").append(getFullName()).append(".").toString());
		
		if (!this.isLogLocalDB) {
			this.remoteLogger = new RemoteLogHelper("127.0.0.1", 52290, false);
			this.remoteLogger.initialize();
		}
		
		while (!this.isEnd)
		{
			try
			{
				String slog = null;
				// Waits up to 120000 ms. A null or empty result is skipped and the loop checks
				// isEnd again.
				slog = this.queue.dequeue(60 * 2 * 1000);// 2 min.
				
				if ((slog != null) && (slog.length() > 0))
				{
					// Anything else already waiting is taken at once and logged after the first
					// line, which keeps queue order.
					ArrayList<String> extra = this.queue.flush();
					if ((extra != null) && (extra.size() > 0))
					{
						log(slog);
						
						for (String o : extra)
							log(o);
					}
					else
					{
						log(slog);
					}
				}
			}
			catch (Exception ex)
			{
				// A malformed line shows up here as a parse or index exception. Because the loop
				// over the flushed batch sits inside this try, the rest of that batch is dropped
				// too.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		
		shutdownParent();
	}
	
	private final void log(String slog) throws Exception
	{
		boolean isNoLog = false;
		// Field 0 is not used. At least 20 fields are needed (indexes 1 to 19), or get throws.
		ArrayList<String> avals = StringTools.parseDelimiter(slog, ",", null);
		
		String ref = avals.get(1);
		String tmno = avals.get(2);
		String node = avals.get(3);
		String reqs = avals.get(4);
		String ip = avals.get(5);
		String port = avals.get(6);
		String uri = avals.get(7);
		String method = avals.get(8);
		String resp = avals.get(9);
		String tcpw = avals.get(10);
		String tcpr = avals.get(11);
		String rqts = avals.get(12);
		String rqte = avals.get(13);
		String rsts = avals.get(14);
		String rste = avals.get(15);
		String href = avals.get(16);
		String hrsp = avals.get(17);
		String code = avals.get(18).trim();
		String host = avals.get(19);
		if (host != null) {
			host = host.trim();
		} else {
			host = "";
		}
		
		// Takes the second word of the status, for example "HTTP/1.1 200 OK" gives start 9 and end
		// 12, so "200". With no second space, as in "HTTP/1.1 200", the end is the string length.
		// With no space at all, the whole trimmed code is used.
		int codeEnd = 0;
		int codeStart = code.indexOf(" ");
		if (codeStart > 0)
		{
			codeStart++;
			codeEnd = code.indexOf(" ", codeStart);
			if (codeEnd < codeStart) {
				codeEnd = code.length();
			}
		}
		else
		{
			codeStart = 0;
		}
		
		// The timestamps are epoch milliseconds, and a zero stamp counts as not recorded, so its
		// span stays 0. Example: reqs 1000 and resp 1500 give elapsed 500. tcpw 1100 and tcpr 1400
		// give helapsed 300 and aelapsed 200. Request 1010 to 1030 (20) plus response 1450 to 1480
		// (30) give tfelapsed 50, leaving svelapsed 150.
		long reqs_ = Long.parseLong(reqs);
		long resp_ = Long.parseLong(resp);
		long elapsed_ = resp_ - reqs_;
		long helapsed_ = 0;
		long tcpw_ = Long.parseLong(tcpw);
		long tcpr_ = Long.parseLong(tcpr);
		if ((tcpw_ > 0) && (tcpr_ > 0)) {
			helapsed_ = tcpr_ - tcpw_;
		}
		long aelapsed_ = elapsed_ - helapsed_;
		long rqelapsed_ = 0;
		long rqts_ = Long.parseLong(rqts);
		long rqte_ = Long.parseLong(rqte);
		if ((rqts_ > 0) && (rqte_ > 0)) {
			rqelapsed_ = rqte_ - rqts_;
		}
		long rselapsed_ = 0;
		long rsts_ = Long.parseLong(rsts);
		long rste_ = Long.parseLong(rste);
		if ((rsts_ > 0) && (rste_ > 0)) {
			rselapsed_ = rste_ - rsts_;
		}
		long tfelapsed_ = rqelapsed_ + rselapsed_;
		long svelapsed_ = aelapsed_ - tfelapsed_;
		
		// The file line starts with both timestamps, formatted in the default time zone, followed
		// by host, ip and port. Unlike the database record, it leaves out href and hrsp.
		StringBuilder rec = new StringBuilder(DATE_FORMAT_0.format(Long.valueOf(reqs_))).append(",")
				.append(DATE_FORMAT_0.format(Long.valueOf(resp_))).append(",").append(host).append(",")
				.append(ip).append(",").append(port).append(",")
				.append(ref).append(",").append(tmno).append(",").append(node).append(",").append(method).append(",").append(uri)
				.append(",").append(codeStart > 0 ? code.substring(codeStart, codeEnd) : code).append(",").append(elapsed_)
				.append(",").append(rqelapsed_).append(",").append(rselapsed_).append(",")
				.append(tfelapsed_).append(",").append(svelapsed_).append(",").append(helapsed_)
				.append(",").append(aelapsed_);
		this.logger.info(rec.toString());
		
		// internal and static requests are kept out of the database log
		if ((uri.startsWith("/DB2/Get")) && (uri.endsWith("LogService"))) {
			isNoLog = true;
		} else if (uri.startsWith("/eventsproc.nio")) {
			isNoLog = true;
		} else if (uri.startsWith("/favicon.ico")) {
			isNoLog = true;
		} else if (uri.startsWith("/parse.nio")) {
			isNoLog = true;
		}
		
		if (!isNoLog)
		{
			SummaryLogObject logObject = new SummaryLogObject();
			logObject.reqs_ = reqs_;
			logObject.resp_ = resp_;
			logObject.ip = ip;
			logObject.port = port;
			logObject.ref = ref;
			logObject.tmno = tmno;
			logObject.node = node;
			logObject.href = href;
			logObject.hrsp = hrsp;
			logObject.method = method;
			logObject.uri = uri;
			logObject.code = ((codeStart > 0) ? code.substring(codeStart, codeEnd) : code);
			logObject.elapsed_ = elapsed_;
			logObject.rqelapsed_ = rqelapsed_;
			logObject.rselapsed_ = rselapsed_;
			logObject.tfelapsed_ = tfelapsed_;
			logObject.svelapsed_ = svelapsed_;
			logObject.helapsed_ = helapsed_;
			logObject.aelapsed_ = aelapsed_;
			
			// In local mode a null outQueue means the record is only written to the file.
			if (this.isLogLocalDB)
			{
				if (this.outQueue != null) {
					logLocal(logObject);
				}
			}
			else
			{
				// A false return from the remote send routes the record to the local insert queue,
				// if there is one.
				if (!logRemote(logObject))
				{
					if (this.outQueue != null) {
						logLocal(logObject);
					}
				}
			}
		}
	}
	
	private final void logLocal(SummaryLogObject to) throws Exception
	{
		// The values must follow the column order of afds. Each timestamp is split into date
		// (yyyyMMdd), time (HHmmss) and millisecond (SSS) columns. The empty string fills the
		// column between hrsp and method.
		this.outQueue.enqueue(SQLHelper.getSQLInsertStatement(this.isdb2,
				false, true, this.dbname, this.tableid, this.afds, null,
				new String[] {
						DATE_FORMAT_1.format(Long.valueOf(to.reqs_)),
						TIME_FORMAT_1.format(Long.valueOf(to.reqs_)),
						TIME_FORMAT_2.format(Long.valueOf(to.reqs_)),
						DATE_FORMAT_1.format(Long.valueOf(to.resp_)),
						TIME_FORMAT_1.format(Long.valueOf(to.resp_)),
						TIME_FORMAT_2.format(Long.valueOf(to.resp_)),
						to.ip,
						to.port,
						to.ref,
						to.tmno,
						to.node,
						to.href,
						to.hrsp,
						"", 
						to.method, 
						to.uri, 
						to.code,
						Long.toString(to.elapsed_),
						Long.toString(to.rqelapsed_),
						Long.toString(to.rselapsed_),
						Long.toString(to.tfelapsed_),
						Long.toString(to.svelapsed_),
						Long.toString(to.helapsed_),
						Long.toString(to.aelapsed_),
						this.name_instance
				}
				));
	}
	
	private final boolean logRemote(SummaryLogObject to) throws Exception
	{
		// Set here because the local path carries the instance name as its own column instead.
		to.instancename = this.name_instance;
		
		// Starts with a 1 MiB buffer. The payload is the LOGD_MESSAGE prefix followed by the
		// serialized object.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				1048576);
		baos.write(ApostleConstants.LOGD_MESSAGE);
		baos.write(SerializeTools.getBytes(to));
		byte[] remoteBytes = baos.toByteArray();
		baos.close();
		baos = null;
		
		// Created on demand, aimed at the same local host and port used in run.
		if (this.remoteLogger == null) {
			this.remoteLogger = new RemoteLogHelper("127.0.0.1",
					52290, false);
		}
		
		return this.remoteLogger.sendMessage(remoteBytes);
	}
}
