/*
 * Bounded FIFO queue of EPObject items, used for the proxy response, the per-engine response and
 * the per-endpoint queues built by LoadQueues. enqueue retries when the queue is full and throws
 * only after giving up. dequeue waits up to a timeout. flush takes every waiting item at once.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.EPObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EPQueue
    implements
        EPQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<EPObject>
    que;

  public EPQueue(
    String
      name )
  {
    this.name = name;
    // Capacity is 16384; beyond that, offer fails and enqueue starts its retry loop.
    que = new LinkedBlockingQueue<EPObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    EPObject
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // The loop ends as soon as offer succeeds. Otherwise it stops after the 11th failed offer,
    // about 10 seconds later, and the exception reports the queue size and name. Interrupts during
    // the sleep are swallowed.
    while( ! ( successful = que.offer( data ) ) && ( retry < 10 ) )
    {
      try
      {
        Thread.sleep( 1000L );
      }
      catch( InterruptedException ignore )
      {
      }
      
      retry++;
    }
    
    if( ! successful )
    {
      throw new Exception( "Enqueue not successful: "+que.size()+" "+name );
    }
  }

  @Override
  public EPObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    EPObject
      data = null;
    
    try
    {
      // Returns null when the timeout expires or the thread is interrupted while waiting.
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return data;
  }

  @Override
  public ArrayList<EPObject>
    flush()
    throws
      Exception
  {
    ArrayList<EPObject>
      data = new ArrayList<EPObject>();
    
    int
      rc = que.drainTo( data );
    
    // Returns null instead of an empty list when nothing was drained; otherwise the list holds the
    // items in the order they were queued.
    if( rc <= 0 )
    {
      data = null;
    }
    
    return data;
  }
  
  @Override
  public String
    getName()
  {
    return name;
  }
  
  
  @Override
  public int
    getCount()
  {
    return que.size();
  }
}
