package com.braledex.crossroads.iris.threads;

/**
 * Shutdown sets a flag and interrupts; isShutdown reports that flag.
 */
public interface ThreadChildImpl
{
  /**
   * Has the thread been shut down
   * 
   * @return isEnd
   */
  public boolean isShutdown();
    
  /**
   * Set the isEnd member to TRUE and interrupt the thread
   */
  public void shutdown();
  
  /**
   * Gets it's parent name
   * 
   * @return
   */
  public String getParentName();
}
