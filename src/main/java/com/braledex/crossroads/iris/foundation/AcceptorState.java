/*
 * Counts connections per remote address in sixty per-second slots, keyed by IP and indexed by the
 * second-of-minute of the timestamp passed in. The single instance is created lazily by
 * getInstance, and setConnection returns false on every call.
 */
package com.braledex.crossroads.iris.foundation;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

/**
* A singelton class that holds frequencies of socket connections over a rolling 60 second clock.
*/

public class AcceptorState
{
    private ConcurrentHashMap<String, int[]> hmap;
    private static SimpleDateFormat  SECONDS = new SimpleDateFormat("ss");
    private static AcceptorState INSTANCE = null;
    
    private AcceptorState()
    {
        hmap = new ConcurrentHashMap<String, int[]>();
    }

    public final boolean setConnection(String ip, long tstm)
    {
        int[] iarray = hmap.get(ip);
        if (iarray == null)
            iarray = new int[60];
        // Formats the timestamp as its two-digit seconds field, so a time at 10:15:37 gives 37 and
        // slot 37 is incremented; the value is 0 to 59, matching the array length.
        int now = Integer.parseInt(SECONDS.format(tstm));
          
        iarray[now]++;
                
        hmap.put(ip, iarray);
        
        return false;
    }
        
    public final static AcceptorState getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new AcceptorState();
        return INSTANCE;
    }
}
