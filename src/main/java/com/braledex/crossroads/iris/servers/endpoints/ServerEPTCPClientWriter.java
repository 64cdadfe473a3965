/*
 * Runs as a child thread that drains a queue of outgoing objects and writes each one's bytes to a
 * network connection. For each message it asks the session for a return-route index, encodes that
 * index according to the configured code page, and copies it into the message at keyPos before
 * output. When the queue yields nothing it can probe the link, and a disconnect or unexpected
 * error ends the loop. After the loop the connection is closed and the parent is asked to shut
 * down.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.ClientDisconnectException;
import com.braledex.crossroads.phoenix.sockets.NetworkImpl;

import java.io.IOException;
import java.net.SocketException;

public class ServerEPTCPClientWriter extends ThreadChild{
	
	/**
	 * Session asked for a return-route index for every message written.
	 */
	private ThreadEPSessionImpl te = null;
	private NetworkImpl ni = null;
	private EPQueueImpl qin = null;
	
	private boolean echo = false;
	/**
	 * Byte offset in each outgoing message where the encoded route index is written; the message
	 * needs room for the whole key there, otherwise arraycopy throws and the writer stops.
	 */
	private int keyPos = 0;
	/**
	 * Code page name that picks the key encoding: EBCDIC or Cp037, UTF-8 or UTF8, or the raw
	 * integer bytes for any other name.
	 */
	private String cp = null;
	
	public ServerEPTCPClientWriter(ThreadParentImpl ti, ThreadEPSessionImpl te, String name, String pi, NetworkImpl ni, EPQueueImpl qin, boolean echo, int keyPos, String cp){
		super(ti, name, pi);
		this.te = te;
		this.ni = ni;
		this.qin = qin;
		this.echo = echo;
		this.keyPos = keyPos;
		this.cp = cp;
	}
	
	public void run() {
		
		try {
			// NORM_PRIORITY is 5, so this asks for priority 9; if that is refused, the failure is
			// only logged and the thread still runs.
			this.setPriority(Thread.NORM_PRIORITY + 4);
			
		}catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
		// print a start message
		EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
		
		// the main routine (a continuous loop)
		while (!isEnd) {
			// An interrupt during the wait is swallowed and the loop re-checks isEnd, so only
			// isEnd stops this thread.
			try {
				
				// ************************************************
				// ************************************************ | input data (query) - take an object and process it
				// ************************************************

				EPObject otcp = null;
				// A null result means nothing arrived within the 120000 wait, which leads to the
				// echo branch below.
				otcp = qin.dequeue(120000);
				if(otcp != null) {
					
					byte[] data = otcp.getData();
					
					if(data != null && data.length > 0) {
						
						// Stamped before routing and writing, so it marks when the write began.
						otcp.setTCPWriteTime(System.currentTimeMillis());
						
						int idx = te.setReturnRoute(otcp);	// where do I send it back to?
						
						byte[] bidx_ = null;
						
						// Both text encodings first build a String from the index bytes via
						// ConvertTools with length 4, then convert it to bytes, so the key length
						// depends on the branch taken.
						if(cp.equalsIgnoreCase("EBCDIC") || cp.equalsIgnoreCase("Cp037")) {
							String idx_ = ConvertTools.cvIntegerToAlpha(ConvertTools.cvIntegerToBytes(idx), 4);
							bidx_ = StringTools.toCp037ByteArray(idx_);
							
						}else if(cp.equalsIgnoreCase("UTF-8") || cp.equalsIgnoreCase("UTF8")) {
							String idx_ = ConvertTools.cvIntegerToAlpha(ConvertTools.cvIntegerToBytes(idx), 4);
							bidx_ = StringTools.toByteArray(idx_);
							
						}else {
							bidx_ = ConvertTools.cvIntegerToBytes(idx);		// the route index as a coded key
							
						}
						
						// the route key is written into the message at keyPos
						System.arraycopy(bidx_, 0, data, keyPos, bidx_.length);
						
						ni.doOutput(data);
						
					}else {
						// Missing or empty payloads are not sent; the return queue index is logged
						// so the source can be traced.
						ErrorLogger.log("Null data received: " + otcp.getReturnQueueIndex(), null, null);
						
					}
					
				}else {
					if(echo) {
						ni.testZeroLength();	// do an echo check if nothing to do
					}
				}
				
			}catch(InterruptedException e) {
				// do nothing
				
			}catch(ClientDisconnectException ex) {		// from the NetworkImpl - exit if it is gone
				// A client disconnect is an expected end, so the loop stops without logging.
				isEnd = true;
				
			}catch(SocketException ex) {
				String errmsg = ex.getMessage();
				// These messages are ordinary ways for a peer to drop the link, so they end the
				// writer without logging; any other socket error is logged first.
				if(	"Connection reset".equalsIgnoreCase(errmsg) ||
					"Socket closed".equalsIgnoreCase(errmsg) ||
					"Socket is closed".equalsIgnoreCase(errmsg) ||
					"Software caused connection abort: recv failed".equalsIgnoreCase(errmsg)) {
					
				}else {
					ErrorLogger.log(ex.getMessage(), ex, null);
				}
				isEnd = true;
			
			}catch(IOException ex) {
				String errmsg = ex.getMessage();
				// A closed stream ends the loop silently; other I/O errors are logged, then also
				// end it.
				if("Stream closed".equalsIgnoreCase(errmsg)) {
					
				}else {
					ErrorLogger.log(ex.getMessage(), ex, null);
				}
				isEnd = true;
				
			}catch(Exception ex) {
				
				ErrorLogger.log(ex.getMessage(), ex, null);
				isEnd = true;
			}

		}
		
		// Every way out of the loop reaches this point, so the connection is closed before the
		// parent shutdown runs.
		ni.close();
		shutdownParent();
	}
}
