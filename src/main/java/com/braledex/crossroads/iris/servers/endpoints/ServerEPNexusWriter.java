/*
 * Runs as a child thread that takes EPObjects from the input queue qin, registers each with the
 * session's return routes and puts its data onto a Nexus queue. Before sending, enqueue rewrites
 * the HTTP header to add X-Transaction-Id and X-Correlation-Id. The correlation header carries the
 * route index as hex, the form ServerEPNexusReader decodes from a reply's correlation ID. If the
 * dequeue returns nothing within 120 seconds, the client is recycled. A failed send is retried
 * once after a reconnect, and any other exception ends the loop, closes the client and shuts down
 * the parent.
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
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.nexus.client.NexusClient;

public class ServerEPNexusWriter extends ThreadChild {
    private ThreadEPSessionImpl te = null;
    /**
     * The source of outgoing requests; each dequeued object is also registered as the return route
     * for its reply.
     */
    private EPQueueImpl qin = null;
    
    private String nexushost = null;
    private int nexusport;
    private boolean nexusssl;
    private String nexusqueue = null;
    
    private NexusClient nc = null;

    public ServerEPNexusWriter(ThreadParentImpl ti, ThreadEPSessionImpl te, String name, String pi, EPQueueImpl qin, String nexushost, int nexusport, boolean nexusssl, String nexusqueue) {
        super(ti, name, pi);
        this.te = te;
        this.qin = qin;
        
        this.nexushost = nexushost;
        this.nexusport = nexusport;
        this.nexusssl = nexusssl;
        this.nexusqueue = nexusqueue;
    }
    
    public void run() {
        try {
            this.setPriority(Thread.MAX_PRIORITY - 1);
        } catch(Exception ex) {
            ErrorLogger.log(ex.getMessage(), ex, null);
        }
        
        EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + this.getFullName() + ".");
        
        // A failed startup connect is ignored: nc stays null and enqueue connects lazily on the
        // first message.
        try {
            // initial connect on startup
            connect();
        } catch(Exception ex) {
        }
        
        while(!isEnd) {
            try {
                EPObject otcp = null;
                // Waits up to 120000 ms; null means nothing arrived, and the client connection is
                // then closed and reopened.
                otcp = qin.dequeue(120000);
                if(otcp != null) {
                    byte[] data = otcp.getData();
                    // Objects with null or empty data are logged with their return-queue index and
                    // dropped without registering a route.
                    if(data != null && data.length > 0) {
                        otcp.setTCPWriteTime(System.currentTimeMillis());
                        // setReturnRoute stores the object in the session and returns its key,
                        // which travels with the payload as the correlation ID.
                        int idx = te.setReturnRoute(otcp);
                        
                        enqueue(ConvertTools.cvIntegerToBytes(idx), otcp);
                    } else {
                        ErrorLogger.log("Null data received: " + otcp.getReturnQueueIndex(), null, null);
                    }
                } else {
                    disconnect();
                    connect();
                }
            } catch(InterruptedException ex) {            
            } catch(Exception ex) {
                ErrorLogger.log(ex.getMessage(), ex, null);
                isEnd = true;
            }
        }
        disconnect();
        shutdownParent();
    }
    
    /**
     * Builds the outgoing bytes by splicing two headers into the HTTP message, then sends them,
     * falling back to the unmodified data.
     */
    private final void enqueue(byte[] correlationId, EPObject otcp) throws Exception {
        if(nc == null) {
            connect();
        }
        
        byte[] bout = null;
        // A parse failure, or a null or empty header, leaves bout null, so the original data is
        // sent unchanged.
        try {
            HTTPParser parser = new HTTPParser(otcp.getData());
            
            byte[] bhead = parser.getRawHeader();
            if(bhead != null && bhead.length > 0) {
                // The last byte of the raw header is dropped before the two headers and a closing
                // CRLF are appended.
                byte[] bhead_ = new byte[bhead.length - 1];
                System.arraycopy(bhead, 0, bhead_, 0, bhead_.length);
                
                // append transaction and correlation headers to the request header
                String shead = StringTools.toString(bhead_) + "X-Transaction-Id" + ": " + otcp.getMessageMap() + "\r\n" + "X-Correlation-Id" + ": " + StringTools.unpackHex(correlationId) + "\r\n" + "\r\n";
                
                bhead = StringTools.toByteArray(shead);
                // Without a body the rebuilt header alone is sent; otherwise header and body are
                // concatenated into one array.
                if(parser.getRawBody() == null) {
                    bout = bhead;
                } else {
                    bout = new byte[bhead.length + parser.getRawBody().length];
                    System.arraycopy(bhead, 0, bout, 0, bhead.length);
                    System.arraycopy(parser.getRawBody(), 0, bout, bhead.length, parser.getRawBody().length);
                }
            }
        } catch(Exception ex) {
        }
            
        try {
            // On a failed send it disconnects, sleeps 2 seconds, reconnects and sends once more; a
            // second failure propagates to run, which ends the thread.
            nc.enqueue(nexusqueue, bout == null ? otcp.getData() : bout);
        } catch(Exception ex) {
            try { this.disconnect(); Thread.sleep(2000); } catch(InterruptedException ex2) { }
            connect();
            nc.enqueue(nexusqueue, bout == null ? otcp.getData() : bout);
        }
    }
    
    private final void disconnect() {
        try { nc.close(); } catch(Exception ex) { }
        nc = null;
    }
    /**
     * Closes any existing client first; on failure it sleeps 2 seconds before rethrowing to the
     * caller.
     */
    private final void connect() throws Exception {
        if(nc != null) {
            try { 
                nc.close(); 
            } catch(Exception ex) { 
            }
        }
        try {
            nc = new NexusClient(nexushost, nexusport, nexusssl);
        } catch(Exception ex) {
            try { Thread.sleep(2000); } catch(Exception ex2) { }
            throw ex;
        }
    }
}
