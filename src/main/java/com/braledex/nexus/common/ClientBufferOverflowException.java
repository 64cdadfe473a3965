package com.braledex.nexus.common;

/**
 * Propagated when the client creates a buffer that exceeds the internal 
 * size limitation. In this case, it is dropped.
 */

public class ClientBufferOverflowException extends Exception {

  /**
   * Fixed so serialized instances stay compatible across builds.
   */
  private static final long serialVersionUID = -1147639617950884043L;
  
}
