package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.beans.BeanEventMessage;

import java.util.ArrayList;

public interface EventQueueImpl
{
  public void enqueue( BeanEventMessage data )
    throws
      Exception;
  
  public BeanEventMessage dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<BeanEventMessage>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
