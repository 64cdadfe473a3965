/*
 * Contract for a named queue of BadRequestObject items: enqueue may throw, dequeue takes a timeout
 * in milliseconds, and getCount reports the current size.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.BadRequestObject;

public interface BadRequestQueueImpl
{
  public void enqueue( BadRequestObject data )
    throws
      Exception;
  
  public BadRequestObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public String getName();
  public int getCount();
}
