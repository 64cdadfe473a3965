/*
 * Base class for Java endpoint logic that receives its run-time settings through protected final
 * setters and exposes them through final getters and helpers. ServerEPJAVACallable calls the
 * setters in its init mode before initialize, so the log queues and the local server address exist
 * only after that step. The helpers add communication and SQL log entries when their queues are
 * set. They also send HTTP requests back to this server's own port.
 */
package com.braledex.crossroads.iris.servers.endpoints.application;

import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.HashMap;

public abstract class ServerEPJAVAAbstract implements ServerEPJAVAInterface {

	private String threadName = null;
	private OperationsLoader ol = null;
	private HashMap<String, String> hprops = null;
	private String name_instance = null;
	
	// run-time variables
	private String declaredIp = null;
	/**
	 * Target address and port for invokeREST; declaredIp decides whether loopback is used instead
	 * of localIp.
	 */
	private String localIp = null;
	private int localPort = 0;
	private boolean useSSL = false;
	private MIMETableImpl mt = null;
	private CommsLogQueueImpl q_comms_log = null;
	private SerializedSQLLogObjectQueueImpl q_sql_logger_java = null;
	
	private int counter = 0;	// this is used to track REST calls as THIS endpoint is sending out
	
	protected final void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	
	protected final void setInstanceName(String name_instance) {
		this.name_instance = name_instance;
	}
	
	protected final void setOperationsLoader(String basepath, boolean forbidalias) {
		// Each call builds a new loader that replaces any earlier one.
		this.ol = new OperationsLoader(basepath, forbidalias);
	}
	
	protected final void setProperties(HashMap<String, String> hprops) {
		this.hprops = hprops;
	}
	
	protected final void setLocalServer(String declaredIp, String localIp, int localPort, boolean useSSL) {
		this.declaredIp = declaredIp;
		this.localIp = localIp;
		this.localPort = localPort;
		this.useSSL = useSSL;
	}
	
	protected final void setMIMETable(MIMETableImpl mt) {
		this.mt = mt;
	}
	
	protected final void setCommsLogQueue(CommsLogQueueImpl q_comms_log) {
		this.q_comms_log = q_comms_log;
	}
	
	protected final void setSQLLogQueue(SerializedSQLLogObjectQueueImpl q_sql_logger_java) {
		this.q_sql_logger_java = q_sql_logger_java;
	}
	
	public final String getInstanceName() {
		return name_instance;
	}
	
	public final OperationsLoader getOperationsLoader() {
		return ol;
	}
	
	public final HashMap<String, String> getProperties() {
		return hprops;
	}
	
	public final MIMETableImpl getMIMETable() {
		return mt;
	}
	
	public final void enqueueCommsLog(ServerEPJAVARequest rq, boolean isSend, String codepage, byte[] bdata) throws Exception {
		// Without a comms log queue, the entry is skipped without error.
		if(q_comms_log != null) {
			// Direction is stored as S for send and R for receive, and the length is taken from
			// bdata, so bdata must not be null.
			CommsLogObject co = new CommsLogObject(System.currentTimeMillis(), rq.getReference(), rq.getCount(), rq.getNode(), isSend? "S":"R", bdata.length, codepage, "JAVAEP", threadName, null, bdata);
			q_comms_log.enqueue(co);
		}
	}
	
	public final void enqueueSQLLog(String sql) throws Exception {
		// Short form that logs with the plain SQL output type.
		enqueueSQLLog(sql, SerializedSQLLogObject.OUTPUT_TYPE_SQL);
	}
	
	public final void enqueueSQLLog(String sql, int typ) throws Exception {
		
		if(q_sql_logger_java != null) {
			// Null or blank statements are dropped, and nothing is logged when no SQL queue was
			// set.
			if(sql != null && sql.trim().length() > 0) {
				q_sql_logger_java.enqueue(new SerializedSQLLogObject(sql, typ));
			}
		}
	}
	
	public final HTTPMessage invokeREST(String uri, int timeout, String type, byte[] data) throws Exception {
		
		// prepare the body
		byte[] body = null;
		// An empty array counts as no body, which later makes the request a GET.
		if(data != null && data.length > 0) {
			body = data;
		}
		
		// set remote address
		String remoteIp = localIp;	// uses the local address unless declared as all/localhost
		if(declaredIp.equalsIgnoreCase("all") || declaredIp.equalsIgnoreCase("localhost") || declaredIp.equalsIgnoreCase("127.0.0.1")) {
			remoteIp = "127.0.0.1";
		}
		
		// prepare the Httpclient
		HTTPClient httpClient = new HTTPClient(remoteIp, localPort, useSSL, 1000, timeout);
		
		HashMap<String, String> hparm = new HashMap<String, String>();
		hparm.put("__prefer", "XML");
		
		HashMap<String, String> hhead = new HashMap<String, String>();
		// Post-increment, so the first call sends 0, the next 1, and so on for the life of this
		// instance.
		hhead.put("X-Workflow-Counter", Integer.toString(counter++));
		
		// make the request
		return httpClient.writeAndRead(null, uri, hparm, hhead, body == null? "GET":"POST", body, true, true);
	}
}
