/*
 * Supervises one outgoing TCP connection. It opens a Network to the remote address, starts a
 * ServerEPTCPClientWriter and a ServerEPTCPClientReader on it, and rebuilds the whole set whenever
 * either child stops. The children receive this object as both their parent and their session
 * (te). callbackShutdown notifies the monitor the loop waits on, so the loop can re-check the
 * children before its sleep runs out. A failed connect is retried after about 10 seconds; while
 * both children run, the loop re-checks every 60 seconds. Once isEnd is set, both children are
 * shut down and the parent is informed.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadEPSessionAbs;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.sockets.Network;

import java.util.HashMap;

public class ServerEPTCPClient extends ThreadEPSessionAbs implements ThreadParentImpl, ThreadEPSessionImpl {
    private EPQueueImpl q_tcp_request = null;
    private EPQueueImpl[] arr_q_ws_response = null;
    /**
     * Keyed by queue name and passed to the reader, which uses it for replies to start-point
     * routes.
     */
    private HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response = null;
    
    private String type = null;
    
    private String remoteIp = null;
    private int remotePort = 0;
    
    private String localIp = null;
    private int localPort = 0;
    private boolean ssl = false;
    
    /**
     * Passed unchanged to each new Network instance.
     */
    private int initTyp = 0;
    private int initLen = 0;
    
    private boolean echo = false;
    
    /**
     * Offset of the routing key in incoming data; handed to both children.
     */
    private int keyPos = 0;
    private String cp = null;
    
    /**
     * Null means no live connection; the next loop pass opens a new one.
     */
    private Network nw = null;
    
    private ServerEPTCPClientReader reader = null;
    private ServerEPTCPClientWriter writer = null;
    
    /**
     * Set before every wait. wait(0) would block until notified, but every path that reaches the
     * wait sets this to SHORT_SLEEP or LONG_SLEEP first.
     */
    private long sleepTime = 0L;
    /**
     * Created in run and used as the monitor for the loop's timed wait and for callbackShutdown's
     * notify.
     */
    private volatile Object notifyObject = null;
    
    public static final long LONG_SLEEP = 60000;
    public static final long SHORT_SLEEP = 10000;
    public static final long DELAY_SLEEP = 200;
    
    public ServerEPTCPClient(ThreadParentImpl ti, String name, String pi, EPQueueImpl q_tcp_request, EPQueueImpl[] arr_q_ws_response, HashMap<String, ResponseQueueImpl> hmap_q_startpoint_response, String type, String remoteIp, int remotePort, String localIp, int localPort, boolean ssl, int initTyp, int initLen, boolean echo, int keyPos, String cp) {
        super(ti, name, pi);
        this.q_tcp_request = q_tcp_request;
        this.arr_q_ws_response = arr_q_ws_response;
        this.hmap_q_startpoint_response = hmap_q_startpoint_response;
        
        this.type = type;
        
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        
        this.localIp = localIp;
        this.localPort = localPort;
        this.ssl = ssl;
        
        this.initTyp = initTyp;
        this.initLen = initLen;
        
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
        
        // Must exist before the loop, because callbackShutdown synchronizes on it.
        notifyObject = new Object();
        
        EventLogger.info("Thread " + this.getFullName() + " serving connection to " + remoteIp + ":" + Integer.toString(remotePort) + ".");
        
        while(!isEnd) {
            try {
                if(nw == null) {
                    // Children left over from a dropped connection are stopped before a new
                    // connection is tried.
                    if(reader != null) {
                        reader.shutdown(); reader = null;
                    }
                    if(writer != null) {
                        writer.shutdown(); writer = null;
                    }
                    
                    // 200 ms pause before every connect attempt, so failures retry at least that
                    // far apart.
                    try { Thread.sleep(DELAY_SLEEP); } catch(InterruptedException ex) { }
                    
                    nw = new Network(remoteIp, remotePort, localIp, localPort, ssl, initTyp, initLen, false);
                    
                    try {
                        nw.connect();
                    } catch(Exception ex) {
                        nw = null;
                        ErrorLogger.log("Connect failed: " + remoteIp.trim() + ":" + Integer.toString(remotePort) + " bind: " + (localIp == null ? "default" : localIp) + ":" + Integer.toString(localPort), ex, null);
                        // A failed connect leaves nw null and waits 10 seconds before the next
                        // attempt.
                        sleepTime = SHORT_SLEEP;
                    }
                }
                
                if(nw != null) {
                    // This is a half-broken pair: exactly one child exists, or one has shut down
                    // while the other still runs. For example, if the reader hit end-of-stream but
                    // the writer is alive, both are stopped, the socket is closed, and the next
                    // pass reconnects.
                    if((reader == null && writer != null) || (reader != null && writer == null) || (reader != null && reader.isShutdown() && writer != null && !writer.isShutdown()) || (reader != null && !reader.isShutdown() && writer != null && writer.isShutdown())) {
                        if(reader != null) {
                            try {
                                reader.shutdown();
                                try { Thread.sleep(DELAY_SLEEP); } catch(InterruptedException ex) { }
                            } catch(Exception ex) {
                            }
                            reader = null;
                        }
                        if(writer != null) {
                            try {
                                writer.shutdown();
                                try { Thread.sleep(DELAY_SLEEP); } catch(InterruptedException ex) { }
                            } catch(Exception ex) {
                            }
                            writer = null;
                        }
                        if(nw != null) {
                            nw.close();
                            nw = null;
                        }
                        continue;
                    } else if(reader != null && reader.isShutdown() && writer != null && writer.isShutdown()) {
                        reader = null;
                        writer = null;
                        if(nw != null) {
                            nw.close();
                            nw = null;
                        }
                        continue;
                    } else if(reader == null && writer == null) {
                        writer = new ServerEPTCPClientWriter(this, this, Thread.currentThread().getName() + "-Writer", this.getFullName(), nw, q_tcp_request, echo, keyPos, cp);
                        writer.start();
                        reader = new ServerEPTCPClientReader(this, this, Thread.currentThread().getName() + "-Reader", this.getFullName(), nw, arr_q_ws_response, hmap_q_startpoint_response, type, echo, keyPos, cp);
                        reader.start();
                        continue;
                    } else {
                        // Both children are healthy, so the loop only checks again after 60
                        // seconds or when notified.
                        sleepTime = LONG_SLEEP;
                    }
                }
                
                synchronized(notifyObject) {
                    try {
                        notifyObject.wait(sleepTime);
                    } catch(InterruptedException ex) { }
                }
            } catch(Exception ex) {
                // Errors here are logged and the loop keeps running, unlike the children, which
                // stop on errors.
                ErrorLogger.log(ex.getMessage(), ex, null);
            }
        }
        
        // On exit only the children are shut down before the parent is informed.
        if(reader != null) {
            reader.shutdown();
        }
        if(writer != null) {
            writer.shutdown();
        }
        
        shutdownParent();
    }
    
    public final ServerEPTCPClientReader getServerTCPReader() {
        return reader;
    }
    public final ServerEPTCPClientWriter getServerTCPWriter() {
        return writer;
    }

    /**
     * The id is ignored; any child's callback just wakes the supervision loop.
     */
    public void callbackShutdown(int id) {
        callbackShutdown();
    }
    public void callbackShutdown() {
        synchronized(notifyObject) {
            notifyObject.notify();
        }
    }
}
