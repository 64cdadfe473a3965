/*
 * Contract for a named queue of BeanTimeoutWS items: enqueue, a dequeue bounded by a millisecond
 * timeout, a flush that drains all items, and name and count accessors.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutWS;

import java.util.ArrayList;

public interface TimeoutWSObjectQueueImpl
{
  public void
    enqueue(
      BeanTimeoutWS
        response )
      throws
        Exception;
  
  public BeanTimeoutWS
    dequeue(
      int
        timeoutInMillis )
      throws
        Exception;
  
  public ArrayList<BeanTimeoutWS>
    flush()
      throws
        Exception;
    
  public String
    getName();
  
  public int
    getCount();
}
