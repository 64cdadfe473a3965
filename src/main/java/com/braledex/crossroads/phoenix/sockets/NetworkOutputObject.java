package com.braledex.crossroads.phoenix.sockets;

/**
 * Class to output more information to the calling method to retry transmitting
 * the data in case of failure.
 * 
 */
public class NetworkOutputObject {
    /**
     * All three values are set only in the constructor, and no setters exist, so each instance
     * keeps the result it was built with.
     */
    private int size;
    private boolean isSuccess;
    private Exception ex;

    /**
     * Constructs the output object.
     * @param size length of the data sent
     * @param isSuccess true if the data was sent to the destination
     * @param ex the throwable exception
     */
    public NetworkOutputObject(int size, boolean isSuccess, Exception ex) {
        this.size = size;
        this.isSuccess = isSuccess;
        this.ex = ex;
    }

    /**
     * Gets the data size.
     */
    public final int getSize() {
        return size;
    }

    /**
     * Gets the status for the doOutput once the data is transmitted.
     * @return True if the data was sent to the destination.
     */
    public final boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Gets the exception.
     * @return Null if the first write attempt succeeded. 
     */
    public final Exception getException() {
        return ex;
    }

}
