package com.braledex.crossroads.iris.threads;

/**
 * ThreadChild.shutdownParent calls callbackShutdown(id) when its id is 0 or more, otherwise
 * callbackShutdown().
 */
public interface ThreadParentImpl
{  
  /**
   * Return the current thread full name
   * 
   * @return
   */
  public String getFullName();
  
  /**
   * Callback reference so that objects can be returned to the
   * necessary office so that it becomes available for use.
   *
   * @param id
   */
  public void callbackShutdown(int id);

  /**
   * Callback reference so that parent can be automatically notified 
   * that shutdown was called on a child.
   */
  public void callbackShutdown();
}
