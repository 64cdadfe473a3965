/*
 * Supervises one MQ bridge made of two child threads. The writer takes requests from q_tcp_request
 * and puts them on the put queue. The reader gets replies from the get queue and hands them to the
 * response queues in arr_q_ws_response. Both children receive this object as parent and as
 * session, so the writer stores a return route when sending and the reader looks it up by index
 * when the reply arrives. The run loop starts any missing child and replaces any that has shut
 * down, then waits until its timeout ends or a child's shutdown callback wakes it.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadEPSessionAbs;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

public class ServerEPMQ extends ThreadEPSessionAbs implements ThreadParentImpl, ThreadEPSessionImpl
{
  /**
   * Queue of requests consumed by the writer; each new writer gets this same queue.
   */
  private EPQueueImpl q_tcp_request;

  /**
   * Response queues, chosen by the return queue index of each route; each new reader gets this
   * same array.
   */
  private EPQueueImpl[] arr_q_ws_response;
  /**
   * Passed only to the reader, which logs it at startup.
   */
  private String type;

  /**
   * Settings for the writer's put connection; if mqhost_put is null, no writer is ever started.
   */
  private String mqhost_put;
  private int mqport_put;
  private String mqmanager_put;
  private String mqmanagerreturn_put;
  private String mqchannel_put;
  private String mquser_put;
  private String mqqueue_put;
  private String mqqueuereturn_put;
  private int mqccsid_put;

  /**
   * Settings for the reader's get connection; if mqhost_get is null, no reader is ever started.
   */
  private String mqhost_get;
  private int mqport_get;
  private String mqmanager_get;
  private String mqchannel_get;
  private String mquser_get;
  private String mqqueue_get;
  private int mqccsid_get;

  private ServerEPMQReader reader;
  private ServerEPMQWriter writer;

  /**
   * Length of the next wait. It is reset to LONG_SLEEP on every pass and shortened when a child
   * has just been found shut down.
   */
  private long sleepTime;
  /**
   * Monitor the run loop waits on. It is only created when run begins, so the shutdown callbacks
   * rely on run having started.
   */
  private volatile Object notifyObject;

  public static final long LONG_SLEEP = 60000;
  public static final long SHORT_SLEEP = 10000;
  public static final long DELAY_SLEEP = 200;
  
  public static final int ARRAY_SIZE = 2000;
  
  public ServerEPMQ(ThreadParentImpl ti, String name, String pi,
                       EPQueueImpl q_tcp_request, EPQueueImpl[] arr_q_ws_response,
                       String type, String mqhost_put, int mqport_put, String mqmanager_put, String mqmanagerreturn_put, String mqchannel_put, 
                       String mquser_put, String mqqueue_put, String mqqueuereturn_put, int mqccsid_put, String mqhost_get, int mqport_get, 
                       String mqmanager_get, String mqchannel_get, String mquser_get, String mqqueue_get, int mqccsid_get)
  {
    super(ti, name, pi);
    
    this.q_tcp_request = q_tcp_request;

    this.arr_q_ws_response = arr_q_ws_response;
    this.type = type;

    this.mqhost_put = mqhost_put;
    this.mqport_put = mqport_put;
    this.mqmanager_put = mqmanager_put;
    this.mqmanagerreturn_put = mqmanagerreturn_put;
    this.mqchannel_put = mqchannel_put;
    this.mquser_put = mquser_put;
    this.mqqueue_put = mqqueue_put;
    this.mqqueuereturn_put = mqqueuereturn_put;
    this.mqccsid_put = mqccsid_put;

    this.mqhost_get = mqhost_get;
    this.mqport_get = mqport_get;
    this.mqmanager_get = mqmanager_get;
    this.mqchannel_get = mqchannel_get;
    this.mquser_get = mquser_get;
    this.mqqueue_get = mqqueue_get;
    this.mqccsid_get = mqccsid_get;
  }

  public void run()
  {
    try { setPriority(9); } catch (Exception ex) { ErrorLogger.log(ex.getMessage(), ex, null); }

    EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
    
    notifyObject = new Object();

    EventLogger.info("Thread " + getFullName() + " serving MQPUT connection to " + mqhost_put + ":" + Integer.toString(mqport_put) + ".");
    EventLogger.info("Thread " + getFullName() + " serving MQGET connection to " + mqhost_get + ":" + Integer.toString(mqport_get) + ".");

    while (!isEnd)
    {
      try
      {
        sleepTime = LONG_SLEEP;
        
        // When both children are missing, the writer is started before the reader. The else
        // branches cover the case where only one side is configured or only one side has stopped,
        // so at most one branch runs per pass.
        if ((writer == null) && (mqhost_put != null) && (reader == null) && (mqhost_get != null))
        {
          startWriter();
          startReader();
        }
        else if ((writer == null) && (mqhost_put != null))
        {
          startWriter();
        }
        else if ((reader == null) && (mqhost_get != null))
        {
          startReader();
        }
        
        // If both children are found shut down in the same pass, both are dropped and the loop
        // waits SHORT_SLEEP (10 s) before starting new ones. A single dead writer is replaced
        // after only DELAY_SLEEP (200 ms).
        if ((writer != null) && (writer.isShutdown()) && (reader != null) && (reader.isShutdown()))
        {
          writer = null;
          reader = null;

          sleepTime = SHORT_SLEEP;
        }
        else if ((writer != null) && (writer.isShutdown()))
        {
          writer = null;

          sleepTime = DELAY_SLEEP;
        }
        
        // This check is separate so a dead reader is cleared even while the writer is alive; it
        // also gets the 200 ms delay.
        if ((reader != null) && (reader.isShutdown()))
        {
          reader = null;

          sleepTime = DELAY_SLEEP;
        }
        
        // A child calling callbackShutdown notifies this monitor, so a dead child is noticed
        // without waiting the full timeout. An interrupt just ends the wait early.
        synchronized(notifyObject)
        {
          try
          {
            notifyObject.wait(sleepTime);
          }
          catch (InterruptedException ex) { }
        }
      }
      catch (Exception ex)
      {
        // Errors here, for example from building a child, are logged and the loop continues.
        // Because the throw skips the wait, the next pass and its retry start at once.
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }

    // Any child still held is asked to stop once the loop ends, before shutdownParent is called.
    if (reader != null) reader.shutdown();
    if (writer != null) writer.shutdown();

    shutdownParent();
  }

  private final void startWriter()
    throws Exception
  {
    // The child is named after this thread plus a suffix, and this object is passed as both its
    // parent and the session that keeps return routes.
    writer = new ServerEPMQWriter(this, this, Thread.currentThread().getName()+"-Writer", getFullName(),
                                  q_tcp_request,
                                  mqhost_put, mqport_put, mqmanager_put, mqmanagerreturn_put, mqchannel_put, mquser_put, mqqueue_put, mqqueuereturn_put, mqccsid_put);

    writer.start();
  }

  private final void startReader()
    throws Exception
  {
    reader = new ServerEPMQReader(this, this, Thread.currentThread().getName()+"-Reader", getFullName(),
                                  arr_q_ws_response,
                                  type, 
                                  mqhost_get, mqport_get, mqmanager_get, mqchannel_get, mquser_get, mqqueue_get, mqccsid_get);
                                  

    reader.start();
  }

  /**
   * Returns null before the first start and between a child's shutdown and its replacement.
   */
  public final ServerEPMQReader getServerMQReader()
  {
    return reader;
  }

  public final ServerEPMQWriter getServerMQWriter()
  {
    return writer;
  }

  
  /**
   * The id is ignored; any child shutting down wakes the run loop the same way.
   */
  public void callbackShutdown(int id)
  {
    callbackShutdown();
  }

  public void callbackShutdown()
  {
    synchronized (notifyObject)
    {
      notifyObject.notify();
    }
  }
}
