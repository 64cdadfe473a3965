/*
 * Runs as a child thread that reads responses from the TCP connection and delivers each one to the
 * queue of the request it answers. A four-byte routing key at keyPos is decoded according to cp,
 * either as decimal digits or as a binary integer, and is looked up in the session's return
 * routes. A route whose return index is -1 and whose user agent starts with "ServerSPTCPReader"
 * gets a new ResponseObject sent to a named start-point queue. Other routes get the data set on
 * the route object and are queued in arr_q_ws_return. Disconnects, empty reads, repeated idle
 * timeouts without echo, and errors end the loop, after which the network is closed and the parent
 * informed.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ReturnRouteObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.ClientDisconnectException;
import com.braledex.crossroads.phoenix.sockets.NetworkImpl;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;

public class ServerEPTCPClientReader extends ThreadChild {
    private ThreadEPSessionImpl te = null;
    
    /**
     * The same Network instance the writer uses; this thread closes it when its loop ends.
     */
    private NetworkImpl ni = null;
    private EPQueueImpl[] arr_q_ws_return = null;
    /**
     * Keyed by the text after the last '-' in a route's user agent.
     */
    private HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response = null;
    
    /**
     * Only used here for the debug log line.
     */
    private String type = null;
    /**
     * When true, an idle timeout probes the link with testZeroLength instead of counting toward
     * the idle limit.
     */
    private boolean echo = false;
    
    private int keyPos = 0;
    private String cp = null;
    
    /**
     * Counts consecutive read timeouts, is reset on any data, and ends the thread when it reaches
     * 2.
     */
    private int idleCount = 0;

    public ServerEPTCPClientReader(ThreadParentImpl ti, ThreadEPSessionImpl te, String name, String pi, NetworkImpl ni, EPQueueImpl[] arr_q_ws_return, HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response, String type, boolean echo, int keyPos, String cp) {
        super(ti, name, pi);
        this.te = te;
        this.ni = ni;
        this.arr_q_ws_return = arr_q_ws_return;
        this.hmap_q_startpoint_response = hmap_q_startpoint_response;
        
        this.type = type;
        this.echo = echo;
        
        this.keyPos = keyPos;
        this.cp = cp;
    }
    
    public void run() {
        try {
            this.setPriority(Thread.MAX_PRIORITY - 1);
        } catch(Exception ex) {
            ErrorLogger.log(ex.getMessage(), ex, null);
        }
        
        EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");
        
        if(type != null && type.length() > 0) {
            EventLogger.debug("Using " + type + " for thread " + "[" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");
        }
        while(!isEnd) {
            try {
                byte[] data = null;
                // Waits up to 120000 ms; null means a timeout, and an empty array is treated as
                // the peer having closed.
                data = ni.doInput(120000);
                if(data != null && data.length > 0) {
                    idleCount = 0;
                    
                    // The key is always four bytes starting at keyPos; data shorter than keyPos +
                    // 4 makes arraycopy throw, which the generic catch logs before ending the
                    // thread.
                    byte[] bidx_ = new byte[4];
                    System.arraycopy(data, keyPos, bidx_, 0, bidx_.length);
                    
                    int idx = -1;
                    // Text keys are read as decimal digits. For example, Cp037 bytes F0 F0 F4 F2
                    // give "0042", so idx is 42, and UTF-8 "0042" also gives 42. Non-digit text
                    // throws NumberFormatException, which ends the thread.
                    if(cp.equalsIgnoreCase("EBCDIC") || cp.equalsIgnoreCase("Cp037")) {
                        String idx_ = StringTools.fromCp037ByteArray(bidx_);
                        idx = Integer.parseInt(idx_);
                    } else if(cp.equalsIgnoreCase("UTF-8") || cp.equalsIgnoreCase("UTF8")) {
                        String idx_ = StringTools.toString(bidx_);
                        idx = Integer.parseInt(idx_);
                    } else {
                        // Any other cp value treats the four bytes as a binary integer.
                        idx = ConvertTools.cvBytesToInteger(bidx_);
                    }
                    
                    ReturnRouteObject ro = te.getReturnRoute(idx);
                    if(ro == null) {
                        throw new Exception("Return queue not found: " + data.length + StringTools.unpackHex(data));
                    }
                    
                    int idx_q_return = ro.getReturnQueueIndex();
                    // Start-point routes carry no index into arr_q_ws_return; the target queue
                    // name is taken from the user agent instead, so "ServerSPTCPReader-A-B"
                    // selects "B".
                    if(idx_q_return == -1 && ro.getUserAgent().startsWith("ServerSPTCPReader")) {
                        String userAgent = ro.getUserAgent();
                        int n = userAgent.lastIndexOf("-");
                        String qnam = userAgent.substring(n + 1);
                        
                        ResponseQueueImpl q = hmap_q_startpoint_response.get(qnam);
                        if(q == null) {
                            throw new Exception("Return queue not available: " + data.length + StringTools.unpackHex(data));
                        }

                        EPObject to = (EPObject) ro;
                        // The read time is stamped on the route before its timing fields are
                        // copied into the response.
                        to.setTCPReadTime(System.currentTimeMillis());

                        // The new ResponseObject copies the route's request metadata and timings,
                        // and the raw response bytes are its last argument.
                        ResponseObject oresp = new ResponseObject(
                                false, 
                                to.getHost(), 
                                0, 
                                to.getCompression(), 
                                to.getReference(), 
                                to.getCounter(), 
                                to.getNode(), 
                                false, 
                                false, 
                                false, 
                                to.getRequestTime(), 
                                to.getTimeoutTime(), 
                                to.getTCPWriteTime(), 
                                to.getTCPReadTime(), 
                                to.getRequestTransformationStartsTime(), 
                                to.getRequestTransformationEndsTime(), 
                                to.getResponseTransformationStartsTime(), 
                                to.getResponseTransformationEndsTime(), 
                                to.getHostReference(), 
                                to.getHostResponse(), 
                                to.getIp(), 
                                to.getPort(), 
                                to.getUserAgent(), 
                                to.getURI(), 
                                to.getMethod(), 
                                to.getRequestedWith(), 
                                to.getCorrelationId(), 
                                to.getMessageId(), 
                                to.getMessageSequence(), 
                                to.getReturnQueue(), 
                                to.getDSPParameters(), 
                                null, 
                                to.getCookies(), 
                                null, 
                                data
                        );
                        
                        q.enqueue(oresp);
                    } else {
                        // A -1 index on a route that is not a start-point route cannot be
                        // delivered.
                        if(idx_q_return == -1) {
                            throw new Exception("Return queue is null: " + data.length + StringTools.unpackHex(data));
                        }

                        EPQueueImpl q = arr_q_ws_return[idx_q_return];
                        if(q == null) {
                            throw new Exception("Return queue not available: " + data.length + StringTools.unpackHex(data));
                        }

                        EPObject to = (EPObject) ro;
                        to.setTCPReadTime(System.currentTimeMillis());
                        to.setData(data);

                        q.enqueue(to);
                    }
                } else if(data != null) {
                    isEnd = true;
                } else {
                    // A null result is a timeout; without echo, two timeouts in a row (about 240
                    // seconds idle) end the thread, and the supervisor then rebuilds the
                    // connection.
                    if(echo) {
                        ni.testZeroLength();
                    } else {
                        idleCount++;
                        if(idleCount >= 2) {
                            isEnd = true;
                        }
                    }
                }
            } catch(InterruptedException ex) {
            } catch(ClientDisconnectException ex) {
                // A client disconnect ends the thread without logging.
                isEnd = true;
            } catch(SocketException ex) {
                // String.valueOf turns a null message into "null", so the comparisons below cannot
                // throw.
                String errmsg = String.valueOf(ex.getMessage());
                // These messages match ordinary connection closes, so they are not logged, but the
                // thread still ends.
                if(errmsg.equalsIgnoreCase("Connection reset") 
                    || errmsg.equalsIgnoreCase("Socket closed") 
                    || errmsg.equalsIgnoreCase("Socket is closed") 
                    || errmsg.equalsIgnoreCase("Software caused connection abort: recv failed")) {
                    
                } else {
                    ErrorLogger.log(ex.getMessage(), ex, null);
                }
                isEnd = true;
            } catch(IOException ex) {
                String errmsg = String.valueOf(ex.getMessage());
                if(errmsg.equalsIgnoreCase("Stream closed")) {

                } else {
                    ErrorLogger.log(ex.getMessage(), ex, null);
                }
                isEnd = true;
            } catch(Exception ex) {
                // Missing routes, unavailable queues and bad keys all land here: they are logged
                // and the thread ends.
                ErrorLogger.log(ex.getMessage(), ex, null);
                isEnd = true;
            }
        }
        // Closing the network after the loop also stops the writer's use of the socket, and
        // shutdownParent informs ServerEPTCPClient so it can rebuild.
        ni.close();
        shutdownParent();
    }
}
