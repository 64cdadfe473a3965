/*
 * Hands ErrorLogObject entries from producing threads to a consumer through one bounded
 * LinkedBlockingQueue. enqueue keeps retrying while the queue is full. dequeue waits up to the
 * timeout and returns null if nothing arrives. flush takes everything left in one step. The name
 * appears in the failure message and in getName.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.logger.ErrorLogObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ErrorQueue
    implements
        ErrorQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<ErrorLogObject>
    que;

  public ErrorQueue(
    String
      name )
  {
    this.name = name;
    // Capacity is fixed at 16384; once it is reached, offer fails until entries are taken out.
    que = new LinkedBlockingQueue<ErrorLogObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    ErrorLogObject
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // offer runs before the retry test, so a full queue gets 11 attempts with 10 one-second sleeps
    // between them, about ten seconds, before the exception below.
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
  public ErrorLogObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    ErrorLogObject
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
  public ArrayList<ErrorLogObject>
    flush()
    throws
      Exception
  {
    ArrayList<ErrorLogObject>
      data = new ArrayList<ErrorLogObject>();
    
    int
      rc = que.drainTo( data );
    
    // drainTo returns the number of entries moved; an empty queue gives null rather than an empty
    // list.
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
