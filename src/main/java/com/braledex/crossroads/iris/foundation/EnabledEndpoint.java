/*
 * Keeps a list of endpoint names plus one flag for whether any endpoint is inactive. getInstance
 * hands out a single shared object, created on its first call; the public constructor can still
 * make separate instances.
 */
package com.braledex.crossroads.iris.foundation;

import java.util.ArrayList;

public class EnabledEndpoint
{

	private volatile ArrayList<String> aendpoint;
	private volatile boolean hasInactiveEndpoint;

	private static EnabledEndpoint INSTANCE;

	public EnabledEndpoint()
	{
		aendpoint=new ArrayList<String>();
		hasInactiveEndpoint=false;
	}

	/**
	 * Duplicate and null names are both accepted.
	 */
	public final synchronized void addEndpoint(String endpoint)
	{
		aendpoint.add(endpoint);
	}

	public final synchronized void setHasInactiveEndpoint(boolean hasInactiveEndpoint)
	{
		this.hasInactiveEndpoint=hasInactiveEndpoint;
	}

	/**
	 * Linear scan using equals, so matching is exact and case-sensitive.
	 */
	public final boolean isEndpoint(String endpoint)
	{
		return aendpoint.contains(endpoint);
	}
	
	public final boolean hasInactiveEndpoint()
	{
		return hasInactiveEndpoint;
	}
	
	public static final synchronized EnabledEndpoint getInstance()
	{
		if (INSTANCE==null)
		{
			INSTANCE=new EnabledEndpoint();
		}
		return INSTANCE;
	}

}
