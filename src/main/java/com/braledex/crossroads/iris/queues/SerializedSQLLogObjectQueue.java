/*
 * Named, bounded FIFO buffer of SerializedSQLLogObject entries, backed by one LinkedBlockingQueue
 * that every method shares. Producer threads enqueue entries. A consumer drains them one by one
 * with a timed dequeue, or in bulk with flush.
 */
package com.braledex.crossroads.iris.queues;

import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerializedSQLLogObjectQueue
  implements
    SerializedSQLLogObjectQueueImpl
{
  private String
    name;
    
  private LinkedBlockingQueue<SerializedSQLLogObject>
    que;

  public SerializedSQLLogObjectQueue(
    String
      name )
  {
    this.name = name;
    // Holds at most 16384 entries. Beyond that, enqueue blocks in its retry loop.
    que = new LinkedBlockingQueue<SerializedSQLLogObject>( 16384 );
  }
  
  @Override
  public void enqueue(
    SerializedSQLLogObject
      response )
    throws
      Exception
  {
    boolean successful = false;
    int retry = 0;
    
    // The assignment records whether each offer succeeded. For example, if the queue stays full,
    // offers at retry values 0 through 10 all fail, giving 11 tries and 10 seconds of sleep, and
    // then the loop exits with successful false.
    while( ! ( successful = que.offer( response ) ) && ( retry < 10 ) )
    {
      try
      {
        // An interrupt only cuts this sleep short. The retry still counts and the loop goes on.
        Thread.sleep( 1000L );
      }
      catch( InterruptedException ignore )
      {
      }
      
      retry++;
    }
    
    if( ! successful )
    {
      throw new Exception( "Enqueue not successful: "+que.size()+" "+name );
    }
  }

  @Override
  public SerializedSQLLogObject dequeue(
    int
      timeoutInMillis )
    throws
      Exception
  {
    SerializedSQLLogObject
      response = null;
    
    try
    {
      // A timeout of zero or less makes poll return at once. The result is null when the queue is
      // empty, the timeout passes, or the wait is interrupted.
      response = que.poll( timeoutInMillis, TimeUnit.MILLISECONDS );
    }
    catch( InterruptedException ignore )
    {
    }
    
    return response;
  }

  @Override
  public ArrayList<SerializedSQLLogObject>
    flush()
    throws
      Exception
  {
    ArrayList<SerializedSQLLogObject>
      data = new ArrayList<SerializedSQLLogObject>();
    
    int
      rc = que.drainTo( data );
    
    // Callers must check for null, because an empty queue yields null instead of an empty list.
    if( rc <= 0 )
    {
      data = null;
    }
    
    return data;
  }
  
  @Override
  public String
    getName()
  {
    return name;
  }
  
  
  @Override
  public int
    getCount()
  {
    return que.size();
  }
}
