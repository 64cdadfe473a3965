package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogObject;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.EventLoggerFormatter;
import com.braledex.crossroads.iris.queues.ErrorQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Error logging service - logs the errors given to ErrorLogger to flat file and, when database
 * logging is on, to the database.
 */
public class ErrorLoggerService extends ThreadChild {

    /** instance identifier */
    private String name_instance;

    /** queue impl */
    private ErrorQueueImpl mi;

    /** RDBMS logging */
    private SerializedSQLLogObjectQueueImpl ou;

    /** location to write log to */
    private String path;

    /** output to console */
    private boolean console;

    /** is database DB2 */
    private boolean isdb2;

    /** database name */
    private String dbname;

    /** table id */
    private String tableid;

    /** field definition of the table */
    private ArrayList<FieldDefinition> afds;

    /** java util logger */
    private Logger logger;

    /** local date format */
    private static SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");

    /** local time format */
    private static SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");

    /** local time format */
    private static SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");

    /**
     * constructor
     *
     * @param parent thread parent
     * @param threadName thread identifier
     * @param threadPackageName thread package namespace
     * @param name_instance instance identifier
     * @param mi queue impl
     * @param ou RDBMS logging
     * @param path location to write log to
     * @param console output to console
     * @param isdb2 is database DB2
     * @param size size of log file
     * @param maxs maximum number of logs
     * @param append append to existing log file
     * @param dbname database name
     * @param tableid table id
     * @param afds field definition of the table
     * @throws Exception all errors to caller
     */
    public ErrorLoggerService(ThreadParentImpl parent, String threadName, String threadPackageName,
    		String name_instance, ErrorQueueImpl mi, SerializedSQLLogObjectQueueImpl ou, String path, boolean console,
    		boolean isdb2, int size, int maxs, boolean append, String dbname, String tableid, ArrayList<FieldDefinition> afds) throws Exception {

        super(parent, threadName, threadPackageName);
        this.name_instance = name_instance;
        this.mi = mi;
        this.ou = ou;
        // Ensures a trailing slash, e.g. "logs" becomes "logs/", so "ER.%g.log" can be appended.
        this.path = path.endsWith("/") ? path.trim() : path.trim().concat("/");
        this.console = console;
        this.isdb2 = isdb2;
        this.dbname = dbname;
        this.tableid = tableid;
        this.afds = afds;

        String dirPath = this.path;
		if (!FileTools.isDirectoryExists(dirPath)) {
			FileTools.makeDirectory(dirPath);
		}

        // Rotates over maxs files of about size bytes each: ER.0.log, ER.1.log and so on.
        FileHandler fh = new FileHandler(new StringBuilder(this.path).append("ER.%g.log").toString(), size, maxs, append);
        fh.setFormatter(new EventLoggerFormatter());
        fh.setEncoding("UTF-8");

        // set logger
        this.logger = Logger.getLogger(threadName);
        this.logger.setLevel(Level.INFO);
        // Entries reach only this file handler, and stderr when console is set, not the root
        // handlers.
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(fh);
    }

    /**
    * run method
    */
    @Override
    public void run() {
    	try {
			// MIN_PRIORITY + 3 is 4, one below NORM_PRIORITY (5).
			setPriority(Thread.MIN_PRIORITY + 3);
		} catch (Exception ex) {
			// Printed instead of passed to ErrorLogger, since that would queue the error back into
			// this service.
			ex.printStackTrace();
		}

        EventLogger.debug(new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());

        ErrorLogObject edata = null;
        ArrayList<ErrorLogObject> edata_ = null;

        while (!isEnd) {
        	try {
        		// Two-minute wait, so isEnd is checked while idle.
        		edata = mi.dequeue(120000);
        		if (edata != null) {
        			// The dequeued entry is written first, then everything flushed. If one log()
        			// call throws, the rest of the batch is not written.
        			edata_ = mi.flush();
        			log(edata);
        			if (edata_ != null) {
        				for (ErrorLogObject e : edata_) {
        					log(e);
        				}
        			}
        		}
        	} catch (Exception ex) {
        		// errors of the error logger are not given to ErrorLogger, which would queue them here again
        		ex.printStackTrace();
        	}
        }

        shutdownParent();
    }

    /**
     * log an error to the file, the console and the database
     *
     * @param edata error to log
     * @throws Exception all errors to caller
     */
    private final void log(ErrorLogObject edata) throws Exception {
    	String sdata = edata.toString();
    	logger.info(sdata);
    	if (console) {
    		// Errors go to stderr, events to stdout.
    		System.err.println(sdata);
    	}
    	if (ou != null) {
    		logSQL(edata);
    	}
    }

    /**
     * log to local database instance
     *
     * @param edata error to log
     * @throws Exception all errors to caller
     */
    private final void logSQL(ErrorLogObject edata) throws Exception {
    	// Uses the time stored with the entry, split into three fields with yyyyMMdd, HHmmss and
    	// SSS.
    	long tstm = edata.getTimestamp();

    	// A null reference is stored as an empty string. Message, stack trace and thread name are
    	// passed as they are.
    	ou.enqueue(SQLHelper.getSQLInsertStatement(
    			isdb2, false, true, dbname, tableid, afds, null, new String[] {
    				DATE_FORMAT_1.format(tstm),
    				TIME_FORMAT_1.format(tstm),
    				TIME_FORMAT_2.format(tstm),
    				edata.getReference() != null ? edata.getReference() : "",
    				edata.getMessage(),
    				edata.getStackTrace(),
    				edata.getThreadName(),
    				this.name_instance,
    		}));
    }
}
