/*
 * Contract for a named queue of ResponseObject items: add with enqueue, take one with a
 * millisecond timeout, drain everything with flush, and read the name and size.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.ResponseObject;

import java.util.ArrayList;

public interface ResponseQueueImpl
{
  public void enqueue( ResponseObject response )
    throws
      Exception;
  
  public ResponseObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<ResponseObject>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
