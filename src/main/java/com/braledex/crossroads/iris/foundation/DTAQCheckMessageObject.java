/*
 * Holds a reference, a return queue name, raw payload bytes and a DSP-message flag, each set once
 * in the constructor; getData returns the stored array itself, not a copy.
 */
package com.braledex.crossroads.iris.foundation;

public class DTAQCheckMessageObject
{

	private String rrno;
	private String rtnque;
	private byte[] bdata;
	private boolean isDSPMessage;

	public DTAQCheckMessageObject(String rrno, String rtnque, byte[] bdata, boolean isDSPMessage)
	{
		this.rrno=rrno;
		this.rtnque=rtnque;
		this.bdata=bdata;
		this.isDSPMessage=isDSPMessage;
	}
	
	public final String getReference()
	{
		return rrno;
	}

	public final String getReturnQueue()
	{
		return rtnque;
	}

	public final byte[] getData()
	{
		return bdata;
	}

	public final boolean isDSPMessage()
	{
		return isDSPMessage;
	}

}
