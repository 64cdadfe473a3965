/*
 * Holds the two settings of a retrieval key, an integer position and a codepage name, as passed.
 */
package com.braledex.crossroads.iris.gui.objects;

public class RetrievalKey
{
	private int position;
	private String codepage;
	
	public RetrievalKey (int position, String codepage)
	{
		this.position = position;
		this.codepage = codepage;
	}
	
	public final int getPosition() { return position; }
	public final String getCodepage() { return codepage; }
}
