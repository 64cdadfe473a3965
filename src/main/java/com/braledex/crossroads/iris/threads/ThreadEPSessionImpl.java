/*
 * Declares storing a return route under an int index and fetching it back by that index.
 */
package com.braledex.crossroads.iris.threads;

import com.braledex.crossroads.iris.foundation.ReturnRouteObject;

public interface ThreadEPSessionImpl
{
  public int setReturnRoute(ReturnRouteObject ro);
  public ReturnRouteObject getReturnRoute(int idx);
}
