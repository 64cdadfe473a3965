/*
 * Holds a fixed snapshot of an HTTP client's address, reference, activity times and counters;
 * times are kept as epoch milliseconds and rendered as text only when read.
 */
package com.braledex.crossroads.iris.foundation;

import java.text.SimpleDateFormat;

public class ClientInfoHTTP
{
    private String ip;
    private int port;
    private long firstActive;
    private long lastActive; 
    private int transmissionCount;
    private int loopCount;
    private String reference;
    /**
     * One formatter shared by all instances; the pattern renders
     * year-month-day-hour.minute.second.millis in the JVM's default time zone.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS");

    public ClientInfoHTTP(String ip, int port, String reference, long firstActive, long lastActive, int transmissionCount, int loopCount)
    {
        this.ip = ip;
        this.port = port;
        this.reference = reference;
        this.firstActive = firstActive;
        this.lastActive = lastActive;
        this.transmissionCount = transmissionCount;
        this.loopCount = loopCount;
    }

    public final String getRemoteIP()
    {
        return ip;
    }

    public final int getRemotePort()
    {
        return port;
    }

    public final String getReference()
    {
        return reference;
    }

    public final String getFirstActive()
    {
        // Boxing the long lets format(Object) treat it as milliseconds since the epoch.
        return DATE_FORMAT.format(Long.valueOf(firstActive));
    }

    public final String getLastActive()
    {
        return DATE_FORMAT.format(Long.valueOf(lastActive));
    }

    public final int getTransmissionCount()
    {
        return transmissionCount;
    }

    public final int getLoopCount()
    {
        return loopCount;
    }
}
