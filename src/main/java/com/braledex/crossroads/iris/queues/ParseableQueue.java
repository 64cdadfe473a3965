/*
 * Moves ParseableObject items between threads through one bounded LinkedBlockingQueue. Adding
 * waits out a full queue for about ten seconds before throwing. Taking blocks up to the timeout
 * and yields null when nothing arrives.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.ParseableObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ParseableQueue
    implements
        ParseableQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<ParseableObject>
    que;

  public ParseableQueue(
    String
      name )
  {
    this.name = name;
    // Fixed capacity of 16384; further offers fail until entries are removed.
    que = new LinkedBlockingQueue<ParseableObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    ParseableObject
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // offer is tried before the retry test, giving 11 attempts and 10 one-second pauses on a full
    // queue.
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
  public ParseableObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    ParseableObject
      data = null;
    
    try
    {
      // null means the timeout passed or the wait was interrupted.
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
