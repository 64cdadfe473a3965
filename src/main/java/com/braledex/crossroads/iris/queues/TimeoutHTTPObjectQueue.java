/*
 * Named, bounded FIFO of BeanTimeoutHTTP items backed by one LinkedBlockingQueue that every method
 * uses. Producers enqueue items, retrying while the queue is full. Consumers poll one item with a
 * timeout, or flush to take every item waiting at that moment.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutHTTP;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TimeoutHTTPObjectQueue
    implements
        TimeoutHTTPObjectQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<BeanTimeoutHTTP>
    que;

  public TimeoutHTTPObjectQueue(
    String
      name )
  {
    this.name = name;
    // Bounded to 16384 items, so a stalled consumer eventually makes enqueue fail.
    que = new LinkedBlockingQueue<BeanTimeoutHTTP>( 16384 );
  }
  
  @Override
  public void enqueue(
    BeanTimeoutHTTP
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // Up to 11 offers are made, one second apart, so a queue that stays full makes this call wait
    // about 10 seconds before it throws.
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
  public BeanTimeoutHTTP dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    BeanTimeoutHTTP
      data = null;
    
    try
    {
      // Returns null on timeout or interrupt, so callers cannot tell the two apart.
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return data;
  }

  @Override
  public ArrayList<BeanTimeoutHTTP>
    flush()
    throws
      Exception
  {
    ArrayList<BeanTimeoutHTTP>
      data = new ArrayList<BeanTimeoutHTTP>();
    
    int
      rc = que.drainTo( data );
    
    // drainTo moved nothing, so null is returned in place of an empty list. Callers must test for
    // null before iterating.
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
