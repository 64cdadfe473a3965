/*
 * Named, bounded FIFO of BeanTimeoutWS items, passed between threads through one
 * LinkedBlockingQueue. enqueue adds items and retries while the queue is full. dequeue removes the
 * oldest item within a timeout, and flush removes everything queued.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutWS;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TimeoutWSObjectQueue
    implements
        TimeoutWSObjectQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<BeanTimeoutWS>
    que;

  public TimeoutWSObjectQueue(
    String
      name )
  {
    this.name = name;
    // Capacity is fixed at 16384. A full queue is what triggers the retry path in enqueue.
    que = new LinkedBlockingQueue<BeanTimeoutWS>( 16384 );
  }
  
  @Override
  public void enqueue(
    BeanTimeoutWS
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // Because offer runs before retry is checked, the loop makes 11 attempts with 10 one-second
    // sleeps before successful is left false.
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
  public BeanTimeoutWS dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    BeanTimeoutWS
      data = null;
    
    try
    {
      // Null is returned when nothing arrives in time or the thread is interrupted while waiting.
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return data;
  }

  @Override
  public ArrayList<BeanTimeoutWS>
    flush()
    throws
      Exception
  {
    ArrayList<BeanTimeoutWS>
      data = new ArrayList<BeanTimeoutWS>();
    
    int
      rc = que.drainTo( data );
    
    // Returns null rather than an empty list when nothing was pending.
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
