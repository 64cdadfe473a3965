/*
 * Contract for a named queue of CommsLogObject items: timed dequeue for single items, and flush
 * for taking everything queued at once.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.CommsLogObject;

import java.util.ArrayList;

public interface CommsLogQueueImpl
{
  public void enqueue( CommsLogObject data )
    throws
      Exception;
  
  public CommsLogObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<CommsLogObject>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
