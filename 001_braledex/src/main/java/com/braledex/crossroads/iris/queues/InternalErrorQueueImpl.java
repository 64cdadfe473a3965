package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.InternalErrorObject;

import java.util.ArrayList;

public interface InternalErrorQueueImpl
{
  public void enqueue( InternalErrorObject data )
    throws
      Exception;
  
  public InternalErrorObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<InternalErrorObject>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
