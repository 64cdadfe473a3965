package com.braledex.nexus.common;

/**
 * This interface declares two main kinds of events of a thread
 * on the child side.
 */

public interface ThreadChildImpl {
  public void interrupt(); // an input/output blocking operation.
  public boolean isAlive();
  public void shutdown(); // graceful shutdown.
}
