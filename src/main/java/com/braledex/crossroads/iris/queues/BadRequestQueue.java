/*
 * Bounded FIFO queue of BadRequestObject items shared by threads. enqueue retries when the queue
 * is full and throws only after giving up. dequeue waits up to the given timeout and returns null
 * if nothing arrives.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.BadRequestObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BadRequestQueue
    implements
        BadRequestQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<BadRequestObject>
    que;

  public BadRequestQueue(
    String
      name )
  {
    this.name = name;
    // The capacity of 16384 is what makes offer fail once that many items are waiting.
    que = new LinkedBlockingQueue<BadRequestObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    BadRequestObject
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // offer runs before the retry test, so the loop makes up to 11 attempts with 10 one-second
    // sleeps between them. A queue that stays full therefore throws after about 10 seconds. An
    // interrupt during the sleep is swallowed and counts as one retry.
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
  public BadRequestObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    BadRequestObject
      data = null;
    
    try
    {
      // poll returns null on timeout, and data also stays null when the wait is interrupted, so
      // callers cannot tell the two apart.
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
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
