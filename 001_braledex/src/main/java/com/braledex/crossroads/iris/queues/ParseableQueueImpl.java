package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.ParseableObject;

import java.util.ArrayList;

public interface ParseableQueueImpl
{
  public void enqueue( ParseableObject data )
    throws
      Exception;
  
  public ParseableObject dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<ParseableObject>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
