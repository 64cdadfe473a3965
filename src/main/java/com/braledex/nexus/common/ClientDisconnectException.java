package com.braledex.nexus.common;

/**
 * This is happening when the client disconnects normally.
 */

public class ClientDisconnectException extends Exception {

  /**
   * Carries no message; the exception type alone signals the disconnect.
   */
  private static final long serialVersionUID = 976869740998447870L;
    
}
