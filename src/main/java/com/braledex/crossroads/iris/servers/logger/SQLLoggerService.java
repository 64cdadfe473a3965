/*
 * Runs a logger thread that drains a queue of SQL log records into the inherited buffer and writes
 * them in batches. Once 20 or more records are buffered it writes at once; otherwise it waits
 * briefly for more records and writes whatever is pending when the queue stays empty. The loop
 * ends after isEnd is set and the buffer is empty, and then calls shutdownParent.
 */
package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.tables.JDBCConnectionTableImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.util.ArrayList;

public class SQLLoggerService extends SQLEnabledLogger {
	
  	private SerializedSQLLogObjectQueueImpl mi;
  	private final int SLEEP_WRITESQL = 2000;
  	private final int MIN_RECS_WRITESQL = 20;
  	
    public SQLLoggerService(ThreadParentImpl ti,String name,String pi,
		SerializedSQLLogObjectQueueImpl mi, String path_base, 
		JDBCConnectionTableImpl jdbc,boolean usedb){
    	
    	super(ti,name,pi,path_base,jdbc,usedb);
    	this.mi = mi;
    	
    }

    @Override
    public void run(){
    	
        try {
            setPriority(3);
        } catch(Exception ex) {
        	ErrorLogger.log(ex.getMessage(),ex,null);
        }
		EventLogger.debug("Thread started: ["+
			Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
		
		// attempt to connect with database
		resetConnection();

		// main loop, runs until ended and all pending statements are written
        int dqsleep = 90000;

        while(true){
			if(this.isEnd && this.asql.size() == 0)
				break;
			
			try {
		        SerializedSQLLogObject oLog = null;
	            oLog = this.mi.dequeue(dqsleep);
	            
	            if(oLog != null) {
					// The dequeued record goes ahead of the flushed ones, which keeps queue order.
					ArrayList<SerializedSQLLogObject> oLog_ = this.mi.flush();
					if(oLog_ != null && oLog_.size() > 0){
						this.asql.add(oLog);
						for(SerializedSQLLogObject o: oLog_)
							this.asql.add(o);
					} else {
						this.asql.add(oLog);
					}
					// batch statement execution
					if(asql.size() >= MIN_RECS_WRITESQL){
						writeSQL();
						dqsleep = 90000;
					} else {
						dqsleep = SLEEP_WRITESQL;		
					}
	            } else {
	            	// queue idle: write any pending statements
	            	boolean isError = false;
	            	if(asql.size() > 0) {
	            		isError = writeSQL();
	            	} else {
		            	// connect to DB2 with a dummy select to prevent loss of connection
						if(jdbc.isDB2() && dqsleep == 90000) {
		    				mi.enqueue(new SerializedSQLLogObject("select * from sysibm.sysdummy1",SerializedSQLLogObject.OUTPUT_TYPE_SQL));
		    			} else {
		    				isConnectionStale();
		    			}
	            	}
	            	// Both branches leave the wait at 90000.
	            	if(!isError) {
		            	if(dqsleep < 90000)
		            		dqsleep = 90000;
	            	} else {
	            		dqsleep = 90000;
	            	}
	            }
			} catch(Exception ex){
                ErrorLogger.log(ex.getMessage(),ex,null);
            }
            
		}
        
		// clean on exit
        shutdownParent();
		
    }
        
}
