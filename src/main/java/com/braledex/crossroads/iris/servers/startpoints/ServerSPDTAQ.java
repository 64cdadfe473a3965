/*
 * Supervises a reader thread and a writer thread for AS/400 data queue traffic: the writer gets
 * the startpoint response queue and the put-side connection, the reader gets the parser input
 * queue and the get-side connection plus the channel and table settings. run() loops until isEnd,
 * starting each missing worker whose host is set, dropping any worker that reports shutdown, then
 * waiting on notifyObject. callbackShutdown ends that wait early. When the loop exits, each live
 * worker is shut down and disconnected before the parent is told.
 */
package com.braledex.crossroads.iris.servers.startpoints;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.util.ArrayList;

public class ServerSPDTAQ extends ThreadChild implements ThreadParentImpl
{
	final private int refCount;
	final private HTTPQueueImpl q_parser_in;
	final private ResponseQueueImpl q_startpoint_response;
	final private CommsLogQueueImpl q_comms_log;
	
	final private String as400host_put;
	final private String as400user_put;
	final private String as400password_put;
	final private String as400queue_put;
	final private String as400host_get;
	final private String as400user_get;
	final private String as400password_get;
	final private String as400queue_get;
	
	final private String channelURL;
	final private String channelIdentTree;
	final private String channelMessageType;
	final private String channelCcsid;
	final private int channelTimeout;
	final private ArrayList<ServerWSImpl> wsrequest;
	final private WebWorkflowTableImpl wc;
	final private WebServiceTableImpl wi;
	final private MessageIdentTableImpl mid;
	final private MIMETableImpl mt;
	
	private ServerSPDTAQReader reader;
	private ServerSPDTAQWriter writer;
	
	private long sleepTime;
	
	/**
	 * Created at the start of run() and used as the monitor for both the timed wait in run() and
	 * the notify in callbackShutdown().
	 */
	private volatile Object notifyObject;
	
	/**
	 * Wait lengths for one supervisor pass: LONG_SLEEP when nothing changed, SHORT_SLEEP after
	 * both workers stopped together, DELAY_SLEEP after only one stopped.
	 */
	public static final long LONG_SLEEP = 60000;
	public static final long SHORT_SLEEP = 10000;
	public static final long DELAY_SLEEP = 200;	

	
	public ServerSPDTAQ (ThreadParentImpl parent, String name, String parentFullName, int refCount, 
			HTTPQueueImpl q_parser_in, ResponseQueueImpl q_startpoint_response, CommsLogQueueImpl q_comms_log,
			String as400host_put, String as400user_put, String as400password_put, String as400queue_put,
			String as400host_get, String as400user_get, String as400password_get, String as400queue_get,
			String channelURL, String channelIdentTree, String channelMessageType, String channelCcsid, int channelTimeout,
			ArrayList<ServerWSImpl> wsrequest, WebWorkflowTableImpl wc, WebServiceTableImpl wi, MessageIdentTableImpl mid, MIMETableImpl mt)
	{
		super(parent,name,parentFullName);
		this.refCount = refCount;
		this.q_parser_in = q_parser_in;
		this.q_startpoint_response = q_startpoint_response;
		this.q_comms_log = q_comms_log;
		
		this.as400host_put = as400host_put;
		this.as400user_put = as400user_put;
		this.as400password_put = as400password_put;
		this.as400queue_put = as400queue_put;
		
		this.as400host_get = as400host_get;
		this.as400user_get = as400user_get;
		this.as400password_get = as400password_get;
		this.as400queue_get = as400queue_get;
		
		this.channelURL = channelURL;
		this.channelIdentTree = channelIdentTree;
		this.channelMessageType = channelMessageType;
		this.channelCcsid = channelCcsid;
		this.channelTimeout = channelTimeout;
		this.wsrequest = wsrequest;
		this.wc = wc;
		this.wi = wi;
		this.mid = mid;
		this.mt = mt;
	}

	public void run()
	{
 		try
		{
			// Priority is raised four steps above normal; if that fails the error is logged and
			// the thread still runs.
			setPriority(Thread.NORM_PRIORITY + 4);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(),ex,null);
		}		
		
 		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
		
 		notifyObject = new Object();
 		
		EventLogger.info("Thread " + getFullName() + " serving DTAQ Enqueue connection to " + as400host_put + ":" + as400queue_put + ".");
		EventLogger.info("Thread " + getFullName() + " serving DTAQ Dequeue connection to " + as400host_get + ":" + as400queue_get + ".");
		
		while (!isEnd)
		{
			try
			{
				// Default wait for this pass; the shutdown checks below may shorten it.
				sleepTime = LONG_SLEEP;

				// Each configured worker that is missing gets started this pass; when both are
				// missing, the reader is started before the writer.
				if (writer == null && as400host_put != null && reader == null && as400host_get != null)
				{
					startReader();
					startWriter();
				}
				else
				{
					if (writer == null && as400host_put != null)
					{
						startWriter();
					}
					else
					{
						if (reader == null && as400host_get != null)
						{
							startReader();
						}
					}
				}
								
				// When both workers stopped, both are cleared and the restart waits 10 seconds.
				// For example, if only the writer stopped, it alone is cleared and the next pass,
				// 200 ms later, starts a new writer.
				if (writer != null && writer.isShutdown() && reader != null && reader.isShutdown())
				{
					writer = null;
					reader = null;
					sleepTime = SHORT_SLEEP;
				}
				else
				{
					if (writer != null && writer.isShutdown())
					{
						writer = null;
						sleepTime = DELAY_SLEEP;
					}
				}
					
				// After the branch above clears both workers, reader is null here, so this applies
				// only when the reader stopped on its own.
				if (reader != null && reader.isShutdown())
				{
					reader = null;
					sleepTime = DELAY_SLEEP;
				}

 				// The wait can end before sleepTime when a worker calls callbackShutdown.
 				synchronized (notifyObject)
 				{
 					try
 					{
 						notifyObject.wait(sleepTime);
 					}
 					catch (InterruptedException intEx)
 					{
 						/* If the wait is prematurely interrupted, this is fine. */
 					}
 				}
			}
			catch (InterruptedException e)
			{

			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex.getMessage(),ex,null);
			}
		}
		
		// Workers are stopped and disconnected before shutdownParent so they are not left running
		// after the supervisor ends.
		if (reader != null)
		{
			reader.shutdown();
			reader.severeConnection();
		}

		if (writer != null)
		{
			writer.shutdown();
			writer.severeConnection();
		}
			
		shutdownParent();
	}
	
	/**
	 * The reader is named after the calling thread with a -Reader suffix, and it receives only the
	 * response queue's name, not the queue itself.
	 */
	private final void startReader() throws Exception
	{
		reader = new ServerSPDTAQReader(this,Thread.currentThread().getName()+"-Reader",
		getFullName(),refCount,q_parser_in,q_comms_log,
		q_startpoint_response.getName(),as400host_get,as400user_get,as400password_get,as400queue_get,
		channelURL,channelIdentTree,channelMessageType,channelCcsid,channelTimeout,
		wsrequest,wc,wi,mid,mt);

		reader.start();
	}

	private final void startWriter() throws Exception
	{
		writer = new ServerSPDTAQWriter(this,Thread.currentThread().getName()+"-Writer",
				getFullName(),q_startpoint_response,q_comms_log,
				as400host_put,as400user_put,as400password_put,as400queue_put,
				channelMessageType,channelCcsid,wsrequest,wc,wi);

		writer.start();
	}
	
	final public ServerSPDTAQReader getServerDTAQReader()
	{
		return reader;
	}
	
	final public ServerSPDTAQWriter getServerDTAQWriter()
	{
		return writer;
	}
	
	/**
	 * The int argument is ignored; this behaves exactly like the no-argument form.
	 */
	public void callbackShutdown(int i)
	{
		callbackShutdown();
	}
	
	/**
	 * Wakes run() so a stopped worker is noticed at once rather than after up to LONG_SLEEP.
	 */
	public void callbackShutdown()
	{
		synchronized (notifyObject)
		{
			notifyObject.notify();
		}
	}
		
	/**
	 * Freezes the reader and cuts its connection but keeps the reference; run() replaces it only
	 * once reader.isShutdown() reports true.
	 */
	public void shutReader()
	{
		if (reader != null)
		{
			reader.setFreeze(true);
			reader.severeConnection();
		}
	}
}
