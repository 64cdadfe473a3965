/*
 * Contract for a named store of EPObject items: add one, take one within a millisecond wait limit,
 * drain the rest, and read the size.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.EPObject;

import java.util.ArrayList;

public interface EPQueueImpl
{
  public void enqueue( EPObject data )
    throws
      Exception;
  
  public EPObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<EPObject>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
