/*
 * Bounded FIFO queue of CommsLogObject items shared by threads. It adds flush, which empties the
 * queue in one step so a consumer can take a batch. enqueue retries when the queue is full and
 * throws only after giving up. dequeue waits up to the timeout and returns null if nothing
 * arrives.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.CommsLogObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CommsLogQueue
    implements
        CommsLogQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<CommsLogObject>
    que;

  public CommsLogQueue(
    String
      name )
  {
    this.name = name;
    que = new LinkedBlockingQueue<CommsLogObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    CommsLogObject
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // offer is tried first, then up to 10 one-second sleeps with a retry after each, for 11
    // attempts in all. With 16384 items waiting and no consumer, the call throws after about 10
    // seconds. An interrupt during the sleep is swallowed and counts as a retry.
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
  public CommsLogObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    CommsLogObject
      data = null;
    
    try
    {
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return data;
  }

  @Override
  public ArrayList<CommsLogObject>
    flush()
    throws
      Exception
  {
    ArrayList<CommsLogObject>
      data = new ArrayList<CommsLogObject>();
    
    // drainTo moves every item present at that moment, in FIFO order, and returns how many it
    // moved. Items enqueued during the call may or may not be included.
    int
      rc = que.drainTo( data );
    
    // An empty queue yields null rather than an empty list, so callers must check for null before
    // iterating.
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
