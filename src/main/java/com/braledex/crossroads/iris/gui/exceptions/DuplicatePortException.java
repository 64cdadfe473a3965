/*
 * Checked exception that carries only a caller-supplied message, with no cause attached.
 */
package com.braledex.crossroads.iris.gui.exceptions;

public class DuplicatePortException
    extends Exception {
    
	private static final long serialVersionUID = -7229901191780191230L;

	public DuplicatePortException(String message)
    {
        super(message);
    }
}
