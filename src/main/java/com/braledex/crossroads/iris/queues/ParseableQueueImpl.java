/*
 * Contract for a named store of ParseableObject items with add, timed take and size, and no bulk
 * drain.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.ParseableObject;

public interface ParseableQueueImpl
{
  public void enqueue( ParseableObject data )
    throws
      Exception;
  
  public ParseableObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public String getName();
  public int getCount();
}
