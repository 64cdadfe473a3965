/*
 * Contract for a named queue of WorkflowMessageObject items: add one, take one within a
 * millisecond timeout, drain everything pending, and report the name and size.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.WorkflowMessageObject;

import java.util.ArrayList;

public interface WorkflowQueueImpl
{
  public void
    enqueue(
      WorkflowMessageObject
        response )
      throws
        Exception;
  
  public WorkflowMessageObject
    dequeue(
      int
        timeoutInMillis )
      throws
        Exception;
  
  public ArrayList<WorkflowMessageObject>
    flush()
      throws
        Exception;
    
  public String
    getName();
  
  public int
    getCount();
}
