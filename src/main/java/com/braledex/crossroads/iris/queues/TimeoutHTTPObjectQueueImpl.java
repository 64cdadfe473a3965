/*
 * Contract for a named queue of BeanTimeoutHTTP items: add one, remove one within a timeout in
 * milliseconds, drain all pending, and report the name and current count.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutHTTP;

import java.util.ArrayList;

public interface TimeoutHTTPObjectQueueImpl
{
  public void
    enqueue(
      BeanTimeoutHTTP
        response )
      throws
        Exception;
  
  public BeanTimeoutHTTP
    dequeue(
      int
        timeoutInMillis )
      throws
        Exception;
  
  public ArrayList<BeanTimeoutHTTP>
    flush()
      throws
        Exception;
    
  public String
    getName();
  
  public int
    getCount();
}
