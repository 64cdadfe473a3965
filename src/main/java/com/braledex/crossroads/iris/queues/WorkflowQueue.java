/*
 * Named, bounded FIFO of WorkflowMessageObject items backed by one LinkedBlockingQueue shared by
 * every method. Producers call enqueue, which keeps retrying while the queue is full. Consumers
 * take single messages with a timed dequeue, or take all pending messages with flush.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.WorkflowMessageObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WorkflowQueue
    implements
        WorkflowQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<WorkflowMessageObject>
    que;

  public WorkflowQueue(
    String
      name )
  {
    this.name = name;
    // Capacity is fixed at 16384 messages. Past that point, producers wait in the enqueue retry
    // loop.
    que = new LinkedBlockingQueue<WorkflowMessageObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    WorkflowMessageObject
      response )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // offer is evaluated before retry is tested, so a queue that stays full sees 11 offers and 10
    // one-second sleeps, roughly 10 seconds, before the exception is thrown.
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
  public WorkflowMessageObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    WorkflowMessageObject
      response = null;
    
    try
    {
      // A timeout of zero or less returns immediately. Null comes back when the queue is empty,
      // the timeout passes, or the wait is interrupted.
      response = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return response;
  }

  @Override
  public ArrayList<WorkflowMessageObject>
    flush()
    throws
      Exception
  {
    ArrayList<WorkflowMessageObject>
      data = new ArrayList<WorkflowMessageObject>();
    
    int
      rc = que.drainTo( data );
    
    // Nothing was drained, so the method returns null instead of an empty list.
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
