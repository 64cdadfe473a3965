/*
 * Runs as a child thread that pulls messages from a named queue on a Nexus server through
 * NexusClient and sends each one back to the return queue of the request it answers. For type
 * "http" it takes the HTTP correlation ID, packs it from hex into bytes and converts those to an
 * integer key. That key is looked up in the session's return routes (te). The route object is then
 * filled with the reply and queued at its return-queue index. A dequeue that yields nothing within
 * 120 seconds causes a reconnect, while any other exception ends the loop, closes the client and
 * shuts down the parent.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ReturnRouteObject;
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

public class ServerEPNexusReader extends ThreadChild {
    private ThreadEPSessionImpl te = null;
    /**
     * Indexed by ReturnRouteObject.getReturnQueueIndex(); a null slot or an index outside the
     * array ends the thread through the generic catch.
     */
    private EPQueueImpl[] arr_q_ws_return = null;
    
    /**
     * Only "http", compared case-insensitively, produces a routing key; any other value leaves idx
     * at -1 for the route lookup.
     */
    private String type = null;
    
    private String nexushost = null;
    private int nexusport;
    private boolean nexusssl;
    private String nexusqueue = null;
    
    /**
     * Null until the first dequeue or connect, and reset by disconnect so the next dequeue
     * reconnects lazily.
     */
    private NexusClient nc = null;
    
    public ServerEPNexusReader(ThreadParentImpl ti, ThreadEPSessionImpl te, String name, String pi, EPQueueImpl[] arr_q_ws_return, String type, String nexushost, int nexusport, boolean nexusssl, String nexusqueue) {
        super(ti, name, pi);
        this.te = te;
        this.arr_q_ws_return = arr_q_ws_return;
        
        this.type = type;
        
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
        
        while(!isEnd) {
            try {
                byte[] msg = null;
                // Waits up to 120000 ms; a null result is handled below as an idle or lost
                // connection, not as an error.
                msg = dequeue(120000);
                if(msg != null) {
                    // idx stays -1 when the type is not http or when parsing fails, because the
                    // parse exception is logged and not rethrown, so the lookup still runs with
                    // -1.
                    int idx = -1;
                    if(type.equalsIgnoreCase("http")) {
                        try {
                            HTTPParser parser = new HTTPParser(msg);
                            String ref = parser.getCorrelationID();
                            // This mirrors the writer's encoding: there the route index goes
                            // through cvIntegerToBytes and then unpackHex, and here the header
                            // text goes back through packHex and then cvBytesToInteger.
                            byte[] correlationId = StringTools.packHex(ref);
                            idx = ConvertTools.cvBytesToInteger(correlationId);
                        } catch(Exception ex) {
                            ErrorLogger.log(ex.getMessage(), ex, null);
                        }
                    }
                    
                    ReturnRouteObject ro = te.getReturnRoute(idx);
                    if(ro == null) {
                        throw new Exception("Return queue not found: " + msg.length + StringTools.unpackHex(msg));
                    }
                    int idx_q_return = ro.getReturnQueueIndex();
                    if(idx_q_return == -1) {
                        throw new Exception("Return queue is null: " + msg.length + StringTools.unpackHex(msg));
                    }
                    
                    EPQueueImpl q = arr_q_ws_return[idx_q_return];
                    if(q == null) {
                        throw new Exception("Return queue not available: " + msg.length + StringTools.unpackHex(msg));
                    }
                    
                    // The route object is itself the EPObject that carried the request, so it is
                    // reused as the reply carrier with the new data.
                    EPObject to = (EPObject) ro;
                    to.setTCPReadTime(System.currentTimeMillis());
                    to.setData(msg);

                    q.enqueue(to);
                } else {
                    // If connect fails here it sleeps 2 seconds and throws, which reaches the
                    // generic catch and ends the thread.
                    disconnect();
                    connect();
                }
            } catch(InterruptedException ex) {            
            } catch(Exception ex) {
                // Every exception except an interrupt ends the loop, including missing routes and
                // failed reconnects; interrupts are swallowed so the loop keeps going.
                ErrorLogger.log(ex.getMessage(), ex, null);
                isEnd = true;
            }
        }
        disconnect();
        shutdownParent();
    }
    
    private final byte[] dequeue(int waittime) throws Exception {
        if(nc == null) {
            connect();
        }
        return nc.dequeue(nexusqueue, waittime);
    }
    private final void disconnect() {
        // Close errors are ignored, and when nc is already null the resulting NullPointerException
        // is swallowed as well.
        try { nc.close(); } catch(Exception ex) { }
        nc = null;
    }
    /**
     * Closes any existing client before opening a new one; on failure it holds the caller for 2
     * seconds before the exception propagates.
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
