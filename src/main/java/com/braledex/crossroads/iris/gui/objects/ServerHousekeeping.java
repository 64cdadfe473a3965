/*
 * Holds three housekeeping settings, a continue flag and two integer limits, stored as given with
 * no range checks.
 */
package com.braledex.crossroads.iris.gui.objects;

public class ServerHousekeeping
{
	private boolean cont;
	private int maxsize;
	private int maxlog;
	
	public ServerHousekeeping (boolean cont, int maxsize, int maxlog)
	{
		this.cont = cont;
		this.maxsize = maxsize;
		this.maxlog = maxlog;
	}
	
	public boolean isContinue () { return cont; }
	public int getMaximumFileSize () { return maxsize; }
	public int getMaximumLogCount () { return maxlog; }
}
