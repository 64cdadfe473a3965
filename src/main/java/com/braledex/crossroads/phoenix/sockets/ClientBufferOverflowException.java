/*
 * Checked exception with no state beyond its serialization id.
 */
package com.braledex.crossroads.phoenix.sockets;

public class ClientBufferOverflowException
  extends Exception
{
  private static final long serialVersionUID = -1147639617950884043L;
}
