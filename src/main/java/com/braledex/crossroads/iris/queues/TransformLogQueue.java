/*
 * Named, bounded FIFO of TransformLogObject entries, kept in one LinkedBlockingQueue that all
 * methods share. Producers add entries with a retrying enqueue. A consumer removes one entry at a
 * time with a timeout, or takes all waiting entries with flush.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.TransformLogObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TransformLogQueue implements TransformLogQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<TransformLogObject>
    que;

  public TransformLogQueue(
    String
      name )
  {
    this.name = name;
    // At most 16384 entries can wait. A full queue stalls enqueue instead of failing at once.
    que = new LinkedBlockingQueue<TransformLogObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    TransformLogObject
      response )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // For example, with the queue full throughout, offers at retry 0 through 10 all fail. That is
    // 11 tries and 10 seconds of sleep, after which the exception reports the size and the queue
    // name.
    while( ! ( successful = que.offer( response ) ) && ( retry < 10 ) )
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
  public TransformLogObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    TransformLogObject
      response = null;
    
    try
    {
      // Null signals a timeout or an interrupted wait.
      response = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return response;
  }

  @Override
  public ArrayList<TransformLogObject>
    flush()
    throws
      Exception
  {
    ArrayList<TransformLogObject>
      data = new ArrayList<TransformLogObject>();
    
    int
      rc = que.drainTo( data );
    
    // When nothing was drained, callers receive null, not an empty list, and must check for it.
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
