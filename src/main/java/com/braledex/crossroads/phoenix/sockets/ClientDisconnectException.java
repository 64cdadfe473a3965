/*
 * Checked exception carrying nothing but its serialization id.
 */
package com.braledex.crossroads.phoenix.sockets;

public class ClientDisconnectException
		extends Exception
{
	private static final long serialVersionUID = 976869740998447870L;

}
