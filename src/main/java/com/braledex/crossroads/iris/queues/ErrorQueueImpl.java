/*
 * Contract for a named store of ErrorLogObject entries: add, take with a millisecond timeout,
 * drain all at once, and read the current size.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.logger.ErrorLogObject;

import java.util.ArrayList;

public interface ErrorQueueImpl
{
  public void enqueue( ErrorLogObject data )
    throws
      Exception;
  
  public ErrorLogObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<ErrorLogObject>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
