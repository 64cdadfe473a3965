/*
 * Wraps an accepted socket as an HTTP server connection and tracks its activity: first and last
 * activity times, read attempts (loop count) and messages read (transmission count). doInput reads
 * one message through the inherited read, and when its error code is negative stamps it with this
 * connection's reference, the wrapped transmission counter and node "0", and refreshes the
 * last-active time. Callers can reset the loop count; the transmission count only wraps.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.net.Socket;

public class ClientDescriptorHTTP extends HTTPServer
{
    private long firstActive;
    private long lastActive;    
    private boolean isVirgin;  
    private volatile int transmissionCount;
    private volatile int loopCount;
    
    public ClientDescriptorHTTP(Socket sd, String ref, String path, int max, RoutingTableImpl ri, long firstActive)
    {
        super(sd, ref, path, max, ri);
        this.firstActive = firstActive;
        lastActive = firstActive;
        transmissionCount = 0;
        loopCount = 0;
        isVirgin =true;
    }

    public final long getFirstActive()
    {
       return firstActive;
    }

    public final long getLastActive()
    {
        return lastActive;
    }
    
    public final HTTPMessage doInput(int concurrent_connection, int timeout_firstread, int timeout_subsequent, int timeout_transaction)
        throws Exception
    {
        HTTPMessage ohttp = null;
        // The loop count rises before the read, so it counts attempts, including reads that throw.
        incrementLoopCount();
        ohttp = read(concurrent_connection, timeout_firstread, timeout_subsequent, timeout_transaction);
        // Only a negative error code counts as a message read; otherwise the message is returned
        // unstamped and the counters, times and virgin flag stay unchanged.
        if (ohttp.getError() < 0)
        {
            isVirgin = false;
            incrementTransmissionCount();
            ohttp.setReference(getReference());
            ohttp.setCounter(Integer.toString(getTransmissionCount()));
            ohttp.setNode("0");
            lastActive = System.currentTimeMillis();
        }

        return ohttp;
    }

    public final void doOutput(byte[] data)
        throws Exception
    {
        write(data);
    }

    public final int getTransmissionCount()
    {
        return transmissionCount;
    }
  
    public final int getLoopCount()
    {
        return loopCount;
    }

    private final void incrementLoopCount()
    {
        loopCount++;
    }
  
    private final void incrementTransmissionCount()
    {
        transmissionCount++;
        // Wraps after MAX_TRANSMISSION_COUNT: the increment from 9999 gives 10000, which resets to
        // 0, so the stamped counter stays within four digits.
        if (transmissionCount > ClientReference.MAX_TRANSMISSION_COUNT)
            transmissionCount = 0;
    }

    public final void resetLoopCount()
    {
        loopCount = 0;
    }

    /**
     * True until the first doInput whose message has a negative error code.
     */
    public final boolean isVirgin()
    {
        return isVirgin;
    }
  
    public final void setSocketLinger(boolean linger, int seconds)
        throws Exception
    {
        super.setSocketLinger(linger, seconds);
    }

    public final void destroy()
    {
        close();
    }
}
