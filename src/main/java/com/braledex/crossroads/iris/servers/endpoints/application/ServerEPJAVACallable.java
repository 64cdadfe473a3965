/*
 * Wraps one lifecycle call on a Java endpoint so it can run as a Callable, with mode choosing
 * which call runs. In init mode, an endpoint that extends ServerEPJAVAAbstract first receives the
 * thread name, properties, server address, MIME table and log queues, and then initialize is
 * called. In finish mode shutdown is called, and otherwise execute runs on the held request.
 */
package com.braledex.crossroads.iris.servers.endpoints.application;

import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class ServerEPJAVACallable implements Callable<ServerEPJAVAResponse> {
	
	private String threadName = null;
	
	private ServerEPJAVAInterface sci = null;
	private ServerEPJAVARequest creq = null;
	
	private String phoenixpath = null;
	private HashMap<String, String> hprops = null;
	private String name_instance = null;
	private String declaredIp = null;
	private String localIp = null;
	private int localPort = 0;
	private boolean isSSL = false;
	private MIMETableImpl mt = null;
	private CommsLogQueueImpl q_comms_log = null;
	private SerializedSQLLogObjectQueueImpl q_sql_logger_java = null;
	
	/**
	 * Lifecycle step to run, one of the MODE_ constants.
	 */
	private int mode = 0;
	
	public final static int MODE_INIT = 0;
	public final static int MODE_MAIN = 1;
	public final static int MODE_FINI = 2;
	
	public ServerEPJAVACallable (String threadName,
								ServerEPJAVAInterface sci,
								ServerEPJAVARequest creq,
								String phoenixpath,
								HashMap<String, String> hprops,
								String name_instance,
								String declaredIp,
								String localIp,
								int localPort,
								boolean isSSL,
								MIMETableImpl mt,
								CommsLogQueueImpl q_comms_log,
								SerializedSQLLogObjectQueueImpl q_sql_logger_java,
								int mode) {
		
		this.threadName = threadName;
		
		this.sci = sci;
		this.creq = creq;
		
		this.phoenixpath = phoenixpath;
		this.hprops = hprops;
		this.name_instance = name_instance;
		this.declaredIp = declaredIp;
		this.localIp = localIp;
		this.localPort = localPort;
		this.isSSL = isSSL;
		this.mt = mt;
		this.q_comms_log = q_comms_log;
		this.q_sql_logger_java = q_sql_logger_java;
				
		this.mode = mode;
	}
	
	public ServerEPJAVAResponse call() throws Exception{
		
		ServerEPJAVAResponse crsp = null;
		
		switch(mode) {
			
		case MODE_INIT:
			
			// Endpoints that only implement the interface get no settings injected; for them only
			// initialize is called.
			if(sci instanceof ServerEPJAVAAbstract) {
				
				ServerEPJAVAAbstract abs = (ServerEPJAVAAbstract) sci;
				
				abs.setThreadName(threadName);
				
				// The operations loader is built only for a non-blank path, and always with
				// forbidalias false.
				if(phoenixpath != null && phoenixpath.trim().length() > 0) {
					abs.setOperationsLoader(phoenixpath, false);
				}
				abs.setProperties(hprops);
				abs.setInstanceName(name_instance);
				abs.setLocalServer(declaredIp, localIp, localPort, isSSL);
				abs.setMIMETable(mt);
				abs.setCommsLogQueue(q_comms_log);
				abs.setSQLLogQueue(q_sql_logger_java);
			}
			
			sci.initialize();
			break;
			
		case MODE_FINI:
			sci.shutdown();
			break;
			
		// MODE_MAIN and any unknown mode value both land here and run execute.
		default:
			
			crsp = sci.execute(creq);
			
			break;
		}
		
		// Null for init and finish; only execute produces a response.
		return crsp;
	}
}
