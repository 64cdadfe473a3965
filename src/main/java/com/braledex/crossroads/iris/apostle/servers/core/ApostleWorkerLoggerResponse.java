/*
 * Runs a worker thread that reads prefixed messages from one network connection and turns each
 * into a queued SQL insert row describing a response. run loops on nw.doInput until isEnd is set,
 * and isEqual checks the ApostleConstants.LOGD_MESSAGE prefix. logSQL strips the prefix,
 * deserializes a ResponseObject and takes the status code from the first header line. It adds the
 * elapsed time since the request, builds the row through SQLHelper and enqueues it on
 * q_sql_logger. When the loop ends, the connection is closed and shutdownParent is called.
 */
package com.braledex.crossroads.iris.apostle.servers.core;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.sockets.Network;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ApostleWorkerLoggerResponse extends ThreadChild {

	private Network nw;
	private SerializedSQLLogObjectQueueImpl q_sql_logger;
	private boolean isdb2;
	private String dbname;
	private String tableid;
	private ArrayList<FieldDefinition> afds;
	
	/**
	 * These formatters belong to this worker alone; they split the logging timestamp into a
	 * yyyyMMdd date, an HHmmss time and the milliseconds part.
	 */
	private SimpleDateFormat DATE_FORMAT_2 = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");
	private SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");

	public ApostleWorkerLoggerResponse(ThreadParentImpl ti, String name, String pi, Network nw,
			SerializedSQLLogObjectQueueImpl q_sql_logger, boolean isdb2, String dbname, String tableid, ArrayList<FieldDefinition> afds) {

		super(ti, name, pi);
		this.nw = nw;
		this.q_sql_logger = q_sql_logger;
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.afds = afds;

	}

	@SuppressWarnings("deprecation")
	public void run() {
		byte b[];

		try {
			// If the priority cannot be raised, the failure is logged and the worker keeps
			// running.
			setPriority(Thread.MAX_PRIORITY - 1);
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug(new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());

		try {

			while(!isEnd) {
				b = nw.doInput(5000);
				// Null or empty reads and input without the full prefix are skipped, so logSQL
				// always gets at least the prefix's length.
				if(b != null && b.length > 0 && isEqual(b, ApostleConstants.LOGD_MESSAGE, ApostleConstants.LOGD_MESSAGE.length)) {
					logSQL(b);
				}
			}

		} catch(java.net.SocketException ex) {
			// eat the exception 
		} catch(Exception ex) {
			// A SocketException ends the loop without logging; other exceptions are logged, and
			// both paths reach the finally block.
			ErrorLogger.log(ex.getMessage(), ex, null);
		} finally {

			try {
				// Close failures are ignored so that shutdownParent is still called.
				nw.close();
			} catch(Exception ex_) {
			}
			nw = null;

		}

		shutdownParent();

	}

	private final boolean isEqual(byte[] first, byte[] second, int length) {
		// Returns false when either array is shorter than length, which keeps copyOfRange within
		// bounds.
		if (first.length < length || second.length < length) {
			return false;
		}
		return java.util.Arrays.equals(
				java.util.Arrays.copyOfRange(first, 0, length),
				java.util.Arrays.copyOfRange(second, 0, length)
				);
	}

	private final void logSQL(byte[] bdata) {

		// The payload is the input with the prefix removed.
		byte[] bobj = new byte[bdata.length - ApostleConstants.LOGD_MESSAGE.length];
		System.arraycopy(bdata, ApostleConstants.LOGD_MESSAGE.length, bobj, 0, bobj.length);

		try {

			// Deserialization or cast failures drop this message only; the catch logs them and
			// reading continues.
			ResponseObject ohttp = (ResponseObject)SerializeTools.getObject(bobj);
			byte[] bhdr;
			int hdr_len = 0;
			bhdr = ohttp.getHeaderAsByteArray();
			if(bhdr != null) {
				hdr_len = bhdr.length;
				// The stored header text is capped at 4096 bytes, while hdr_len keeps the full
				// length.
				if(hdr_len > 4096) {
					bhdr = new byte[4096];
					System.arraycopy(ohttp.getHeaderAsByteArray(), 0, bhdr, 0, bhdr.length);
				}
			}

			int x,y;
			y = 0; x = 0;
			String code = null;
			if(ohttp.getHeader() != null) {
				code = ohttp.getHeader().get(0);
			}
			if(code != null) {
				code = code.trim();
				y = 0;
				x = 0;
				// For a status line of "HTTP/1.1 200 OK", x is 8 and then becomes 9, and y is 12,
				// so the row gets "200". For "HTTP/1.1 200", no second space is found, so y
				// becomes the length and the result is still "200".
				x = code.indexOf(" ");
				if(x > 0) {
					x++;
					y = code.indexOf(" ", x);
					if(y < x) { y = code.length(); }
				} else {
					x = code.length();
				}
			} else { code = ""; }

			// A missing compression, uid cookie or Set-Cookie value becomes an empty string so
			// those columns are not null.
			String compress = ohttp.getCompression();
			if(compress == null) { compress = ""; }
			String cookie = ohttp.getCookie("uid");
			if(cookie == null) { cookie = ""; }
			String setcookie = ohttp.getSetCookie();
			if(setcookie == null) { setcookie = ""; }

			byte[] bbdy;
			int bdy_len = 0;
			bbdy = ohttp.getData();
			if(bbdy != null) {
				bdy_len = bbdy.length;
			}

			long elps_trx = 0;
			long tstmx_ = ohttp.getRequestTime();
			// Elapsed time is calculated only when a request time is present; for example, a
			// request time of 1000 and a logging time of 1250 give 250. A request time of 0 or
			// less leaves it at 0.
			if(tstmx_ > 0) { elps_trx = (ohttp.getLoggingTimestamp() - tstmx_); }

			// A missing host reference or host response is stored as "".
			String hostref = ohttp.getHostReference();
			if(hostref == null) { hostref = ""; }
			String hostrsp = ohttp.getHostResponse();
			if(hostrsp == null) { hostrsp = ""; }

			// The values go to SQLHelper by position with afds, so the array order matches the
			// column order the table expects.
			final SerializedSQLLogObject oLog = SQLHelper.getSQLInsertStatement(isdb2, false, true, dbname, tableid, afds, 
					null,
					new String[]{	DATE_FORMAT_2.format(Long.valueOf(ohttp.getLoggingTimestamp())), 
							TIME_FORMAT_1.format(Long.valueOf(ohttp.getLoggingTimestamp())), 
							TIME_FORMAT_2.format(Long.valueOf(ohttp.getLoggingTimestamp())), 
							ohttp.getRemoteIP(), 
							ohttp.getRemotePort(), 
							ohttp.getReference(), 
							ohttp.getCounter(), 
							ohttp.getNode(),
							hostref,
							hostrsp,
							ohttp.getMethod(),
							ohttp.getURI(),
							x > 0 ? code.substring(x, y): code,
									ohttp.getType(), 
							compress,
							Integer.toString(hdr_len),
							Integer.toString(bdy_len),
							bhdr != null ? StringTools.toString(bhdr) : "",
									Long.toString(elps_trx),
									cookie,
									setcookie,
									ohttp.getInstanceName()
					}
					);
			q_sql_logger.enqueue(oLog);
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

	}

}
