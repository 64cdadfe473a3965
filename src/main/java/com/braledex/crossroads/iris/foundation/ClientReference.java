/*
 * Builds the text identifiers for connections and messages from a timestamp plus counters,
 * zero-padding numbers with getNumber. Every shared SimpleDateFormat field is used only inside a
 * synchronized static method, so all formatting runs under the class lock.
 */
package com.braledex.crossroads.iris.foundation;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
* Utilities to create reference numbers.
* A connection reference (DDDHHrrsssss) consists of the Julian day, the hour,
* a 2 digit restart counter and a 5 digit connection counter.
*/

public class ClientReference
{
    private static final SimpleDateFormat JULIAN_DAY = new SimpleDateFormat("DDDHH");
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyDDDHHmmssSSS");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");
    private static final SimpleDateFormat TIME_FORMAT_MILLIS = new SimpleDateFormat("HHmmssSSS");
    private static final String ZEROS = "000000";
    
    public static final int MAX_TRANSMISSION_COUNT = 9999;
    public static final int MAX_RUNNING = 99999;
    public static final int MAX_RESTART = 99;
 
    private static final synchronized String getJulianDay(long tstm)
    {
        return JULIAN_DAY.format(new Date(tstm));
    }

    public static final String getNumber(int number, int width)
    {
        String text = Integer.toString(number);

        // Pads with leading zeros up to width, e.g. getNumber(7, 5) gives "00007"; numbers already
        // at or over the width come back unchanged.
        if (text.length() < width)
            return ZEROS.substring(0, width-text.length()).concat(text);
        return text;
    }

    public static final String getReference(long tstm, int restartCount, int runningNumber)
    {
        // Day-of-year and hour "04513", restart 3 and running number 42 give "045130300042",
        // twelve characters while the counters stay within MAX_RESTART and MAX_RUNNING.
        return new StringBuilder(getJulianDay(tstm)).append(getNumber(restartCount, 2)).append(getNumber(runningNumber, 5)).toString();
    }
    
    public static final synchronized String getInternalReference(long tstm, int threadNumber, int differentiator)
    {
        // Fixed prefix 999, then HHmmss, a two-digit thread number and a one-digit differentiator:
        // 14:05:09 with thread 7 and differentiator 2 gives "999140509072".
        return new StringBuilder(getNumber(999, 3)).append(TIME_FORMAT.format(tstm)).append(getNumber(threadNumber, 2)).append(getNumber(differentiator, 1)).toString();
    }

    
    public static final synchronized String getInternalReference2(long tstm)
    {
        return new StringBuilder(getNumber(999, 3)).append(TIME_FORMAT_MILLIS.format(tstm)).toString();
    }    
    
    public static final String getReversalReference(long tstm, int restartCount, int runningNumber)
    {
        String ref = getReference(tstm, restartCount, runningNumber);
        // Replaces the first three characters, the day of year, with 998 while keeping hour,
        // restart and running number.
        return new StringBuilder("998").append(ref.substring(3)).toString();
    }

    public static final synchronized String getReference(long tstm, int seq)
    {
        // Pattern yyDDDHHmmssSSS is fourteen characters, followed by a dash and the unpadded
        // sequence, so seq 5 ends the reference with "-5".
        return new StringBuilder(TIMESTAMP_FORMAT.format(tstm)).append("-").append(Integer.toString(seq)).toString();
    }  
}
