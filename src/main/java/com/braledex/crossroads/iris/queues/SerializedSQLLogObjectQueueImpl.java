/*
 * Contract for a named queue of SerializedSQLLogObject entries, offering enqueue, a dequeue
 * bounded by milliseconds, a bulk flush, and name and count lookups.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;

import java.util.ArrayList;

public interface SerializedSQLLogObjectQueueImpl
{
  public void
    enqueue(
      SerializedSQLLogObject
        response )
      throws
        Exception;
  
  public SerializedSQLLogObject
    dequeue(
      int
        timeoutInMillis )
      throws
        Exception;
  
  public ArrayList<SerializedSQLLogObject>
    flush()
      throws
        Exception;
    
  public String
    getName();
  
  public int
    getCount();
}
