/*
 * Declares what a web-service server exposes: engine and channel names, its parser, a preferred
 * response, and lifecycle and inspection methods such as start, shutdown, isAlive and
 * getStackTrace.
 */
package com.braledex.crossroads.iris.servers.core;

import com.braledex.fenghuang.core.ProprietaryInterface;

public interface ServerWSImpl {

	public String getEngineName();

	public String getChannelName();

	public ProprietaryInterface getParser();

	public StackTraceElement[] getStackTrace();

	public long getId();

	public String getName();

	public String getParentName();

	public boolean isAlive();

	public void start();

	public void shutdown();

	public String getPreferredResponse();

}
