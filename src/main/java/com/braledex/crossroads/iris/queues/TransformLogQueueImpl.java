/*
 * Contract for a named queue of TransformLogObject entries: enqueue, a timed dequeue, a bulk
 * flush, and name and count accessors.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.TransformLogObject;

import java.util.ArrayList;

public interface TransformLogQueueImpl
{
  public void enqueue( TransformLogObject response )
    throws
      Exception;
  
  public TransformLogObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<TransformLogObject>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
