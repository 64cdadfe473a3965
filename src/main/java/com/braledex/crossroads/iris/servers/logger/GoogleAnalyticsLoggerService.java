/*
 * Sends one pageview hit for each queued HTTP response to the Google Analytics collect endpoint
 * over HTTPS. The worker thread blocks on the response queue, then drains whatever else is waiting
 * and reports the whole batch with one timestamp, so each hit's age is measured against the moment
 * the batch was taken. trackHits opens a fresh HTTP client for every hit, builds a form-encoded
 * body and posts it, logging failures instead of passing them on. testConnection separately checks
 * whether the remote host accepts a connection.
 */
package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.iris.core.VersionControl;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.Network;

import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Google Analytics logging service - log hits for web analytics
 * based on request responses.
 */
public class GoogleAnalyticsLoggerService extends ThreadChild {
    
	/** queue impl */
	private ResponseQueueImpl mi;
	
	/** Google Analytics remote host */
	public static final String REMOTEHOST = "www.google-analytics.com";

	/** Google Analytics remote port */
	public static final int REMOTEPORT = 443;

	/** Google Analytics SSL */
	public static final boolean REMOTESSL = true;
	
	/** Google Analytics ID */
	public static final String GOOGLEID = "UA-00000000-0";
	
    /**
     * constructor
     *
     * @param parent thread parent
     * @param threadName thread identifier
     * @param threadPackageName thread package namespace
     * @param mi queue impl
     * @throws Exception all errors to caller
     */
    public GoogleAnalyticsLoggerService(ThreadParentImpl parent, String threadName, String threadPackageName, ResponseQueueImpl mi) throws Exception {
        super(parent, threadName, threadPackageName);
        this.mi = mi;
    }
    
    /**
    * run method
    */
    @Override
    public void run() {
    	try {
			setPriority(Thread.MIN_PRIORITY + 3);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
        
        EventLogger.debug(new StringBuilder("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());

        ResponseObject ohttp = null;
        ArrayList<ResponseObject> ohttp_ = null;
        long now;
        
        while (!isEnd) {
        	try {
        		// Cleared first so a turn whose dequeue yields nothing cannot reuse the response
        		// from the previous turn.
        		ohttp = null;
        		// A null result skips the rest of the turn, so the loop goes back to check isEnd.
        		ohttp = mi.dequeue(120000);
        		if (ohttp != null) {
        			// The dequeued response is tracked first, then each flushed one, and all of
        			// them share the same now.
        			ohttp_ = mi.flush();
        			now = System.currentTimeMillis();
        			if (ohttp_ != null && ohttp_.size() > 0) {
        				trackHits(ohttp, now);
        				for (ResponseObject o : ohttp_) {
        					trackHits(o, now);
        				}
        			} else {
        				trackHits(ohttp, now);
        			}
        		}
        	} catch (Exception ex) {
        		// Any failure is logged and the loop carries on; only isEnd stops it, after which
        		// shutdownParent runs.
        		ErrorLogger.log(ex.getMessage(), ex, null);
        	}
        }
        
        
        shutdownParent();
    }
    
    /**
     * track hit to Google Analytics
     * @param oresp response object
     * @param now current time in milliseconds
     * @throws Exception
     */
    public final void trackHits(ResponseObject oresp, long now) throws Exception {
    	HTTPClient http = null;
    	try {
    		http = new HTTPClient(REMOTEHOST, REMOTEPORT, REMOTESSL, 2000, 5000);

    		// The client id is the uid cookie, else PHPSESSID, else a random UUID, so a response
    		// with neither cookie counts as a new visitor on every hit.
    		String cookie = oresp.getCookie("uid");
    		if (cookie == null) {
    			cookie = oresp.getCookie("PHPSESSID");
    		}

    		if (cookie == null) {
    			cookie = UUID.randomUUID().toString();
    		}

    		// Encoded because it goes into the body as the application name.
    		String servername = URLEncoder.encode(new StringBuilder("Iris HTTP Server ").append(VersionControl.getVersionAndRelease()).toString(), "UTF-8");

    		// A missing user agent or URI is sent as an empty value rather than left out.
    		String useragent = "";
    		if (oresp.getUserAgent() != null) {
    			useragent = URLEncoder.encode(oresp.getUserAgent(), "UTF-8");
    		}

    		String uri = "";
    		if (oresp.getURI() != null) {
    			uri = URLEncoder.encode(oresp.getURI(), "UTF-8");
    		}

    		StringBuilder sb = new StringBuilder();
    		sb.append("v=1");
    		sb.append("&tid=").append(GoogleAnalyticsLoggerService.GOOGLEID);
    		sb.append("&ds=web");
    		// qt and clt both carry the response's age at batch time; for example, a request time
    		// of 1000 and a now of 1250 give qt=250 and clt=250.
    		sb.append("&qt=").append(now-oresp.getRequestTime());
    		sb.append("&cid=").append(cookie);
    		sb.append("&uip=").append(oresp.getRemoteIP());
    		sb.append("&ua=").append(useragent);
    		sb.append("&t=pageview");
    		sb.append("&dh=").append(oresp.getHost());
    		sb.append("&dp=").append(uri);
    		sb.append("&an=").append(servername);
    		sb.append("&aid=").append("com.braledex.crossroads.iris");
    		sb.append("&av=").append("7.89");
    		sb.append("&clt=").append(now-oresp.getRequestTime());

    		byte[] body = StringTools.toByteArray(sb.toString());
    		HashMap<String, String> hparm = new HashMap<String, String>();
    		HashMap<String, String> hhead = new HashMap<String, String>();
    		// Content-Length is the only header set, taken from the byte array length rather than
    		// the string length.
    		hhead.put("Content-Length", Integer.toString(body.length));

    		http.writeAndRead(REMOTEHOST, "/collect", hparm, hhead, "POST", body, false, true);

    	} catch (Exception ex) {
    		// Socket exceptions whose message starts with "Socket is closed" are dropped without
    		// logging; every other error is logged, and none reaches the caller.
    		boolean isSilentError = false;
    		if (ex instanceof SocketException) {
    			String msg = ex.getMessage();
    			if (msg != null && msg.startsWith("Socket is closed")) {
    				isSilentError = true;
    			}
    		}
    		if (!isSilentError) {
    			ErrorLogger.log(ex.getMessage(), ex, null);
    		}
    	} finally {
    		// The client is closed on every path, and errors from close are ignored.
    		if (http != null) {
    			try {
    				http.close();
    			} catch (Exception ex) { }
    			http = null;
    		}
    	}
    }
    
    /**
     * Returns true only when a connection to the analytics host opens without an exception; the
     * connection is closed straight away either way.
     */
    public static final boolean testConnection() {
    	boolean isAvailable = false;
    	Network nw = null;
    	try {
    		nw = new Network(GoogleAnalyticsLoggerService.REMOTEHOST, GoogleAnalyticsLoggerService.REMOTEPORT, null, -1, GoogleAnalyticsLoggerService.REMOTESSL, 0, 0, true);
    		nw.connect(2000);
    		isAvailable = true;
    	} catch (Exception ex) {
    		// unreachable host is reported as not available
    	} finally {
    		if (nw != null) {
    			try {
    				nw.close();
    			} catch (Exception ex) { }
    			nw = null;
    		}
    	}
    	return isAvailable;
    }
}
