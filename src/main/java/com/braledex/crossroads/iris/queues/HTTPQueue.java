/*
 * Buffers HTTPMessage objects between threads in one bounded LinkedBlockingQueue. enqueue waits
 * through up to ten one-second retries while the queue is full. dequeue blocks for at most the
 * given milliseconds. flush lets a consumer that has just taken one message pick up the whole
 * backlog in a single call.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HTTPQueue
    implements
        HTTPQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<HTTPMessage>
    que;

  public HTTPQueue(
    String
      name )
  {
    this.name = name;
    // Capacity is 16384 messages; a full queue makes offer return false at once.
    que = new LinkedBlockingQueue<HTTPMessage>( 16384 );
  }
  
  @Override
  public void enqueue(
    HTTPMessage
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // The assignment inside the condition records the last offer result; the loop allows 11 offers
    // and 10 sleeps before failing.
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
  public HTTPMessage dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    HTTPMessage
      data = null;
    
    try
    {
      // Returns null on timeout, or when interrupted, because the catch leaves data unset.
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return data;
  }

  @Override
  public ArrayList<HTTPMessage>
    flush()
    throws
      Exception
  {
    ArrayList<HTTPMessage>
      data = new ArrayList<HTTPMessage>();
    
    int
      rc = que.drainTo( data );
    
    // A drain that moved nothing returns null instead of an empty list.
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
