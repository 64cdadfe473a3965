/*
 * Wraps a socket as a Network connection, passing 1 plus the initial type and length, and keeps
 * its own reference, activity times and counters. The counters and destroyed flag are accessed
 * through synchronized methods; destroy sets the flag before closing the socket.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.sockets.Network;

import java.net.Socket;

public class ClientSocketDescriptor extends Network
{
    private String ref;
    private long firstActive;
    private long lastActive;
    private volatile boolean isDestroyed = false;
    private volatile int transmissionCount;
    private volatile int loopCount;
  
    public ClientSocketDescriptor(Socket sd, String ref, long firstActive, int initTyp, int initLen)
        throws Exception
    {
        super(sd, 1, initTyp, initLen, ref);
        this.ref = ref;
        this.firstActive = firstActive;
        lastActive = firstActive;
        transmissionCount = 0;
        loopCount = 0;
    }

    public final long getFirstActive()
    {
        return firstActive;
    }

    public final long getLastActive()
    {
        return lastActive;
    }

    public final String getReference()
    {
        return ref;
    }
  
    public final byte[] doInput(int timeout_transaction)
        throws Exception
    {
        // Both counts rise before the read, so they count attempts, including reads that throw;
        // lastActive changes only when the read returns.
        incrementLoopCount();
        byte[] bdata = super.doInput(timeout_transaction);
        lastActive = System.currentTimeMillis();
        
        return bdata;
    }

    public final void doOutput(byte[] data)
        throws Exception
    {
        super.doOutput(data);
    }

    public final synchronized int getTransmissionCount()
    {
        return transmissionCount;
    }
  
    public final synchronized int getLoopCount()
    {
        return loopCount;
    }

    private final synchronized void incrementLoopCount()
    {
        loopCount++;
        transmissionCount++;
    }
  
    /**
     * Only the loop count is reset; the transmission count keeps growing and is not wrapped here.
     */
    public final synchronized void resetLoopCount()
    {
        loopCount = 0;
    }

    public final synchronized boolean isDestroyed()
    {
        return isDestroyed;
    }

    public final synchronized void destroy()
    {
        isDestroyed = true;
        close();
    }
}
