/*
 * Runs as a worker thread that answers status requests taken from an HTTP queue and puts each
 * finished response on a response queue. Each request is checked for a leading threadId URI
 * parameter. If one is present, getThreadCollections reflects over the matching live threads and
 * returns plain text listing the sizes of their collection and map fields, built by
 * getCollections. Otherwise getRunningServices renders an HTML page from the session's queue and
 * thread status lists, memory figures, system properties and the TCP and HTTP client registries.
 * Both paths build header lines and body bytes and pass them to ResponseHelper.
 */
package com.braledex.crossroads.iris.servers;

import com.braledex.crossroads.iris.core.VersionControl;
import com.braledex.crossroads.iris.foundation.ClientInfoHTTP;
import com.braledex.crossroads.iris.foundation.ClientInfoTCP;
import com.braledex.crossroads.iris.foundation.EnabledEndpoint;
import com.braledex.crossroads.iris.foundation.QueueStatusObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.StatusObject;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCPImpl;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadIrisSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class ServerStatus extends ThreadChild{
	/**
	 * Session that supplies the start times, database version, start count and the queue and
	 * thread status lists shown on the HTML page.
	 */
	private ThreadIrisSessionImpl ts;
	/**
	 * Source of incoming status requests, drained by run.
	 */
	private HTTPQueueImpl q_status;
	/**
	 * Every response built by run is enqueued here.
	 */
	private ResponseQueueImpl q_parser_response;
	/**
	 * The HTTP and TCP client registries are read only for the two client lists at the end of the
	 * HTML page.
	 */
	private SocketRegistryHTTPImpl si;
	private SocketRegistryTCPImpl sk;
	/**
	 * Shown as the Instance line of the HTML page.
	 */
	private String servername;
	
	/**
	 * One formatter, static and shared by every instance, for the current-time and up-since lines:
	 * weekday, month abbreviation, day, year and 24-hour time.
	 */
	private static SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("E, MMM dd, yyyy HH:mm:ss");
	
	public ServerStatus(ThreadParentImpl ti, ThreadIrisSessionImpl ts, String name, String pi, HTTPQueueImpl q_status, ResponseQueueImpl q_parser_response, SocketRegistryHTTPImpl si, SocketRegistryTCPImpl sk, String servername){
		// name and pi go to ThreadChild; the remaining arguments are kept for the request loop.
		super(ti, name, pi);
		this.ts = ts;
		this.q_status = q_status;
		this.q_parser_response = q_parser_response;
		this.si = si;
		this.sk = sk;
		this.servername = servername;
	}
	
	public void run(){
		try{
			// A failure to raise the priority is only logged, and the thread still serves
			// requests.
			setPriority(Thread.MAX_PRIORITY);
		}
		catch(Exception ex){
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
		
		while(!isEnd){
			try{
				HTTPMessage ohttp = null;
				// The timeout lets the loop recheck isEnd at least every two minutes, even when no
				// request arrives.
				ohttp = q_status.dequeue(120000);	// wait up to 2 minutes
				
				if(ohttp != null){	// the wait may time out with nothing
					ResponseObject oresp = null;

					// check for uri parameters
					String uri_ = ohttp.getParameters();
					// Only the first pair counts, and its name must be threadId in any case, e.g.
					// "threadId=all&x=1" selects every matching thread, while "x=1&threadId=5"
					// falls through to the services page.
					if(uri_ != null && uri_.length() > 0){
						ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
						PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
						ArrayList<String> afields_ = paired.getFields();
						ArrayList<String> avalues_ = paired.getValues();
						if(afields_.size() > 0 && afields_.get(0) != null && afields_.get(0).equalsIgnoreCase("threadId")){
							String threadId = avalues_.get(0);
							long threadId_;
							if(threadId.trim().equalsIgnoreCase("all")){
								// The value "all", trimmed and in any case, becomes the sentinel
								// -42, which getThreadCollections reads as every thread whose
								// class name contains com.braledex.
								threadId_ = -42;
							}
							else{ 
								// A non-numeric value throws here; the catch below logs it and no
								// response is enqueued for that request.
								threadId_ = Long.parseLong(threadId);
							}
							// match the thread id
							oresp = getThreadCollections(ohttp, threadId_);
						}
					}
					
					// if no param was added, we go for the services
					if(oresp == null){ // show the running services
						// Reached when there are no parameters or when the first one is not
						// threadId.
						oresp = getRunningServices(ohttp, ts.getQueues(), ts.getStatus());	
					}
					// At most one response goes out per dequeued request, and none if building it
					// threw.
					q_parser_response.enqueue(oresp);
				}
			}
			catch(Exception ex){
				// Logging and looping on keeps one bad request from stopping the thread.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		
		// Reached only once isEnd becomes true.
		shutdownParent();
    }
	
	private final ResponseObject getThreadCollections(HTTPMessage ohttp, long threadId) throws Exception{

		StringBuilder sb = new StringBuilder(12288);
		byte[] bdata = null;
		
        // Takes a snapshot of the live threads from the keys of getAllStackTraces; the order of
        // that set is unspecified.
        Iterator<Thread> ithread = Thread.getAllStackTraces().keySet().iterator();
        while(ithread.hasNext ()){
        	Thread t = ithread.next();
        	// skip threads that are neither the requested one nor, for "all", one of our own
        	if(!(t.getId() == threadId || (threadId==-42 && t.getClass().getName().indexOf("com.braledex") >= 0))) continue;
        	
        	try{
	        	// The thread is passed as both arguments, so getCollections reads the fields
	        	// declared by the thread's own class.
	        	sb.append(getCollections(t,t));
	        	
	        	// In "all" mode every match is reported; for a single id the break below stops
	        	// after the first match.
	        	if(threadId == -42) continue;	// go for the next thread
        	}
        	catch(Exception ex){
        		ErrorLogger.log(ex.getMessage(), ex, null);
        		// A failing thread is logged and skipped, and its text is left out of the body.
        		continue;
        	}
        	
        	break;
        }

        // convert the content to byte array
        bdata = StringTools.toByteArray(sb.toString());
        // When no thread matched, or every match had no collection fields and so gave an empty
        // string, the body becomes this fallback message.
        if(bdata == null || bdata.length == 0) {
        	bdata = StringTools.toByteArray("No data to display.");
        }
        
        // add the header
        ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/plain\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		// Computed from the final body bytes, after the fallback swap, so the length matches what
		// is sent.
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
		
		// The Connection header follows the request's keep-alive flag, and the same flag is passed
		// on to ResponseHelper.
		boolean isKeepAlive = ohttp.isKeepAlive();
		if(isKeepAlive == false){ 
			ahead.add("Connection: close\r\n");
		}
		else{
			ahead.add("Connection: keep-alive\r\n");
		}
		
		// check the http method
		String method = ohttp.getMethod();
		boolean head = false;
		// A HEAD request is flagged for ResponseHelper, but the full body bytes are still passed
		// and counted in Content-Length.
		if(method != null && method.equalsIgnoreCase("HEAD")) head = true;
		
		// format the output
		return(ResponseHelper.getResponseObjectFiles(ohttp, ahead, isKeepAlive, head, bdata));
	}
	
	/**
	 * Builds the HTML page in one buffer, section by section, in the order shown.
	 */
	private final ResponseObject getRunningServices(HTTPMessage ohttp, ArrayList<QueueStatusObject> aqueues, ArrayList<StatusObject> astatus) throws Exception{
		StringBuilder sb = new StringBuilder(12288);
		sb.append("<html>\r\n");
		sb.append("<head>\r\n");
		sb.append("<title>Iris Server Status</title>\r\n");
		sb.append("<style type=\"text/css\">\r\n");
		sb.append("td{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");
		sb.append("th{font-family:Verdana, Helvetica, Arial; color:black; font-size:9pt; text-align:left;}\r\n");
		sb.append("p{font-family:Courier New, Helvetica, Arial; color:black; font-size:10pt;}\r\n");
		sb.append("</style>\r\n");
		
		sb.append("</head>\r\n");
		sb.append("<body>\r\n");
		sb.append("<p><b>Version Information</b></p>\r\n");

		sb.append("<p>\r\n");
		// copyright statement
		String copyright = "Silverlake Digital Switch <br />\r\n" +
						   "Silverlake Lightweight Web Server <br />\r\n" +
						   "Fenghuang Engine Version " + com.braledex.fenghuang.core.VersionControl.getVersionAndRelease() + "<br />\r\n" +
						   "Phoenix Engine Version " + com.braledex.crossroads.phoenix.core.VersionControl.getVersionAndRelease() + "<br />\r\n" +
						   "Iris Engine Version " + VersionControl.getVersionAndRelease() + "<br />\r\n" +
						   "e-mail: helpdesk@mail.example <br />\r\n" +
						   "(C) Copyright Silverlake Cloud Ecosystem, 2016. <br />\r\n";
		sb.append(copyright);
		sb.append("</p>\r\n");
		// end copyright statement
		
		sb.append("<p><b>Server Status</b></p>\r\n");
		sb.append("<p>\r\n");
		// The &nbsp runs pad the labels so the colons line up under the monospaced font.
		sb.append("Instance&nbsp&nbsp&nbsp&nbsp&nbsp:&nbsp" + servername); sb.append("<br />\r\n");
		sb.append("Current Time : " + DATE_FORMAT.format(System.currentTimeMillis())); sb.append("<br />\r\n");
		sb.append("Up Since&nbsp&nbsp&nbsp&nbsp&nbsp:&nbsp" + DATE_FORMAT.format(ts.getStartedTime())); sb.append("<br />\r\n");
		// The difference between the session's two timestamps, in milliseconds.
		sb.append("Server up in : " + (ts.getStartedTime() - ts.getStartTime()) + " milliseconds."); sb.append("<br />\r\n");
		sb.append("Database&nbsp&nbsp&nbsp&nbsp&nbsp:&nbsp" + ts.getDBVersion()); sb.append("<br />\r\n");
		sb.append("Start Count&nbsp&nbsp:&nbsp" + ts.getStartCount()); sb.append("<br />\r\n");
		
		// The warning appears only when EnabledEndpoint reports an inactive endpoint.
		if(EnabledEndpoint.getInstance().hasInactiveEndpoint()){
			sb.append("<br />\r\n");
			sb.append("<font color=\"red\"><b>Warning: Have inactive endpoints!</b></font><br/>\r\n");
			sb.append("<br />\r\n");
		}
		
		sb.append("<br />\r\n");
		Runtime rt = Runtime.getRuntime();
		// Integer division by 1048576 truncates, e.g. 1,572,864 bytes shows as 1MB; Used is total
		// minus free.
		sb.append("[Allocated] " + Long.toString(rt.totalMemory()/(1024L*1024L)) + "MB " + "<br />\r\n"
				+ "[Free] " + Long.toString(rt.freeMemory()/(1024L*1024L)) + "MB " + "<br />\r\n"
				+ "[Used] " + Long.toString((rt.totalMemory() - rt.freeMemory())/(1024L*1024L)) + "MB " + "<br />\r\n"
				+ "[Maximum] " + Long.toString(rt.maxMemory()/(1024L*1024L)) + "MB");
		rt = null;
		sb.append("\r\n");
		
		sb.append("</p>\r\n");
		sb.append("<p><b>Queue Status</b></p>\r\n");
		sb.append("<p>\r\n");
		// A heading is written whenever the category differs from the previous entry's. Starting
		// at 0 forces a heading for the first entry, and a category that shows up again after
		// another gets a second heading. Unlisted codes such as 1 or 8 fall under Supporting
		// Agents.
		int lastCategory = 0;
		for(QueueStatusObject o : aqueues){
			if(o.getCategory() != lastCategory){
				sb.append("<p><b>");
				if(o.getCategory() == 2){
					sb.append("HTTP Comms");
				}
				else if(o.getCategory() == 3){
					sb.append("HTTP Parsers");
				}
				else if(o.getCategory() == 4){
					sb.append("Web Services");
				}
				else if(o.getCategory() == 5){
					sb.append("Browsing Services");
				}
				else if(o.getCategory() == 7){
					sb.append("Endpoint Comms");
				}
				else if(o.getCategory() == 6){
					sb.append("Startpoint Comms");
				}
				else if(o.getCategory() == 9){
					sb.append("SQL Agents");
				}
				else{
					sb.append("Supporting Agents");
				}
				sb.append("</b></p>\r\n");
				lastCategory = o.getCategory();
			}
			
			sb.append(o.getName() + " : " + o.getClassName() + " : " + o.getPendingCount() + "<br />\r\n");
		}
		sb.append("</p>\r\n");
		
		sb.append("<p><b>Java Properties</b></p>\r\n");
		sb.append("<p>\r\n");
		Properties p = System.getProperties();
		Iterator<Object> keys = p.keySet().iterator();
		while(keys.hasNext()){
			Object o = keys.next();
			// Only String keys with String values are listed; any other entries are skipped.
			if(o instanceof String){
				String k = (String) o;
				Object m = p.get(k);
				if(m instanceof String) sb.append(k + " : " + (String) m + " <br />\r\n");
			}
		}
		sb.append("</p>\r\n");
		
		// Reset so the first thread status entry gets its own category heading.
		lastCategory = 0;
		for(StatusObject o : astatus){
			if(o.getCategory() != lastCategory){
				sb.append("<p><b>");
				if(o.getCategory() == 2){
					sb.append("HTTP Comms");
				}
				else if(o.getCategory() == 3){
					sb.append("HTTP Parsers");
				}
				else if(o.getCategory() == 4){
					sb.append("Web Services");
				}
				else if(o.getCategory() == 5){
					sb.append("Browsing Services");
				}
				else if(o.getCategory() == 7){
					sb.append("Endpoint Comms");
				}
				else if(o.getCategory() == 6){
					sb.append("Startpoint Comms");
				}
				else if(o.getCategory() == 9){
					sb.append("SQL Agents");
				}
				else{
					sb.append("Supporting Agents");
				}
				sb.append("</b></p>\r\n");
				lastCategory = o.getCategory();
			}
			
			sb.append("<p>\r\n");
			sb.append(o.getObjectThreadName() + " " + o.getObjectThreadId() + "<br />\r\n");
			
			// Walks from the outermost frame, the last element, inward and stops at the first
			// frame outside com.braledex. Only that unbroken run of outer project frames is
			// printed, so a thread whose bottom frame is a JDK class shows its name and id alone.
			for(int i=o.getStackTraceElements().length-1; i>=0; i--){
				StackTraceElement st = o.getStackTraceElements()[i];
				if(!st.getClassName().startsWith("com.braledex")) break;
				String rec = st.getClassName() + " " + st.getMethodName() + " " + st.getLineNumber();
				sb.append(rec + "<br />\r\n");
			}
			
			sb.append("</p>\r\n");
		}
		
		sb.append("<p><b>TCP Client List</b></p>\r\n");
		sb.append("<p>\r\n");
		sb.append("<p>");
		ArrayList<ClientInfoTCP> atcp = sk.getClients();
		// Prints the count first, then one block per client with its address, activity times,
		// reference and counters.
		sb.append("&nbsp&nbspThere are " + atcp.size() + " active clients.<br/>");
		sb.append("</p>");
		for(ClientInfoTCP info : atcp){
			sb.append("<p>");
			sb.append("&nbsp&nbsp<u>" + info.getRemoteIP() + ":" + info.getRemotePort() + "</u><br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspFirst Active&nbsp: " + info.getFirstActive() + "<br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspLast Active&nbsp&nbsp: " + info.getLastActive() + "<br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspReference&nbsp&nbsp&nbsp&nbsp: " + info.getReference() + "<br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspTranmission&nbsp&nbsp: " + info.getTransmissionCount() + "<br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspLoop&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp: " + info.getLoopCount() + "<br/>");
			sb.append("</p>");
		}
		sb.append("</p>\r\n");
		
		sb.append("<p><b>HTTP Client List</b></p>\r\n");
		sb.append("<p>\r\n");
		sb.append("<p>");
		ArrayList<ClientInfoHTTP> ahttp = si.getClients();
		sb.append("&nbsp&nbspThere are " + ahttp.size() + " active clients.<br/>");
		sb.append("</p>");
		for(ClientInfoHTTP info : ahttp){
			sb.append("<p>");
			sb.append("&nbsp&nbsp<u>" + info.getRemoteIP() + ":" + info.getRemotePort() + "</u><br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspFirst Active&nbsp: " + info.getFirstActive() + "<br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspLast Active&nbsp&nbsp: " + info.getLastActive() + "<br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspReference&nbsp&nbsp&nbsp&nbsp: " + info.getReference() + "<br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspTranmission&nbsp&nbsp: " + info.getTransmissionCount() + "<br/>");
			sb.append("&nbsp&nbsp&nbsp&nbspLoop&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp: " + info.getLoopCount() + "<br/>");
			sb.append("</p>");
		}
		sb.append("</p>\r\n");
		
		sb.append("</body>\r\n");
		sb.append("</html>\r\n");

		// convert the content to byte array
        byte[] bdata = StringTools.toByteArray(sb.toString());
        
        // add the header
        ArrayList<String> ahead = new ArrayList<String>(20);
		ahead.add("HTTP/1.1 200 OK\r\n");
		ahead.add("Server: scc\r\n");
		ahead.add("Content-Type: text/html\r\n");
		ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
		ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
		// This page always closes the connection, and false is passed as keep-alive whatever the
		// request asked for.
		ahead.add("Connection: close\r\n");
		
		// check the http method
		String method = ohttp.getMethod();
		boolean head = false;
		if(method != null && method.equalsIgnoreCase("HEAD")) head = true;
		
		// format the output
		return(ResponseHelper.getResponseObjectFiles(ohttp, ahead, false, head, bdata));
	}
	
    // print out collections in a thread
    private final String getCollections(Object obj, Thread t){
    	// use the system provided line separator
    	String sep = System.getProperty("line.separator");
    	
    	// The header line holds the object's simple class name, the thread name and the thread id.
    	StringBuilder sb = new StringBuilder(12288);
    	sb.append(obj.getClass().getSimpleName() + " " + t.getName() + " " + t.getId() + sep);  
    	ArrayList<String> alist = new ArrayList<String>();
    	
    	try{
    		// getDeclaredFields covers only the class's own fields, so inherited collection fields
    		// are not reported.
    		Field[] fields = obj.getClass().getDeclaredFields();
    		for(Field field : fields){
    			// Maps are checked in a second branch because HashMap is not a Collection; other
    			// Map types are not matched by either branch.
    			if(Collection.class.isAssignableFrom(field.getType())){
    				if(Modifier.isPrivate(field.getModifiers())){
    					// Only private fields are made accessible; other fields are read as they
    					// are.
    					field.setAccessible(true);
    				}
    				Object o = field.get(obj);
    				// Reports the runtime class of the value, e.g. a List field holding an
    				// ArrayList shows ArrayList.
    				String klazz = field.get(obj).getClass().getSimpleName();
    				int size = ((Collection<?>) o).size();
    				alist.add(klazz + " " + field.getName() + " " + size); 
    			}
    			else if(HashMap.class.isAssignableFrom(field.getType())){
    				if(Modifier.isPrivate(field.getModifiers())){
    					field.setAccessible(true);
    				}
    				Object o = field.get(obj);
    				String klazz = field.get(obj).getClass().getSimpleName();
    				int size = ((HashMap<?,?>) o).size();
    				alist.add(klazz + " " + field.getName() + " " + size); 
    			}	
    		}
    		
    		// write the collections
    		if(alist.size() > 0){
    			// Lexical sort of whole lines, so entries order by runtime class name and then by
    			// field name.
    			Collections.sort(alist, new Comparator<String>(){
    				public int compare(String o1, String o2){
			    		return o1.compareTo(o2);
			    	}
    			});
    			
    			for(String s : alist){
    				sb.append("\t" + s + sep);
    			}
    			sb.append(sep);
    		}
    		else
    			sb = new StringBuilder(1);
    	}
    	catch(Exception ex){
    		// On failure, the message is appended after the header line, and the field lines
    		// already gathered are not written.
    		sb.append(ex.getMessage());
    	}
    	
    	return(sb.toString());
    }
}
