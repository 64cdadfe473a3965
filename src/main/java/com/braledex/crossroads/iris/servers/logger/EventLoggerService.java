package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.EventLoggerFormatter;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Unified logging service - logs to flat file and to a configurable database either
 * local or remote.
 */
public class EventLoggerService extends ThreadChild {
        
    /** instance identifier */
    private String name_instance;
    
    /** queue impl */
    private StringQueueImpl mi;
    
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
    
    /** if remote logger */
    private RemoteLogHelper remoteLogger;
    
    /** prevent network call */
    private boolean isLogLocalDB = true;
    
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
    public EventLoggerService(ThreadParentImpl parent, String threadName, String threadPackageName, 
    		String name_instance, StringQueueImpl mi, SerializedSQLLogObjectQueueImpl ou, String path, boolean console,
    		boolean isdb2, int size, int maxs, boolean append, String dbname, String tableid, ArrayList<FieldDefinition> afds) throws Exception {
        
        super(parent, threadName, threadPackageName);
        this.name_instance = name_instance;
        this.mi = mi;
        this.ou = ou;
        // Ensures a trailing slash so "EV.%g.log" can be appended.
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
		
        FileHandler fh = new FileHandler(new StringBuilder(this.path).append("EV.%g.log").toString(), size, maxs, append);
        fh.setFormatter(new EventLoggerFormatter());
        fh.setEncoding("UTF-8");
        
        // set logger
        this.logger = Logger.getLogger(threadName);
        this.logger.setLevel(Level.INFO);
        // Keeps events away from the root handlers; console output is controlled by the console
        // flag only.
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(fh);
    }
    
    /**
     * log to local database instance
     * 
     * @param isLogLocalDB flag
     */
    public final void setLogLocalDB(boolean isLogLocalDB) {
    	// run() reads this once before the loop to create and initialize the remote helper, and
    	// again for every entry. Turning it off after start leaves logRemote to create the helper
    	// without initialize().
    	this.isLogLocalDB = isLogLocalDB;
    }
    
    /**
    * run method
    */
    @Override
    public void run() {
    	try {
			// Priority 4, one below NORM_PRIORITY.
			setPriority(Thread.MIN_PRIORITY + 3);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
        
        EventLogger.debug(new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());

        String sdata = null;
        ArrayList<String> sdata_ = null;
        
        // The remote helper is only set up when local database logging is off.
        if (!isLogLocalDB) {
			remoteLogger = new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_EVENTS_LOCAL_PORT, false);
			remoteLogger.initialize();
		}
        
        while (!isEnd) {
        	try {
        		sdata = null;
        		// Two-minute wait, so isEnd is rechecked while idle.
        		sdata = mi.dequeue(120000);
        		if (sdata != null) {
        			sdata_ = mi.flush();
        			// A null or empty flush goes to the else branch, which writes the single entry
        			// the same way.
        			if (sdata_ != null && sdata_.size() > 0) {
        				logger.info(sdata);
		    			if (console) {
		    				System.out.println(sdata);
		    			}
		    			if (isLogLocalDB) {
	    					if (ou != null) {
				    			logSQL(sdata);
			    			}
		    			} else {
		    				// The local SQL queue is used only when sendMessage returns false. An
		    				// exception from the send skips this fallback and ends the batch in
		    				// the catch below.
		    				if (!logRemote(sdata)) {
		    					if (ou != null) {
					    			logSQL(sdata);
				    			}
		    				}
		    			}
        				for (String s : sdata_) {
		        			logger.info(s);
			    			if (console) {
			    				System.out.println(s);
			    			}
			    			if (isLogLocalDB) {
		    					if (ou != null) {
				    				logSQL(s);
			    				}
			    			} else {
			    				if (!logRemote(s)) {
			    					if (ou != null) {
						    			logSQL(s);
					    			}
			    				}
			    			}
        				}
        			} else {
        				logger.info(sdata);
			    		if (console) {
			    			System.out.println(sdata);
			    		}
			    		if (isLogLocalDB) {
		    				if (ou != null) {
			    				logSQL(sdata);
		    				}
		    			} else {
		    				if (!logRemote(sdata)) {
		    					if (ou != null) {
					    			logSQL(sdata);
				    			}
		    				}
		    			}
        			}
        		}
        	} catch (Exception ex) {
        		// Failures are printed to stderr. Entries of a flushed batch after the failing one
        		// are not written.
        		ex.printStackTrace();
        	}
        }
        
        shutdownParent();
    }
    
	/**
	 * log to remote database instance
	 * 
	 * @param sdata data to process
	 * @return true if log is successful | false if log is unsuccessful
	 * @throws Exception all errors to caller
	 */
	private final boolean logRemote(String sdata) throws Exception {
		// Format is the LOGD_MESSAGE text, then the current millis, the instance name and the
		// line, separated by "|", e.g. "<prefix>|<millis>|inst1|[EVT] text".
		String sRemote = new StringBuilder(StringTools.toString(ApostleConstants.LOGD_MESSAGE)).append("|")
		.append(Long.toString(System.currentTimeMillis())).append("|").append(this.name_instance).append("|")
		.append(sdata).toString();
		byte[] bRemote = StringTools.toByteArray(sRemote);
		
		// Created lazily, without initialize(), when run() did not set it up.
		if (remoteLogger == null) {
			remoteLogger = new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_EVENTS_LOCAL_PORT, false);
		}
		
		return remoteLogger.sendMessage(bRemote);
	}
	
    /**
     * log to local database instance
     * 
     * @param sdata data to process
     * @throws Exception all errors to caller
     */
    private final void logSQL(String sdata) throws Exception {
    	// The time of writing, not the time the event was queued.
    	long tstm = System.currentTimeMillis();
    	
    	try {
        	// the event is the text inside the first brackets, the rest of the line is the message
			int x = sdata.indexOf("[");
			int y = sdata.indexOf("]", (x+1));
			
			String evnt = sdata.substring(x+1, y);
			
			ou.enqueue(SQLHelper.getSQLInsertStatement(
					isdb2, false, true, dbname, tableid, afds, null, new String[] { 
						DATE_FORMAT_1.format(tstm),
						TIME_FORMAT_1.format(tstm),
						TIME_FORMAT_2.format(tstm),
						evnt,
						sdata.substring(y+1),
						this.name_instance,
				}));
    	} catch (Exception ex) {
    		// Logged with the original line, then rethrown, so run() stops the current batch.
    		ErrorLogger.log(sdata, ex, null);
    		throw ex;
    	}
    }
}
