/*
 * Queues ResponseObject items between threads in one bounded LinkedBlockingQueue. enqueue retries
 * about ten seconds on a full queue and then throws with the current size and name. dequeue waits
 * up to the timeout. flush drains every waiting response in one call and returns null when there
 * were none.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.ResponseObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ResponseQueue
    implements
        ResponseQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<ResponseObject>
    que;

  public ResponseQueue(
    String
      name )
  {
    this.name = name;
    // Holds up to 16384 responses; offer fails once this is reached.
    que = new LinkedBlockingQueue<ResponseObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    ResponseObject
      data )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // Allows 11 offers with 10 one-second sleeps, so the exception below comes after roughly ten
    // seconds.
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
  public ResponseObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    ResponseObject
      data = null;
    
    try
    {
      // Timeout or interrupt both produce null here.
      data = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return data;
  }

  @Override
  public ArrayList<ResponseObject>
    flush()
    throws
      Exception
  {
    ArrayList<ResponseObject>
      data = new ArrayList<ResponseObject>();
    
    int
      rc = que.drainTo( data );
    
    // drainTo reported nothing moved, so null replaces the empty list.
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
