/*
 * Contract for a named String queue with a retrying enqueue, a timed dequeue, a bulk flush, and
 * name and size accessors.
 */
package com.braledex.crossroads.iris.queues;

import java.util.ArrayList;

public interface StringQueueImpl
{
  public void enqueue( String data )
    throws
      Exception;
  
  public String dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<String>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
