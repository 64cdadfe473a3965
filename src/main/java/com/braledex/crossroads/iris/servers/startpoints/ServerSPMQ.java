/*
 * Supervises an MQ bridge made of up to two child threads: a ServerSPMQReader that gets messages
 * from the GET-side queue and feeds q_parser_in, and a ServerSPMQWriter that is given
 * q_startpoint_response and the PUT-side settings. Each pass of the run loop starts any missing
 * child whose host is set, drops children that report isShutdown so a later pass starts new ones,
 * and then waits on notifyObject for a time chosen by what it just saw. callbackShutdown cuts that
 * wait short. Once isEnd is true the loop exits, shuts down the live children and then notifies
 * its own parent.
 */
package com.braledex.crossroads.iris.servers.startpoints;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

public class ServerSPMQ extends ThreadChild implements ThreadParentImpl
{
//PRIVATE memmbers
	private int refCount;
	
	/**
	 * q_parser_in goes only to the reader, which enqueues the requests it builds;
	 * q_startpoint_response goes to the writer whole and to the reader only by its name.
	 */
	private HTTPQueueImpl q_parser_in;
	private ResponseQueueImpl q_startpoint_response;
		
	private String endpoint;
	private String type;
	private int timeout_transaction;
	
	private String mqhost_put;
	private int mqport_put;
	private String mqmanager_put;
	private String mqchannel_put;
	private String mquser_put;
	private String mqqueue_put;
	private String mqqueuereturn_put;
	private int mqccsid_put ;
	private String mqsslpath_put;
	private String mqsslpassword_put;
	private String mqsslcontext_put;
	private String mqsslsuite_put;
	
	private String mqhost_get;
	private int mqport_get;
	private String mqmanager_get;
	private String mqchannel_get;
	private String mquser_get;
	private String mqqueue_get;
	private int mqccsid_get ;
	private String mqsslpath_get;
	private String mqsslpassword_get;
	private String mqsslcontext_get;
	private String mqsslsuite_get;
	
	private MIMETableImpl mt;

	private ServerSPMQReader reader;
	private ServerSPMQWriter writer;
	
	private long sleepTime;
	/**
	 * Created at the start of run; the loop waits on it and callbackShutdown notifies on it, so
	 * both must use this same instance.
	 */
	private volatile Object notifyObject;

//PUBLIC memmbers
	public static final long LONG_SLEEP=60000;
	/**
	 * Wait times in milliseconds for one pass of the run loop: 60 s when nothing changed, 10 s
	 * after both children shut down together, and 200 ms after only one did, so a lone child that
	 * ended is replaced quickly.
	 */
	public static final long SHORT_SLEEP=10000;
	public static final long DELAY_SLEEP=200;
	public static final int ARRAY_SIZE=2000;
	
//Constructor
	public ServerSPMQ(ThreadParentImpl ti,
						String name,
						String pi,
						int refCount,
						HTTPQueueImpl q_parser_in,
						ResponseQueueImpl q_startpoint_response,
						String endpoint,
						String type,
						int timeout_transaction,
						String mqhost_put,
						int mqport_put,
						String mqmanager_put,
						String mqchannel_put,
						String mquser_put,
						String mqqueue_put,
						String mqqueuereturn_put,
						int mqccsid_put,
						String mqsslpath_put,
						String mqsslpassword_put,
						String mqsslcontext_put,
						String mqsslsuite_put,						

						String mqhost_get,
						int mqport_get,
						String mqmanager_get,
						String mqchannel_get,
						String mquser_get,
						String mqqueue_get,
						int mqccsid_get,
						String mqsslpath_get,
						String mqsslpassword_get,
						String mqsslcontext_get,
						String mqsslsuite_get,												
						MIMETableImpl mt
						) 
	{
		super(ti,name,pi);
		
		//Global variables
		this.refCount = refCount;
		
		this.q_parser_in = q_parser_in;
		this.q_startpoint_response = q_startpoint_response;
		
		this.endpoint = endpoint;
		this.type = type;
		this.timeout_transaction = timeout_transaction;
			
		this.mqhost_put = mqhost_put;
		this.mqport_put = mqport_put;
		this.mqmanager_put = mqmanager_put;
		this.mqchannel_put = mqchannel_put;
		this.mquser_put = mquser_put;
		this.mqqueue_put = mqqueue_put;
		this.mqqueuereturn_put = mqqueuereturn_put;
		this.mqccsid_put = mqccsid_put;
		this.mqsslpath_put = mqsslpath_put;
		this.mqsslpassword_put = mqsslpassword_put;
		this.mqsslcontext_put = mqsslcontext_put;
		this.mqsslsuite_put = mqsslsuite_put;
		
		
		this.mqhost_get = mqhost_get;
		this.mqport_get = mqport_get;
		this.mqmanager_get = mqmanager_get;
		this.mqchannel_get = mqchannel_get;
		this.mquser_get = mquser_get;
		this.mqqueue_get = mqqueue_get;
		this.mqccsid_get = mqccsid_get;
		this.mqsslpath_get = mqsslpath_get;
		this.mqsslpassword_get = mqsslpassword_get;
		this.mqsslcontext_get = mqsslcontext_get;
		this.mqsslsuite_get = mqsslsuite_get;

		this.mt = mt;
	}

//Body
	public void run()  
	{
		// NORM_PRIORITY+4 gives priority 9; if setting it fails, the error is logged and the
		// thread keeps its current priority.
		try { this.setPriority(Thread.NORM_PRIORITY+4); }
		catch (Exception ex) { ErrorLogger.log(ex.getMessage(),ex,null); }

		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) +"] " + this.getFullName() + ".");

		notifyObject=new Object();
		
		EventLogger.info("Thread " + this.getFullName()+ " serving MQPUT connection to " + mqhost_put + ":" + Integer.toString(mqport_put) + ".");
		EventLogger.info("Thread " + this.getFullName()+ " serving MQGET connection to " + mqhost_get + ":" + Integer.toString(mqport_get) + ".");
		while(!isEnd)
		{
		  try 
		  { //Setup defaults
			sleepTime=LONG_SLEEP;
			
			//All threads need to be created 
			if (writer==null && mqhost_put != null && reader==null && mqhost_get != null)
			{
				startReader();
				startWriter();
			}
			else if (writer==null && mqhost_put != null)
			{
				startWriter();	
			}
			else if (reader==null && mqhost_get != null)
			{
				startReader();
			}
			
			//Drop threads that have shut down
			if (writer!=null && writer.isShutdown() && reader!=null && reader.isShutdown())
			{
				writer=null;
				reader=null;
				sleepTime=SHORT_SLEEP;
			}
			else if (writer != null && writer.isShutdown())
			{
				writer = null;
				sleepTime=DELAY_SLEEP;
			}

			// This check is separate from the writer's so that a reader shutdown is seen even when
			// the writer is null or still running.
			if (reader != null && reader.isShutdown())
			{
				reader = null;
				sleepTime=DELAY_SLEEP;
			}
	       
			//wait on abort or queue added
			synchronized (notifyObject)
			{
				try
				{
					notifyObject.wait(sleepTime);
				}
				catch (InterruptedException ex) { }
			}
		  }
		  catch (Exception ex) { ErrorLogger.log(ex.getMessage(),ex,null); }
		}
		
		//tidy up
		if (reader != null) reader.shutdown();
		if (writer != null) writer.shutdown();
		
		this.shutdownParent();
	}  
	
	private final void startReader() throws Exception
	{
		// This runs on the supervisor thread, so child names are this thread's name plus -Reader
		// or -Writer. The reader gets the GET-side settings and the response queue's name, which
		// it writes into its X-Requested-With header.
		reader =new ServerSPMQReader(this,Thread.currentThread().getName() + "-Reader", this.getFullName(),refCount,q_parser_in,q_startpoint_response.getName(),endpoint,type,timeout_transaction,mqhost_get,mqport_get,mqmanager_get,mqchannel_get,mquser_get,mqqueue_get,mqccsid_get,mqsslpath_get,mqsslpassword_get,mqsslcontext_get,mqsslsuite_get,mt);
		reader.start();
	}

	private final void startWriter() throws Exception
	{
		writer = new ServerSPMQWriter(this,Thread.currentThread().getName() + "-Writer", this.getFullName(),q_startpoint_response,mqhost_put,mqport_put,mqmanager_put,mqchannel_put,mquser_put,mqqueue_put,mqqueuereturn_put,mqccsid_put,mqsslpath_put,mqsslpassword_put,mqsslcontext_put,mqsslsuite_put);
		writer.start();
	}

//PUBLIC WORKER
	public final ServerSPMQReader getServerMQReader()  { return reader; }
	public final ServerSPMQWriter getServerMQWriter()  { return writer; }
	
	/**
	 * Wakes the run loop so it re-checks its children at once instead of sleeping out sleepTime;
	 * the id argument is ignored.
	 */
	public void callbackShutdown(int id) { this.callbackShutdown(); }
	public void callbackShutdown() 
	{ 
		synchronized (notifyObject) { notifyObject.notify(); }
	}
}
