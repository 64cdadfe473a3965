package com.braledex.nexus.common;

/**
 * This interface declares the events of a thread
 * on the parent side.
 */

public interface ThreadParentImpl {
  // Trigged when a child dies in an exceptional situation.
  public void callbackShutdown(int hashCode);
}
