/*
 * Named, bounded FIFO of String values shared between threads through one LinkedBlockingQueue.
 * enqueue adds with a retry loop when the queue is full. dequeue takes one value with a timeout,
 * and flush takes all pending values in one call.
 */
package com.braledex.crossroads.iris.queues;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StringQueue
    implements
        StringQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<String>
    que;

  public StringQueue(
    String
      name )
  {
    this.name = name;
    // Fixed capacity of 16384 strings.
    que = new LinkedBlockingQueue<String>( 16384 );
  }
  
  @Override
  public void enqueue(
    String
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // A full queue is retried every second. There are 11 offers in all before giving up with an
    // exception that reports the current size and the queue name.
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
  public String dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    String
      data = null;
    
    try
    {
      // Null means no string arrived in time or the wait was interrupted.
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return data;
  }

  @Override
  public ArrayList<String>
    flush()
    throws
      Exception
  {
    ArrayList<String>
      data = new ArrayList<String>();
    
    int
      rc = que.drainTo( data );
    
    // An empty queue yields null, not an empty list.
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
