/*
 * Holds an id, an int type code and a length, all set once in the constructor and read through
 * final getters.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.io.Serializable;

public class VaryLengthDefinition implements Serializable
{
	/**
	 * Keep this value unchanged so that stored serialized instances still read back.
	 */
	private static final long serialVersionUID = 8348920414477299792L;
	
    private String id;
    private int    type;
    private int    length;

    public VaryLengthDefinition( String id,  int type, int length )
    {
        this.id = id;
        this.type = type;
        this.length = length;
    }

    public final String getId()
    {
        return this.id;
    }

    public final int getType()
    {
        return this.type;
    }

    public final int getLength()
    {
        return this.length;
    }
}
