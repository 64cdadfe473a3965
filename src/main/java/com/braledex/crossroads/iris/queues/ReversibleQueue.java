/*
 * Named, bounded FIFO buffer of BeanReversible items that lets threads hand work to each other
 * through one LinkedBlockingQueue. Producers call enqueue, and consumers either take one item with
 * a timeout or flush all pending items at once.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.beans.BeanReversible;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ReversibleQueue
    implements
        ReversibleQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<BeanReversible>
    que;

  public ReversibleQueue(
    String
      name )
  {
    this.name = name;
    // Capacity is fixed at 16384 items. When the queue is full, enqueue waits for consumers to
    // free space.
    que = new LinkedBlockingQueue<BeanReversible>( 16384 );
  }
  
  @Override
  public void enqueue(
    BeanReversible
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // offer runs before the retry check, so a full queue gets 11 attempts with 10 one-second
    // sleeps between them (about 10 seconds) before the exception is thrown.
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
  public BeanReversible dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    BeanReversible
      data = null;
    
    try
    {
      // Gives null if nothing arrives within the timeout or if the wait is interrupted.
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return data;
  }

  @Override
  public ArrayList<BeanReversible>
    flush()
    throws
      Exception
  {
    ArrayList<BeanReversible>
      data = new ArrayList<BeanReversible>();
    
    int
      rc = que.drainTo( data );
    
    // Nothing was drained, so callers get null rather than an empty list.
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
