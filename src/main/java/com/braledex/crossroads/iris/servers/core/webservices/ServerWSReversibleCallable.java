/*
 * Looks up one stored exchange by the reference, counter and node carried in a BeanReversible and
 * returns it as a ServerWSReversibleResponse, and runs as a Callable. call() resets the database
 * connection inherited from SQLEnabledLogger, queries only when the subtype is ABCS, then closes
 * the connection. The response records the start time and a deadline taken when call() began.
 */
package com.braledex.crossroads.iris.servers.core.webservices;

import com.braledex.crossroads.iris.foundation.beans.BeanReversible;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.servers.logger.SQLEnabledLogger;
import com.braledex.crossroads.iris.tables.JDBCConnectionTableImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.sql.ResultSet;
import java.util.concurrent.Callable;

/**
 * Purpose: For representing a thread to retrieve reversible transaction happened in the past.
 */
public class ServerWSReversibleCallable extends SQLEnabledLogger implements Callable<ServerWSReversibleResponse> 
{
    /**
     * Carries the subtype and the reference, counter and node that select the stored row; it is
     * set once in the constructor.
     */
    private BeanReversible obean;
    
    public ServerWSReversibleCallable(ThreadParentImpl ti, String name, String pi, BeanReversible obean, 
    		String path_base, JDBCConnectionTableImpl jdbc, boolean usedb) throws Exception {
        super(ti, name, pi, path_base, jdbc, usedb);
        this.obean = obean;
    }
     
    @Override
    public ServerWSReversibleResponse call() throws Exception
    {
		ServerWSReversibleResponse reversibleResponse = null;
        long now = System.currentTimeMillis();
        // The deadline is fixed at 55 seconds after the start, e.g. now = 1,000,000 ms gives
        // timeout = 1,055,000 ms; both are only stored in the response, not enforced here.
        long timeout = now+55000;
        
		EventLogger.info("Events server temporary thread " + Thread.currentThread().getName() + " started.");
        
		resetConnection();
		
    	// The subtype match ignores case; any other subtype skips the query and call() returns
    	// null.
    	if (obean.getSubType().equalsIgnoreCase("ABCS")) {
    		reversibleResponse = processABCS(obean, now, timeout);
    	}
    	
    	closeConnection();
        EventLogger.info("Events server temporary thread " + Thread.currentThread().getName() + " ended.");
    	return reversibleResponse;
    }
    
    private final ServerWSReversibleResponse processABCS(BeanReversible obean, long now, long timeout) throws Exception {
		ServerWSReversibleResponse oresp = null;
    	
    	// Doubling single quotes keeps the reference inside one string literal; counter and node
    	// are appended as plain values.
    	String sql = "select rq.url, kq.ph_webservice, kq.raw_data_ou, rq.dta_hdr, rq.remote_ip, rq.remote_port from kq "
    			+ "inner join rq on kq.ref_conn = rq.ref_conn and kq.ref_reqs = rq.ref_reqs and kq.ref_node = rq.ref_node "
    			+ "where kq.ref_conn = '" + String.valueOf(obean.getReference()).replace("'", "''") + "' "
    			+ "and kq.ref_reqs = " + obean.getCounter() + " "
    			+ "and kq.ref_node = " + obean.getNode() + " ";
    	
    	ResultSet rs = null;
    	try {
    		rs =  selectSQL(sql);
    		if (rs != null) {
    			// Only the first matching row is read; with no row, oresp stays null. The column
    			// numbers below follow the order of the select list, so both must change together.
    			if (rs.next()) {
    	    		String uri = rs.getString(1);
					String wsname = rs.getString(2);
					byte[] enc_data = rs.getBytes(3);
					String hdr = rs.getString(4);
					String remoteip = rs.getString(5);
					String remoteport = rs.getString(6);
    				oresp = new ServerWSReversibleResponse(obean.getSubType(), now, timeout, uri, wsname, enc_data, hdr, remoteip, remoteport);
    			}
    		}
    	}
    	catch (Exception ex) {
    		throw ex;
    	}
    	finally {
    		// A failure while closing is ignored so it cannot replace the result or the query's
    		// own exception.
    		if (rs != null) {
        		try {
        			rs.close();
        		}
        		catch (Exception ex) {}
    		}
    	}
    	return oresp;
    }
}
