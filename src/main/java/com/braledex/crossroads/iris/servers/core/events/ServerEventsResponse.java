/*
 * Empty result type for futures that run event rule actions.
 */
package com.braledex.crossroads.iris.servers.core.events;

public class ServerEventsResponse
{
  public ServerEventsResponse()
  {
  }
}
