/*
 * Named, bounded FIFO of WorkflowReversalObject items that passes them between threads through one
 * LinkedBlockingQueue. enqueue adds items and retries once per second while the queue is full.
 * dequeue removes the oldest item within a timeout, and flush drains all waiting items at once.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.WorkflowReversalObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WorkflowReversalQueue
    implements
        WorkflowReversalQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<WorkflowReversalObject>
    que;

  public WorkflowReversalQueue(
    String
      name )
  {
    this.name = name;
    // Holds at most 16384 items.
    que = new LinkedBlockingQueue<WorkflowReversalObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    WorkflowReversalObject
      response )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // Eleven offers in total are made, at retry values 0 through 10, before the loop stops with
    // successful false.
    while( ! ( successful = que.offer( response ) ) && ( retry < 10 ) )
    {
      try
      {
        // An interrupt during this pause is swallowed, and the attempt still counts toward the ten
        // retries.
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
  public WorkflowReversalObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    WorkflowReversalObject
      response = null;
    
    try
    {
      // Returns null if no item arrives in time or if the wait is interrupted.
      response = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return response;
  }

  @Override
  public ArrayList<WorkflowReversalObject>
    flush()
    throws
      Exception
  {
    ArrayList<WorkflowReversalObject>
      data = new ArrayList<WorkflowReversalObject>();
    
    int
      rc = que.drainTo( data );
    
    // An empty queue gives null rather than an empty list, so callers must check before iterating.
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
