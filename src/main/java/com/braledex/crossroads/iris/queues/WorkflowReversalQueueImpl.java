/*
 * Contract for a named queue of WorkflowReversalObject items: enqueue, a dequeue with a
 * millisecond timeout, a bulk flush, and name and count accessors.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.WorkflowReversalObject;

import java.util.ArrayList;

public interface WorkflowReversalQueueImpl
{
  public void
    enqueue(
      WorkflowReversalObject
        response )
    throws
      Exception;
  
  public WorkflowReversalObject
    dequeue(
      int
        timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<WorkflowReversalObject>
    flush()
    throws
      Exception;
    
  public String
    getName();
  
  public int
    getCount();
}
