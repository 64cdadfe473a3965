package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.ResponseLoggerFormatter;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Service for logging the raw data sent and received on the channels.
 */
public class CommsLoggerService extends ThreadChild {

	// Thread data
	private String name_instance;
	
	private CommsLogQueueImpl mi;
	private SerializedSQLLogObjectQueueImpl ou;
	private String path;
	private boolean isdb2;
	private String dbname;
	private String tableid;
	private ArrayList<FieldDefinition> afds;

	private Logger logger;
	private Cipher encryptCipher;
	private String sep;
	
	private static SimpleDateFormat DATE_FORMAT_0 = new SimpleDateFormat("[yyyy-MM-dd-HH.mm.ss.SSS] ");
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
	 * @param ou
	 * @param path
	 * @param size
	 * @param maxs
	 * @param isdb2
	 * @param append
	 * @param dbname
	 * @param tableid
	 * @param afds
	 * @throws Exception
	 */
	public CommsLoggerService (final ThreadParentImpl ti, final String name, final String pi, final String name_instance, final CommsLogQueueImpl mi, final SerializedSQLLogObjectQueueImpl ou, final String path, final int size, final int maxs, final boolean isdb2, final boolean append, final String dbname, final String tableid, final ArrayList<FieldDefinition> afds) throws Exception {
		super (ti, name, pi);
		
		this.name_instance = name_instance;
		
		this.mi = mi;
		this.ou = ou;
		// Ensures a trailing slash so file names can be appended, e.g. "logs" becomes "logs/".
		this.path = (path.endsWith("/")) ? path.trim() : path.trim().concat("/");
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.afds = afds;
		this.sep = System.getProperty("line.separator");
		
		final String dirPath = this.path;
		
		// Log path -- create if required
		//
		if (FileTools.isDirectoryExists(dirPath) == false) FileTools.makeDirectory(dirPath);

		// Rotating log files named CM.<generation>.log
		//
		final FileHandler fh = new FileHandler (new StringBuilder(this.path).append("CM.%g.log").toString(), size, maxs, append);
		fh.setFormatter(new ResponseLoggerFormatter());
		fh.setEncoding("UTF-8");

		// Create logger for this thread, not using the parent's handlers
		//
		logger = Logger.getLogger(name);
		logger.setLevel(Level.INFO);
		logger.setUseParentHandlers(false);
		logger.addHandler(fh);

		// The data is stored encrypted in the database, as the Apostle comms logger stores it
		//
		encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StringTools.toByteArray("CHANGE_ME_KEY_16"), "AES"), new IvParameterSpec(new byte[16]));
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
		
		while  (isEnd == false) {
			try {

				// Check for a log record every 2 minutes
				//
				final CommsLogObject co = mi.dequeue (2 * 60000);
				
				if (co != null) {
					
					// Flush entries as soon as possible from the queue so the queue doesn't get filled up,
					// then log the dequeued entry and all the flushed ones
					//
					final ArrayList<CommsLogObject> co_ = mi.flush();
					
					log(co);
					if (co_ != null) for (CommsLogObject o : co_) log(o);
				} 
			} catch (Exception ex) {
				ErrorLogger.log (ex.getMessage(), ex, null);
			}
		}

		// Do this in order to force the thread in a tree hierarchy to shutdown and remove itself from the parent
		//
		shutdownParent();

	}

	/*
	 * Log an entry to the file and to the database
	 */
	private final void log (final CommsLogObject co) throws Exception {
		// The data as it went over the wire, uncompressed
		//
		byte[] raw_data = co.getRawData();
		// If decompression fails, the error is logged and the still-compressed bytes are logged as
		// they are.
		if (raw_data != null && co.getCompression() != null) {
			try {
				raw_data = SerializeTools.uncompressGZIP(raw_data);
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, co.getReferenceAndCount());
			}
		}

		// Header line, then the data as text in its code page or in hex
		//
		final StringBuilder sb = new StringBuilder(DATE_FORMAT_0.format(co.getTimestamp()))
		.append("[").append(co.getReferenceAndCount()).append("] ").append(co.getEntryType()).append(" ").append(co.getEntrySize()).append(" ")
		.append(co.getCodepage()).append(" ").append(co.getThreadType()).append(" ").append(co.getThreadName()).append(sep);
		if (raw_data != null) {
			// Only UTF-8 and CP037 are written as text. Any other code page, including null, is
			// dumped as hex under [BYTE].
			if ("UTF-8".equalsIgnoreCase(co.getCodepage())) sb.append("[DATA]").append(sep).append(StringTools.toString(raw_data)).append(sep);
			else if ("CP037".equalsIgnoreCase(co.getCodepage())) sb.append("[DATA]").append(sep).append(StringTools.fromCp037ByteArray(raw_data)).append(sep);
			else sb.append("[BYTE]").append(sep).append(StringTools.unpackHex(raw_data)).append(sep);
		}
		// [END] is written even without data, so every entry is closed.
		sb.append("[END]").append(sep);
		
		logger.info(sb.toString());

		// With no SQL queue the entry goes to the file only.
		if (ou != null) logLocal(co, raw_data);
	}
	
	/*
	 * Log an entry to the database, the data encrypted
	 */
	private final void logLocal (final CommsLogObject co, final byte[] raw_data) throws Exception {
		// One value per record, null when there is no data.
		final ArrayList<byte[]> abvals = new ArrayList<byte[]>();
		
		// AES without padding: the data is extended with zeros to a multiple of 16 bytes
		//
		abvals.add(raw_data == null ? null : encryptCipher.doFinal(Arrays.copyOf(raw_data, (raw_data.length + 15) & ~15)));
		
		// Defer SQL statement to queue
		//
		ou.enqueue(SQLHelper.getSQLInsertStatement(isdb2, true, true, dbname, tableid, afds, abvals, new String[] {DATE_FORMAT_1.format(co.getTimestamp()), TIME_FORMAT_1.format(co.getTimestamp()), TIME_FORMAT_2.format(co.getTimestamp()), co.getReference(), co.getCounter(), co.getNode(), co.getEntryType(), Integer.toString(co.getEntrySize()), co.getCodepage(), co.getThreadType(), co.getThreadName(), name_instance, "*IRIS*BYTE*"}));
	}
	
}
