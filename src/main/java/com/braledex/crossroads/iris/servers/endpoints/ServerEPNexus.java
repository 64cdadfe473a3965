/*
 * Supervises a Nexus queue bridge the way ServerEPMQ supervises MQ. It starts a writer given
 * q_tcp_request and the enqueue settings and a reader given the response queues and the dequeue
 * settings, and its run loop replaces whichever child has shut down. Unlike ServerEPMQ, it keeps
 * the return routes itself in a fixed ring of ARRAY_SIZE slots. setReturnRoute stores a route in
 * the next free slot and returns that slot's index, and getReturnRoute hands the route back once
 * and frees the slot. Both children get this object as parent and session, so they share one
 * table.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.braledex.crossroads.iris.foundation.ReturnRouteObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

public class ServerEPNexus extends ThreadChild implements ThreadParentImpl, ThreadEPSessionImpl
{
  private EPQueueImpl q_tcp_request;

  private EPQueueImpl[] arr_q_ws_response;
  private String type;

  /**
   * Enqueue-side settings for the writer; if nexusqueue_enq is null, no writer is started.
   */
  private String nexushost_enq;
  private int nexusport_enq;
  private boolean nexusssl_enq;
  private String nexusqueue_enq;

  /**
   * Dequeue-side settings for the reader; if nexusqueue_deq is null, no reader is started.
   */
  private String nexushost_deq;
  private int nexusport_deq;
  private boolean nexusssl_deq;
  private String nexusqueue_deq;

  private ServerEPNexusReader reader;
  private ServerEPNexusWriter writer;

  private long sleepTime;
  
  /**
   * Route table in which a null slot is free. A slot holds its route from setReturnRoute until
   * getReturnRoute takes it or the timeout sweep clears it.
   */
  private volatile ReturnRouteObject[] respObj;
  /**
   * Index of the slot last handed out; it starts at -1 so the first setReturnRoute returns slot 0.
   */
  private volatile int respObjCnt;
  
  
  private volatile Object notifyObject;

  public static final long LONG_SLEEP = 60000;
  public static final long SHORT_SLEEP = 10000;
  public static final long DELAY_SLEEP = 200;
  
  public static final int ARRAY_SIZE = 2000;
  
  public ServerEPNexus(ThreadParentImpl ti, String name, String pi,
                       EPQueueImpl q_tcp_request, EPQueueImpl[] arr_q_ws_response,
                       String type, String nexushost_enq, int nexusport_enq, boolean nexusssl_enq, String nexusqueue_enq, 
                       String nexushost_deq, int nexusport_deq, boolean nexusssl_deq, String nexusqueue_deq)
  {
    super(ti, name, pi);
    
    this.q_tcp_request = q_tcp_request;

    this.arr_q_ws_response = arr_q_ws_response;
    this.type = type;

    this.nexushost_enq = nexushost_enq;
    this.nexusport_enq = nexusport_enq;
    this.nexusssl_enq = nexusssl_enq;
    this.nexusqueue_enq = nexusqueue_enq;

    this.nexushost_deq = nexushost_deq;
    this.nexusport_deq = nexusport_deq;
    this.nexusssl_deq = nexusssl_deq;
    this.nexusqueue_deq = nexusqueue_deq;

    respObj = new ReturnRouteObject[ARRAY_SIZE];
    respObjCnt = -1;
  }

  public void run()
  {
    try { setPriority(9); } catch (Exception ex) { ErrorLogger.log(ex.getMessage(), ex, null); }

    EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
    
    notifyObject = new Object();

    EventLogger.info("Thread " + getFullName() + " serving Nexus enqueue connection to " + nexushost_enq + ":" + Integer.toString(nexusport_enq) + ".");
    EventLogger.info("Thread " + getFullName() + " serving Nexus dequeue connection to " + nexushost_deq + ":" + Integer.toString(nexusport_deq) + ".");

    while (!isEnd)
    {
      try
      {
        sleepTime = LONG_SLEEP;
        
        // Children are started according to whether their queue name is set, not their host as in
        // ServerEPMQ.
        if ((writer == null) && (nexusqueue_enq != null) && (reader == null) && (nexusqueue_deq != null))
        {
          startWriter();
          startReader();
        }
        else if ((writer == null) && (nexusqueue_enq != null))
        {
          startWriter();
        }
        else if ((reader == null) && (nexusqueue_deq != null))
        {
          startReader();
        }
        
        // Restart timing: SHORT_SLEEP when both children died in the same pass, DELAY_SLEEP when
        // only one did.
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
        
        if ((reader != null) && (reader.isShutdown()))
        {
          reader = null;

          sleepTime = DELAY_SLEEP;
        }
        
        // callbackShutdown from a child ends this wait early.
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
        // A failed start skips this pass's wait, so the next pass retries at once.
        ErrorLogger.log(ex.getMessage(), ex, null);
      }
    }

    if (reader != null) reader.shutdown();
    if (writer != null) writer.shutdown();

    shutdownParent();
  }

  private final void startWriter()
    throws Exception
  {
    // Passing this twice gives the child both the parent callbacks and the route table methods.
    writer = new ServerEPNexusWriter(this, this, Thread.currentThread().getName()+"-Writer", getFullName(),
                                  q_tcp_request,
                                  nexushost_enq, nexusport_enq, nexusssl_enq, nexusqueue_enq);

    writer.start();
  }

  private final void startReader()
    throws Exception
  {
    reader = new ServerEPNexusReader(this, this, Thread.currentThread().getName()+"-Reader", getFullName(),
                                  arr_q_ws_response,
                                  type, 
                                  nexushost_deq, nexusport_deq, nexusssl_deq, nexusqueue_deq);
                                  

    reader.start();
  }

  public final ServerEPNexusReader getServerNexusReader()
  {
    return reader;
  }

  public final ServerEPNexusWriter getServerNexusWriter()
  {
    return writer;
  }

  /**
   * Returns a slot index from 0 to ARRAY_SIZE-1. Example: with respObjCnt at 1999 the increment
   * gives 2000, which wraps to 0; if slot 0 is taken, the search moves on to 1 and so on.
   */
  public final int setReturnRoute(ReturnRouteObject ro)
  {
    respObjCnt++;
    
    if (respObjCnt >= respObj.length) respObjCnt = 0;

    // advance to the next free slot; after a full round, free the slots timed out over 2 minutes ago
    int tries = 0;
    while (respObj[respObjCnt] != null)
    {
      respObjCnt++;
      
      if (respObjCnt >= respObj.length) respObjCnt = 0;

      // A route is swept when now minus its getTimeoutTime exceeds 120000 ms. The search then
      // begins a new round from where it stands and keeps going while every slot is still held.
      if (++tries >= respObj.length)
      {
        long now = System.currentTimeMillis();
        for (int i = 0; i < respObj.length; i++)
        {
          if (respObj[i] != null && (now - respObj[i].getTimeoutTime()) > (2 * 60 * 1000)) respObj[i] = null;
        }
        tries = 0;
      }
    }
    
    // Storing the route claims the slot; the caller carries the returned index to the reply side
    // to look the route up.
    respObj[respObjCnt] = ro;

    return respObjCnt;
  }
  
  /**
   * Out-of-range indexes such as -1 return null. A valid index returns its route and clears the
   * slot, so a second lookup of the same index returns null.
   */
  public final ReturnRouteObject getReturnRoute(int idx)
  {
    if (idx < 0 || idx >= respObj.length) return null;

    ReturnRouteObject ro = respObj[idx];
    respObj[idx] = null;

    return ro;
  }

  /**
   * The id is ignored; any child's shutdown wakes the run loop.
   */
  public void callbackShutdown(int id)
  {
    callbackShutdown();
  }

  /**
   * notifyObject is only created in run, so this relies on run having started.
   */
  public void callbackShutdown()
  {
    synchronized (notifyObject)
    {
      notifyObject.notify();
    }
  }
}
