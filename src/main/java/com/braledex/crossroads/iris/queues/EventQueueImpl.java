/*
 * Contract for a named store of BeanEventMessage items with add, timed take and a size count, but
 * no bulk drain.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.beans.BeanEventMessage;

public interface EventQueueImpl
{
  public void enqueue( BeanEventMessage data )
    throws
      Exception;
  
  public BeanEventMessage dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public String getName();
  public int getCount();
}
