/*
 * Contract for a named store of InternalErrorObject entries with add, timed take and size, and no
 * bulk drain.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.InternalErrorObject;

public interface InternalErrorQueueImpl
{
  public void enqueue( InternalErrorObject data )
    throws
      Exception;
  
  public InternalErrorObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public String getName();
  public int getCount();
}
