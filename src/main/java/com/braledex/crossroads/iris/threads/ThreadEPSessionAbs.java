/*
 * Keeps a ring of 8192 slots holding return-route objects: setReturnRoute stores one in the next
 * free slot and returns that slot's index, and getReturnRoute hands the object back and frees the
 * slot.
 */
package com.braledex.crossroads.iris.threads;

import com.braledex.crossroads.iris.foundation.ReturnRouteObject;

public abstract class ThreadEPSessionAbs extends ThreadChild implements ThreadEPSessionImpl
{
  public static final int ARRAY_SIZE = 8192;
  private volatile ReturnRouteObject[] respObj = null;
  private volatile int respObjCnt;
  
  // Class constructor
  public ThreadEPSessionAbs(ThreadParentImpl ti, String name, String pi)
  {
    super(ti, name, pi);
    respObj = new ReturnRouteObject[ARRAY_SIZE];
    // Starting at -1 makes the first call's increment land on slot 0.
    respObjCnt = -1;    
  }
  
  @Override
  public final int setReturnRoute(ReturnRouteObject ro)
  {
    int resp = -1;
    respObjCnt++;
    
    if (respObjCnt >= respObj.length) respObjCnt = 0;

    while (respObj[respObjCnt] != null)
    {
      respObjCnt++;
      
      // When the scan passes the end, entries whose timeout time is more than two minutes (120000
      // ms) old are cleared, then the scan restarts at slot 0.
      if (respObjCnt >= respObj.length)
      {
        long now = System.currentTimeMillis();
        respObjCnt = 0;
        
        while (respObjCnt < respObj.length)
        {
          if (respObj[respObjCnt] != null && (now - respObj[respObjCnt].getTimeoutTime()) > (2 * 60 * 1000))
          {
            respObj[respObjCnt] = null;
          }
          
          respObjCnt++;
        }
        
        respObjCnt = 0;
      }
    }
    
    // Set the return route object into this position
    respObj[respObjCnt] = ro;
    resp = respObjCnt;
        
    return resp;
  }
  
  @Override
  public final ReturnRouteObject getReturnRoute(int idx)
  {
    ReturnRouteObject ro = respObj[idx];
    // Clearing frees the slot for reuse, so a second call with the same index returns null.
    respObj[idx] = null;
    return ro;
  }
}
