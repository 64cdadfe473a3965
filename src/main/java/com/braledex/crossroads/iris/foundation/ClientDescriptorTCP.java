/*
 * Wraps an accepted socket as a framed TCP connection, passing 0 plus the initial type and length
 * to Network, and tracks first and last activity, read attempts and messages read. doInput calls
 * the inherited two-timeout read and, only for a non-null message with a negative error code,
 * stamps it with this connection's reference and the wrapped transmission counter and refreshes
 * the last-active time.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.sockets.Network;
import com.braledex.crossroads.phoenix.sockets.TCPMessage;

import java.net.Socket;

public class ClientDescriptorTCP extends Network
{
    private long firstActive;
    private long lastActive;
    private volatile int transmissionCount;
    private volatile int loopCount;
  
    public ClientDescriptorTCP(Socket sd, String ref,long firstActive, int initTyp, int initLen)
        throws Exception
    {
        super(sd, 0, initTyp, initLen, ref);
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

    public final TCPMessage doInput()
        throws Exception
    {
        TCPMessage otcp = null;
        incrementLoopCount();
        
        // Fixed timeouts of 5000 and 10000 are passed on; the loop count was already bumped, so it
        // counts attempts even when this read throws or returns null.
        otcp = doInput(5000, 10000);
        if ((otcp != null) && (otcp.getError() < 0))
        {
            incrementTransmissionCount();
            otcp.setReference(getReference());
            otcp.setCounter(Integer.toString(getTransmissionCount()));
            lastActive = System.currentTimeMillis();
        }
    
        return otcp;
    }

    public final void doOutput(byte[] data)
        throws Exception
    {
        super.doOutput(data);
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
        // Wraps to 0 after 9999, matching the HTTP descriptor's counter range.
        if (transmissionCount > ClientReference.MAX_TRANSMISSION_COUNT) {
            transmissionCount = 0;
        }
    }
  
    public final void resetLoopCount()
    {
        loopCount = 0;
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
