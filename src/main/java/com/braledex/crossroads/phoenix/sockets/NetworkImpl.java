/*
 * Declares the connection operations that Network implements: timed reads, a zero-length
 * keep-alive probe, writes that either just send or report the outcome, and closing.
 */
package com.braledex.crossroads.phoenix.sockets;

/**
 * Outlines tcp connection class requirements.
 * 
 */
public interface NetworkImpl {
    public byte[] doInput(int wait) throws Exception;

    /**
     * In Network, timeouts come back as an error code in the returned message instead of a null
     * result.
     */
    public TCPMessage doInput(int timeoutFirstRead, int timeoutSubsequent) throws Exception;

    public void testZeroLength() throws Exception;

    public void doOutput(byte[] data) throws Exception;

    public void close();
    
    public NetworkOutputObject doOutput(byte[] data, boolean wantsError, boolean isSynchronized) throws Exception;

}
