package com.braledex.crossroads.phoenix.sockets;

/**
 * Class to send an object for data returned from incoming connection stream.
 * 
 */
public class TCPMessage {
    private byte[] data;
    private String reference;
    private String counter;
    private int error;

    // error information
    public static final int ERROR_NO_ERROR = -1;
    public static final int ERROR_TIMEOUT_HEADER = 1;
    public static final int ERROR_TIMEOUT_DATA = 2;
    public static final int ERROR_TIMEOUT_PARTIAL_READ = 3;
    public static final int ERROR_UNEXPECTED_DATA = 4;
    public static final int ERROR_ABOVE_SIZE_LIMIT = 5;

    /**
     * A message built from data alone always reports ERROR_NO_ERROR.
     */
    public TCPMessage(byte[] data) {
        // The array is kept as given, not copied.
        this.data = data;
        this.error = TCPMessage.ERROR_NO_ERROR;
    }

    /**
     * Constructs the TCP message object.
     * @param data data stored as byte array
     * @param error TCPMessage.ERROR_*
     */
    public TCPMessage(byte[] data, int error) {
        this.data = data;
        this.error = error;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final void setReference(String reference) {
        this.reference = reference;
    }

    public final void setCounter(String counter) {
        this.counter = counter;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Null until setReference is called. The same holds for getCounter.
     */
    public final String getReference() {
        return this.reference;
    }

    public final String getCounter() {
        return this.counter;
    }

    public final int getError() {
        return this.error;

    }
}
