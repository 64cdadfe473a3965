/*
 * Contract for a named queue of BeanReversible items: enqueue, a timed single dequeue, a bulk
 * flush, and name and size accessors.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.foundation.beans.BeanReversible;

import java.util.ArrayList;

public interface ReversibleQueueImpl
{
  public void enqueue( BeanReversible reversible )
    throws
      Exception;
  
  public BeanReversible dequeue( int timeoutInMillis )
    throws
      Exception;
  
  public ArrayList<BeanReversible>
    flush()
    throws
      Exception;
    
  public String getName();
  public int getCount();
}
