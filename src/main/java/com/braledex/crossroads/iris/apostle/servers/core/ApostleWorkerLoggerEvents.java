/*
 * A worker thread for one event-log connection. It reads frames that start with the LOGD marker
 * and parses each one as pipe-delimited text: a timestamp, an instance name, then a bracketed
 * event type followed by a message. Each parsed event is enqueued on the shared SQL queue as a
 * text-only insert. The read loop, prefix check and connection close follow the same pattern as
 * the comms worker.
 */
package com.braledex.crossroads.iris.apostle.servers.core;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.sockets.Network;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ApostleWorkerLoggerEvents extends ThreadChild
{
	private Network nw;
	private SerializedSQLLogObjectQueueImpl q_sql_logger;
	private boolean isdb2;
	private String dbname;
	private String tableid;
	private ArrayList<FieldDefinition> afds;
	
	/**
	 * Per-instance formatters, used only by this worker's thread.
	 */
	private SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");
	private SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");
	
	public ApostleWorkerLoggerEvents(ThreadParentImpl ti, String name, String pi, Network nw, SerializedSQLLogObjectQueueImpl q_sql_logger, boolean isdb2, String dbname, String tableid, ArrayList<FieldDefinition> afds)
	{
		super(ti, name, pi);
		this.nw = nw;
		this.q_sql_logger = q_sql_logger;
		
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.afds = afds;
	}
	
	public void run()
	{
		try
		{
			this.setPriority(ApostleConstants.PRIORITY_SOCKET);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
 		EventLogger.debug(new StringBuilder().append("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());
		
		try
		{
			// Wait for data and process only that...
			while (!isEnd)
			{
				// Wait at most 5 seconds
				byte[] b = nw.doInput(5000);
				// Frames without the LOGD prefix, and empty reads, are ignored.
				if ((b != null) && (b.length > 0) && isEqual(b, ApostleConstants.LOGD_MESSAGE, ApostleConstants.LOGD_MESSAGE.length))
				{
					// Save data
					logSQL(b);
				}
			}
		}
		catch (SocketException e)
		{
			// Do not print or log anything
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		finally
		{
			try
			{
				nw.close();
			}
			catch (Exception e) {}
			nw = null;
		}
		
		shutdownParent();
	}
	
	private final boolean isEqual(byte[] data, byte[] prefix, int len)
	{
		if ((data.length < len) || (prefix.length < len))
		{
			return false;
		}
		
		return (Arrays.equals(java.util.Arrays.copyOfRange(data, 0, len), java.util.Arrays.copyOfRange(prefix, 0, len)));
	}
	
	/**
	 * The whole frame, marker included, is turned into text. Everything before the first '|' is
	 * skipped. Trace of "*LOGD|1234|node1|[ERROR] failed": x=5, y=10, tstm=1234, then x=16,
	 * name_instance="node1", stext="[ERROR] failed", evnt="ERROR", msgs="failed".
	 */
	private final void logSQL(byte[] bdata)
	{
		// Get string data
		String sdata = StringTools.toString(bdata);
		
		// Tokenize
		// PATTERN: timestamp|instancename|
		//          [STARTUP]|[GETFILEREMOVE]|[ROLL]|[NOGETFILE]|[DEPRECATED]|[DISCONTINUED]|[WARNING]|[SHUTDOWN]|[ERROR]
		//          fileid|exception|message
		
		try
		{
			// Timestamp...
			int x = sdata.indexOf("|");
			int y = sdata.indexOf("|", x + 1);
			// A missing '|' or a non-numeric timestamp throws here, and the catch below logs the
			// frame text without enqueuing anything.
			long tstm = Long.parseLong(sdata.substring(x + 1, y));

			// Instance name
			x = sdata.indexOf("|", y + 1);
			String name_instance = sdata.substring(y + 1, x);
			
			String stext = sdata.substring(x + 1);
			
			//
			//           [STARTUP]|[GETFILEREMOVE]|[ROLL]|[NOGETFILE]|[DEPRECATED]|[DISCONTINUED]|[WARNING]|[SHUTDOWN]|[ERROR]
			//          fileid|exception|message
			
			// Event Type...
			x = stext.indexOf("[");
			// If the text has no '[', x is -1, so the type is read from the start of the text up
			// to the first ']'. If there is also no ']', substring throws.
			y = stext.indexOf("]", x + 1);
			String evnt = stext.substring(x + 1, y).trim();
			
			// Message
			String msgs = stext.substring(y + 1).trim();
			
			// Unlike the comms worker, this passes false and null for the binary values, so only
			// the six strings are inserted. DateFormat.format accepts the long as epoch
			// milliseconds.
			SerializedSQLLogObject oLog = SQLHelper.getSQLInsertStatement(this.isdb2, false, true, this.dbname, this.tableid, this.afds, null, new String[]{DATE_FORMAT_1.format(tstm), TIME_FORMAT_1.format(tstm), TIME_FORMAT_2.format(tstm), evnt, msgs, name_instance});

			q_sql_logger.enqueue(oLog);
		}
		catch (Exception ex)
		{
			// The full frame text is logged as the message, so a malformed event can be seen as it
			// arrived.
			ErrorLogger.log(sdata, ex, null);
		}
	}
}
