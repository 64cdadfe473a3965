package com.braledex.crossroads.iris.servers.logger;

import com.braledex.crossroads.phoenix.sockets.Network;

/**
 * Remote logging helper.
 */
public class RemoteLogHelper {
    
    /** ip address to write to */
    private String ip;
    
    /** port to write to */
    private int port;
    
    /** is SSL enabled */
    private boolean ssl;
    
    /** instance of network */
    private Network nw;
    
    /**
     *  constructor
     * @param ip ip address to write to
     * @param port port to write to
     * @param ssl is SSL enabled
     */
    protected RemoteLogHelper(String ip, int port, boolean ssl) {
    	this.ip = ip;
    	this.port = port;
    	this.ssl = ssl;
    }
    
    /**
     * initialize
     */
    protected final void initialize() {
    	// Any earlier connection is closed before reconnecting. Connect errors are swallowed, so
    	// callers see a failure only through sendMessage.
    	try {
			if (nw != null) {
				nw.close();
			}
			nw = new Network(ip, port, null, -1, ssl, 
					16, 4, true);
			nw.connect();
    	} catch (Exception ex) { }
    }
    
    /**
     * send message to remote log
     * @param bdata message in bytes to send to remote
     * @return true if successful | false if unsuccessful
     */
    protected final boolean sendMessage(byte[] bdata) {
    	boolean isSuccess = false;
    	try {
    		// The connection is opened lazily. If it cannot be made, the send returns false
    		// instead of throwing.
    		if (nw == null) {
    			initialize();
    		}
    		nw.doOutput(bdata);
    		isSuccess = true;
    	} catch (Exception ex) { }
    	return isSuccess;
    }
    
    /**
     * shutdown connection
     */
    protected final void shutdown() {
    	// After shutdown, the next sendMessage opens a new connection.
    	if (nw != null) {
			nw.close();
		}
    	nw = null;
    }
}
