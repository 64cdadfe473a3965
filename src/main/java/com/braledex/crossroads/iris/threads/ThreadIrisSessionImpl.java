package com.braledex.crossroads.iris.threads;

import com.braledex.crossroads.iris.foundation.QueueStatusObject;
import com.braledex.crossroads.iris.foundation.StatusObject;

import java.util.ArrayList;

/**
 * Status view of a running IRIS instance. Only getStatus and getQueues declare exceptions.
 * getStartTime and getStartedTime are separate methods, so check which one a caller uses.
 */
public interface ThreadIrisSessionImpl
{
  void setStartCount(int count);
  int getStartCount();
  
  /**
   * Get basic status of current IRIS instance 
   * 
   * @return
   * @throws Exception
   */
  public ArrayList<StatusObject> getStatus() throws Exception;

  /**
   * Get a list of all the queues currently in IRIS
   * 
   * @return
   * @throws Exception
   */
  public ArrayList<QueueStatusObject> getQueues() throws Exception;

  /**
   * Get the database version
   * 
   * @return
   */
  public String getDBVersion();

  /**
   * Return the time stamp for when IRIS was started
   * 
   * @return
   */
  public long getStartTime();
  
  /**
   * Return when the current Iris instance started
   * 
   * @return
   */
  public long getStartedTime();
  
  /**
   * Shut down this IRIS instance
   */
  public void shutdown();
}
