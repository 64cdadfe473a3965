/*
 * Contract for a named store of HTTPMessage items: add, take with a millisecond timeout, drain all
 * at once, and read the current size.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;

public interface HTTPQueueImpl
{
  public void enqueue( HTTPMessage data )
    throws
      Exception;
  
  public HTTPMessage dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<HTTPMessage>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
