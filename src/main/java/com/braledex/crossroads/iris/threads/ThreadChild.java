/*
 * Base for worker threads tied to a parent callback: it holds the parent's name and an optional
 * slot id, stops through a once-only flag plus interrupt, and on finishing logs the end and
 * notifies the parent.
 */
package com.braledex.crossroads.iris.threads;

import com.braledex.crossroads.iris.logger.EventLogger;

public abstract class ThreadChild extends Thread implements ThreadChildImpl
{
  // Class fields
  protected ThreadParentImpl ti;
  protected String pi;
  protected int id;
  protected volatile boolean isEnd;
  
  // Class constructor
  public ThreadChild(ThreadParentImpl ti, String name, String pi)
  {
    // An id of -1 means no slot, so shutdownParent calls the no-argument callback.
    this(ti, name, pi, -1);
  }
  
 // Class constructor
  public ThreadChild(ThreadParentImpl ti, String name, String pi, int id)
  {
    super(name);
    this.isEnd = false;
    this.ti = ti;
    this.pi = pi;
    this.id = id;
  }
  
  public synchronized boolean isShutdown()
  {
    return isEnd;
  }
  
  @Override public synchronized void shutdown()
  {
    if (!isEnd)
    {
      this.isEnd = true;
      interrupt();
    }
  }
  
  @Override public String getParentName()
  {
    return this.pi;
  }
  
  public String getFullName()
  {
    // Uses the calling thread's name, which matches this child only when called from its own run.
    return pi + " > " + Thread.currentThread().getName();
  }
  
  public void shutdownParent()
  {
    EventLogger.info("Thread ended: " + Thread.currentThread().getName());
    if (ti != null)
    {
      if (id >= 0)
        ti.callbackShutdown(id);
      else
        ti.callbackShutdown();
    }
  }
}
