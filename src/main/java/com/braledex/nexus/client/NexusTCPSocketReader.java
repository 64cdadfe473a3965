package com.braledex.nexus.client;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.nexus.common.ClientDisconnectException;
import com.braledex.nexus.common.NetworkImpl;
import com.braledex.nexus.common.ThreadChildImpl;
import com.braledex.nexus.common.ThreadParentImpl;

import java.io.IOException;
import java.net.SocketException;

/**
 * A {@code NexusTCPSocketReader} instance, reads data from server.
 * 
 */
public class NexusTCPSocketReader extends Thread implements ThreadChildImpl {

	/**
	 * Volatile so that shutdown() called from another thread is seen by the read loop.
	 */
	private volatile boolean isEnd;
	
	private ThreadParentImpl ti;
	
	private NetworkImpl ni;
	
	private NexusQueueManagerImpl qmi;
	
	private String socketID;
	
	/** Last queue that received data, reused while the reference matches. */
	private NexusQueueImpl lqi;
	
	/**
	 * Constructs a {@code NexusTCPSocketReader}.
	 * @param ti implemented by parent thread
	 * @param ni to read data
	 * @param qmi to send data from read
	 * @param socketID socket identifier
	 */
	protected NexusTCPSocketReader(ThreadParentImpl ti, NetworkImpl ni, NexusQueueManagerImpl qmi, String socketID) {
		isEnd = false;
		this.ti = ti;
		this.ni = ni;
		this.qmi = qmi;
		this.socketID = socketID;
	}
	
	/**
	 * Starts the socket reader.
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("TCPSocketReader-"+socketID+"-"+Thread.currentThread().getId());
		try {
			while (!isEnd) {
				byte[] data = ni.doInput();
				if (data != null) {
                    // The frame's bytes 42 to 77 hold the 36-character reference that names the
                    // reply queue, each byte taken as one char. A frame shorter than 78 bytes
                    // throws here, outside the inner try, and ends the reader through the outer
                    // catch.
                    char[] cuuid = new char[36];
                    for (int i=0;i<cuuid.length;i++) {
                    	cuuid[i] = (char)data[42+i];
                    }
                    String ref = new String(cuuid);
                    try {
                        // Consecutive frames for the same queue skip the lookup. The comparison
                        // ignores case, but acquire is given the reference exactly as read.
                        if (lqi == null || !ref.equalsIgnoreCase(lqi.getName())) {
        	                lqi = qmi.acquire(ref);
                        }
        	            // If acquire returned null, the exception is logged and the frame dropped.
        	            // lqi then stays null, so the next frame is looked up again.
        	            lqi.put(data);            	
                    } catch (Exception ex) {
   						ErrorLogger.log(ex.getMessage(), ex, null);
                    }
				} else {
                    // doInput returns null when the wait timed out with no data. A zero-length
                    // frame is then sent to probe the connection, which reconnects a client
                    // socket.
                    ni.testZeroLength();
				}
			}
		} catch (ClientDisconnectException cde) {
		} catch (SocketException ex) {
			// String.valueOf turns a null message into "null". The listed messages are ordinary
			// closes and are not logged.
			String errmsg = String.valueOf(ex.getMessage());
			if (errmsg.equalsIgnoreCase("Connection reset") ||
				errmsg.equalsIgnoreCase("Socket closed") ||
				errmsg.equalsIgnoreCase("Socket is closed") ||
				errmsg.equalsIgnoreCase("Software caused connection abort: recv failed")) {
			} else {
			    ErrorLogger.log(ex.getMessage(), ex, null);
		    }
		} catch (IOException ex) {
			String errmsg = String.valueOf(ex.getMessage());
			if (errmsg.equalsIgnoreCase("Stream closed")) {
			} else {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}	
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		} finally {
			// The parent is told of the shutdown however the loop ends, including a disconnect.
			ti.callbackShutdown(0);
		}
	}
	
	/**
	 * Test is socket reader shutdown.
	 * @return true if shutdown, otherwise false
	 */
	public boolean isShutdown() {
		return isEnd;
	}
	
	@Override
	public void shutdown() {
		isEnd = true;
		// The interrupt is sent besides the flag, for a thread waiting in an interruptible call.
		interrupt();
	}

}
