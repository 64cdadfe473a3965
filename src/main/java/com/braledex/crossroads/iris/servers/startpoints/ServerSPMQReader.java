/*
 * Gets messages from one IBM MQ queue and turns each one into an HTTP request on the parser queue.
 * The constructor fills the static MQEnvironment connection fields, connect opens the queue
 * manager and the queue, using an SSL socket factory when sslcontext is set, and run loops on
 * dequeue with a 120 s wait. Each message becomes a made-up GET or POST head that carries its
 * correlation id, message id and sequence number. HTTPParser parses that head into an HTTPMessage,
 * which holds the message body and a new reference. Any MQ or other error ends the loop, after
 * which the connection is closed and the parent is notified.
 */
package com.braledex.crossroads.iris.servers.startpoints;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.braledex.crossroads.iris.foundation.ClientReference;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.crossroads.phoenix.sockets.ServerSSLUtil;

import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

public class ServerSPMQReader extends ThreadChild
{
//PRIVATE memmbers
	private int refCount;
	
	private HTTPQueueImpl q_parser_in;
	private String pairedname;
	
	private String endpoint;
	private String type;
	private int timeout_transaction;
	
	private String mqmanager;
	private String mqqueue;
	
	private MIMETableImpl mt;
	
	private String sslpath;
	private String sslpassword;
	private String sslcontext;
	private String sslsuite;

	private MQQueueManager qm;
	/**
	 * Both fields null means not connected; dequeue reconnects whenever either one is null.
	 */
	private MQQueue q;
	
	private int refRun;

//Constructor
	public ServerSPMQReader( ThreadParentImpl ti,
							 String name,
							 String pi,
							 int refCount,
							 HTTPQueueImpl q_parser_in,
							 String pairedname,
							 String endpoint,
							 String type,
							 int timeout_transaction,
							 String mqhost,
							 int mqport,
							 String mqmanager,
							 String mqchannel,
							 String mquser,
							 String mqqueue,
							 int mqccsid,
							 String sslpath,
							 String sslpassword,
							 String sslcontext,
							 String sslsuite,
							 MIMETableImpl mt
							 ) 
 	{
		super(ti,name,pi);
		
		//Global variables
		this.refCount = refCount;
		this.q_parser_in = q_parser_in;
		this.pairedname = pairedname;
		
		// The leading slash is dropped because run writes "/" before the endpoint, so "/orders"
		// and "orders" both give "POST /orders HTTP/1.1".
		this.endpoint = endpoint.startsWith("/") ? endpoint.substring(1) : endpoint;
		this.type = type;
		this.timeout_transaction = timeout_transaction;
		this.mqmanager = mqmanager;
		this.mqqueue = mqqueue;
		
		this.mt = mt;
		
		this.sslpath = sslpath;
		this.sslpassword = sslpassword;
		this.sslcontext = sslcontext;
		this.sslsuite = sslsuite;
		
		//Connect config
		MQEnvironment.hostname = mqhost;
		// MQEnvironment fields are static, so these values hold for every later connection in the
		// JVM until another assignment replaces them. run reads hostname and port back from here
		// for X-Remote-Ip and X-Remote-Port.
		MQEnvironment.port = mqport;
		MQEnvironment.channel = mqchannel;
		
		// A null or empty user, or a negative CCSID, leaves the library's current value in place.
		if (mquser != null && mquser.length()>0) MQEnvironment.userID = mquser;
		if (mqccsid >=0) MQEnvironment.CCSID = mqccsid;
		
		// Stops MQ from logging the no-message reason, which dequeue treats as an ordinary
		// timeout.
		MQException.logExclude(MQException.MQRC_NO_MSG_AVAILABLE);
		
	}

//Body
	public void run()  
	{
		try { this.setPriority(Thread.NORM_PRIORITY+4); }
		catch (Exception ex) { ErrorLogger.log(ex.getMessage(),ex,null); }
		
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) +"] " + this.getFullName() + " " + MQEnvironment.getVersionNotice() + ".");
		
		// A failed first connect is only logged; dequeue tries again because qm or q is still
		// null, and if that also fails the loop ends.
		try { this.connect(); } catch (Exception ex) { ErrorLogger.log(ex.getMessage(),ex,null); }

		while(!isEnd)
		{
			try
			{
				MQMessage msg = null; 
				msg = this.dequeue(120000); //we wait max. 120s

				//Maybe we have something
				if (msg != null)
				{
					//Get all what's needed
					String ep = this.endpoint;
					String correlationId = StringTools.unpackHex(msg.correlationId); //Get the Correlation ID back!
					String messageId = StringTools.unpackHex(msg.messageId);
					String messageSequence = Integer.toString(msg.messageSequenceNumber);
					byte[] data = null;
					// Only a non-empty body is copied; with no data, the request becomes a GET
					// with no Content-Length.
					if (msg.getDataLength() > 0)
					{
						data = new byte[msg.getDataLength()];
						msg.readFully(data,msg.getDataOffset(),data.length);  
					}				
					
					long now = System.currentTimeMillis();
					// The deadline is absolute, in milliseconds: now = 1000 and
					// timeout_transaction = 30000 give timeout = 31000.
					long timeout = now + timeout_transaction;
					// Together with the ++refRun below, this keeps references in 1..99999: 99998
					// becomes 99999, and 99999 resets to 0 and then becomes 1.
					if (refRun < 0 || refRun >= 99999) refRun=0;
				
					//Create a HTTP message
					StringBuilder sb_head = new StringBuilder();
					if (data == null)
					{
						sb_head.append("GET /" + ep + " HTTP/1.1" + "\r\n");
					}
					else
					{
						sb_head.append("POST /" + this.endpoint + " HTTP/1.1" + "\r\n");
						sb_head.append("Content-Length: " + data.length + "\r\n");
						// The MIME table's text is appended as returned, so it must end in its own
						// CRLF, or the Connection line would join it.
						sb_head.append(mt.getMIMEAsString(this.type.toLowerCase()));
					}
		
					sb_head.append("Connection: keep-alive\r\n");
					sb_head.append("X-Requested-With: IrisMQ-" + this.pairedname + " " + "[" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + "." + "\r\n");
							
					//Add MQ variables
					sb_head.append("X-Correlation-Id: " + correlationId + "\r\n");			
					sb_head.append("X-Message-Id: " + messageId + "\r\n");
					sb_head.append("X-Message-Sequence: " + messageSequence + "\r\n");
					sb_head.append("\r\n");
		
					HTTPParser parser = new HTTPParser(StringTools.toByteArray(sb_head.toString()),null);
		
					HashMap<String, String> hhttp = parser.getValues();
		
					// Values the head does not carry are added after parsing: the method, the
					// arrival time, the deadline, and the MQ host and port used as the remote
					// address.
					hhttp.put("X-Original-Method",parser.getValue("Method"));
					hhttp.put("X-Timestamp",Long.toString(now));
					hhttp.put("X-Timeout",Long.toString(timeout));
					hhttp.put("X-Remote-Ip",MQEnvironment.hostname);
					hhttp.put("X-Remote-Port",Integer.toString(MQEnvironment.port));
					
					//Start building message
					HTTPMessage ohttp = new HTTPMessage(parser.getHost(),parser.isKeepAlive(),parser.getUserAgent(),parser.getURI(),parser.getVersion(),parser.getMethod(),parser.getAcceptEncoding(),parser.getContentType(),parser.getContentTypeAdditional(),parser.getContentEncoding(),parser.getRange(),parser.getParameters(),now,timeout,MQEnvironment.hostname,Integer.toString(MQEnvironment.port),null,null,parser.getRequestedWith(),parser.getMaxAllowedPerRequest(),parser.getSenderInfo(),parser.getCorrelationID(),parser.getMessageId(),parser.getMessageSequence(),parser.getReturnQueue(),parser.getDSPParameters(),hhttp,null, StringTools.toByteArray(sb_head.toString()),data);
					// The reference joins the arrival time, this instance's refCount and the next
					// run number, so refRun goes up once for each enqueued message.
					ohttp.setReference(ClientReference.getReference(now,this.refCount,++this.refRun));					
					ohttp.setCounter("0");

					q_parser_in.enqueue(ohttp);
				}
			}
			catch (InterruptedException ex) { } 
			catch (MQException ex) { ErrorLogger.log(ex.getMessage(),ex,null); isEnd = true; }
			catch (Exception ex) { ErrorLogger.log(ex.getMessage(),ex,null); isEnd = true; }
		}

		this.disconnect();
		this.shutdownParent();
	}  
	
	private final MQMessage dequeue(int waittime) throws Exception
	{
		if (qm == null || q == null) connect();
		
		MQMessage  msg = new MQMessage();
		MQGetMessageOptions mqgeto = new MQGetMessageOptions();
		mqgeto.waitInterval =waittime;
		mqgeto.options = 5; //MQGMO_WAIT | MQGMO_NO_SYNCPOINT
	
		try { q.get(msg,mqgeto); }
		catch(MQException ex)
		{
			//Reason code 2033 = no messages available
			String exmsg = ex.getMessage();
			// The reason is the text between the last two single quotes, so a message ending in
			// '2033' returns null. Text without two quotes leaves reason empty, and the exception
			// is rethrown.
			int x = exmsg.lastIndexOf("'");
			int y = exmsg.lastIndexOf("'",x-1);
			String reason = "";
			try { reason = exmsg.substring(y+1,x); } catch (Exception e2) { }
	  
			if (reason.equalsIgnoreCase("2033")) msg=null;
			else throw ex;
		}
		return msg;
	}
	
	private final void disconnect()
	{
		try
		{
			// Errors here are ignored and both fields are then set to null, so the next connect
			// starts fresh.
			if (q != null) q.close();
			qm.disconnect();
			qm.close();
		} catch (Exception ex) {}
		
		q=null;
		qm=null;
	}
	
	private final void connect() throws Exception
	{
		if (q != null) { try { q.close();} catch (Exception ex) {} }
		if (qm != null) { try { qm.disconnect(); qm.close();} catch (Exception ex) {} }
		
		try
		{
			// An SSL setup error is only logged, and the connect still goes ahead with whatever
			// MQEnvironment already holds.
			if (sslcontext != null && sslcontext.trim().length()>0)
			{
				SSLSocketFactory sslSocketFactory = ServerSSLUtil.getInstance(this.sslpath,this.sslpassword,this.sslpath,this.sslcontext);
				MQEnvironment.sslSocketFactory = sslSocketFactory;
				
				if (sslsuite != null && sslsuite.trim().length()>0) MQEnvironment.sslCipherSuite = sslsuite;
				
				MQEnvironment.sslFipsRequired = false;
	  		
				// This search only feeds the debug line; a suite that is missing from the
				// factory's default suites is still set.
				boolean found = false;
				for (String s : sslSocketFactory.getDefaultCipherSuites())
				{
					System.out.println(s);
					if (s.equalsIgnoreCase(this.sslsuite)) { found = true; break; }
				}
				EventLogger.debug(this.sslsuite + " using " + this.sslcontext + (found ? " found" : " not found") + " in SSLFactory.");
			}
		} catch (Exception ex) { ErrorLogger.log(ex.getMessage(),ex,null); }

		try
		{
			// On an MQ error, connect waits 2 s before rethrowing, which spaces out repeated
			// connect attempts.
			qm = new MQQueueManager(this.mqmanager);
			EventLogger.debug("Connected to MQ: [" + Long.toString(Thread.currentThread().getId()) +"] " + this.getFullName() + " " + qm.getDescription() + ".");
		}
		//When we can't connect, wait before giving up
		catch (MQException ex) { try {Thread.sleep(2000);} catch (InterruptedException ie){} throw ex; } 
		
		q = qm.accessQueue(mqqueue,8194); //MQOO_INPUT_SHARED | MQOO_FAIL_IF_QUIESCING
	}
}
