/*
 * Runs one TCP startpoint: the constructor creates two internal string queues and an initialized
 * Server for the configured IP and port, and run() starts a fixed set of worker threads and then
 * parks until shutdown. The workers are one acceptor, one disconnect thread, 50 readers and 10
 * writers; readers take the endpoint-request, parser and comms-log queues, writers the
 * startpoint-response, comms-log and summary queues, and all share the internal reader and
 * disconnect queues. The main thread wakes every 60 seconds or when callbackShutdown() notifies
 * it, rechecks isEnd, and on exit calls shutdownParent().
 */
package com.braledex.crossroads.iris.servers.startpoints;

import com.braledex.crossroads.iris.foundation.Server;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCPImpl;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueue;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.servers.startpoints.tcp.ServerSPTCPAcceptor;
import com.braledex.crossroads.iris.servers.startpoints.tcp.ServerSPTCPDisconnect;
import com.braledex.crossroads.iris.servers.startpoints.tcp.ServerSPTCPReader;
import com.braledex.crossroads.iris.servers.startpoints.tcp.ServerSPTCPWriter;
import com.braledex.crossroads.iris.tables.IPValidTableImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.util.ArrayList;

/**
 * A TCP startpoint. Our TCP interface is designed to:
 *
 * <ul>
 *  <li>provide multiple reader and writer threads.
 *  <li>provide multiple acceptor threads - one per interface and port.
 * </ul>
 */
public class ServerSPTCP extends ThreadChild implements ThreadParentImpl
{
    /* Application reference */
    private int refCount;

    /* All required queues */
    private EPQueueImpl q_endpoint_request;
    private HTTPQueueImpl q_parser_in;
    /**
     * Writers receive this queue itself; readers are given only its name.
     */
    private ResponseQueueImpl q_startpoint_response;
    private CommsLogQueueImpl q_comms_log;
    private StringQueueImpl q_summary;

    /* Configuration information */
    private String localIP;
    /**
     * Passed with localIP to the Server built in initializeConstruct().
     */
    private int localPort;

    /**
     * initTyp and initLen are handed unchanged to each acceptor thread.
     */
    private int initTyp;
    private int initLen;

    private String channelURL;
    private String channelIdentTree;
    private String channelMessageType;
    private String channelCcsid;
    private int channelTimeout;

    /* Web service */
    private ArrayList<ServerWSImpl> wsrequest;
    private WebWorkflowTableImpl wc;
    private WebServiceTableImpl wi;

    /* Message ident tree */
    private MessageIdentTableImpl mid;
    private MIMETableImpl mt;

    /* Socket registry */
    private SocketRegistryTCPImpl si;
    private IPValidTableImpl ip;

    /* Instance information */
    private String name_instance;

    /* wait */
    private long sleepTime;
    /**
     * Created in run(), not the constructor, so callbackShutdown() needs run() to have started;
     * before that the synchronized block would lock on null and throw NullPointerException.
     * volatile makes the reference set by run() visible to the thread calling callbackShutdown().
     */
    private volatile Object notifyObject;

    /* Server */
    private Server server;

    /* Threads */
    private ServerSPTCPAcceptor[] srv_acceptor;
    /**
     * Each thread field or array stays null until initializeThreads() fills it, which is how that
     * method tells a group has already been started.
     */
    private ServerSPTCPDisconnect srv_disconnect;
    private ServerSPTCPReader[] srv_reader;
    private ServerSPTCPWriter[] srv_writer;

    /* Thread queues */
    private StringQueueImpl q_tcp_reader;
    /**
     * Given to the disconnect thread and to every reader and writer; q_tcp_reader goes to the
     * acceptors, readers and writers.
     */
    private StringQueueImpl q_tcp_disconnect;

    /* Constants */
    public static final long LONG_SLEEP = 60000L;
    /**
     * These sizes fix the pool: 1 acceptor, 50 readers and 10 writers, plus one disconnect thread,
     * giving 62 worker threads per startpoint.
     */
    public static final int MAX_ACCEPTOR_THREADS = 1;
    public static final int MAX_READER_THREADS = 50;
    public static final int MAX_WRITER_THREADS = 10;


    /**
     * Simple constructor - record all parameters and then
     * call initializeConstruct() to action the construction.
     *
     * @param ti
     * @param localIP
     * @param localPort
     * @param name
     * @param pi
     */
    public ServerSPTCP(ThreadParentImpl ti,String name,String pi,int refCount,
    	EPQueueImpl q_endpoint_request,
    	HTTPQueueImpl q_parser_in,
    	ResponseQueueImpl q_startpoint_response,
    	CommsLogQueueImpl q_comms_log,
    	StringQueueImpl q_summary,
    	String localIP,int localPort,int initTyp,int initLen,
        String channelURL,String channelIdentTree,
        String channelMessageType,String channelCcsid,int channelTimeout,
        ArrayList<ServerWSImpl> wsrequest,
        WebWorkflowTableImpl wc,WebServiceTableImpl wi,
        MessageIdentTableImpl mid,MIMETableImpl mt,
        SocketRegistryTCPImpl si,
        IPValidTableImpl ip,
        String name_instance)
        throws Exception
    {
        super(ti,name,pi);

        // Passed on to each acceptor thread.
        this.refCount = refCount;

        this.q_endpoint_request = q_endpoint_request;
        this.q_parser_in = q_parser_in;
        this.q_startpoint_response = q_startpoint_response;
        this.q_comms_log = q_comms_log;
        this.q_summary = q_summary;

        this.localIP = localIP;
        this.localPort = localPort;

        this.initTyp = initTyp;
        this.initLen = initLen;

        this.channelURL = channelURL;
        this.channelIdentTree = channelIdentTree;
        this.channelMessageType = channelMessageType;
        this.channelCcsid = channelCcsid;
        this.channelTimeout = channelTimeout;

        this.wsrequest = wsrequest;

        this.wc = wc;
        this.wi = wi;

        this.mid = mid;
        this.mt = mt;

        this.si = si;
        this.ip = ip;

        this.name_instance = name_instance;

        // Runs inside the constructor, so a failure creating or initializing the Server is thrown
        // from the constructor and no ServerSPTCP is returned.
        initializeConstruct();
    }


    /**
     * The thread itself.
     */
    @Override
    public void run()
    {
        /* Set priority */
        try
        {
            setPriority(9);
        }

        catch (Exception ex)
        {
            ErrorLogger.log(ex.getMessage(),ex,null);
        }

        /* Start the thread */
        EventLogger.debug("Thread started: ["+Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");

        /* Main wait consumer */
        notifyObject = new Object();

        /* Start all of our threads */
        try
        {
            // If this throws part-way, threads already started keep running while isEnd is set, so
            // run() skips the wait loop and goes straight to shutting down the parent.
            initializeThreads();
        }

        catch (Exception ex)
        {
            ErrorLogger.log(ex.getMessage(),ex,null);
            isEnd = true;
        }

        /* Wait until shutdown */
        while (!isEnd)
        {
            try
            {
                // Reset each pass; the wait ends on callbackShutdown()'s notify or after 60000 ms
                // (one minute), whichever comes first, and then isEnd is checked again.
                sleepTime = LONG_SLEEP;

                synchronized (notifyObject)
                {
                    try
                    {
                        // An interrupt is swallowed and simply leads to the next isEnd check.
                        notifyObject.wait(sleepTime);
                    }

                    catch (InterruptedException ex)
                    {
                    }
                }
            }

            catch(Exception ex)
            {
                ErrorLogger.log(ex.getMessage(),ex,null);
            }
        }

        /* Shutdown */
        shutdownParent();
    }


    /**
     * Create the thread queues and initialize the TCP server.
     *
     * @throws Exception
     */
    private final void initializeConstruct() throws Exception
    {
        /*
         * Reader queues.
         */
        q_tcp_reader = new StringQueue("TCPReader");
        q_tcp_disconnect = new StringQueue("TCPDisconnect");

        /*
         * Server to the TCP start point.
         */
        server = new Server(localIP,localPort,200,60000,
            getName(),false,null,null,null);

        // Done during construction so the Server exists and is initialized before run() starts any
        // acceptor thread with it.
        server.initialize();
    }


    /**
     * Initialize and start the acceptor, disconnect, reader and writer
     * threads.
     */
    private final void initializeThreads() throws Exception
    {
        // n is the index of the first '-' in the server name, and substring(n+1) keeps what
        // follows it; for a name such as "SP-7001" the first acceptor is named "Accept-7001-0".
        // With no '-', n is -1 and the whole name is used.
        int n,i;
        String threadName;

        /* Unique part of the name */
        n = server.getName().indexOf("-");

        /*
         * Start the acceptor thread.
         */
        if (srv_acceptor==null)
        {
            srv_acceptor = new ServerSPTCPAcceptor[MAX_ACCEPTOR_THREADS];

            for (i=0;i<srv_acceptor.length;i++)
            {
                threadName = "Accept-"+server.getName().substring(n+1)+"-"+Integer.toString(i);

                // Each acceptor gets the reader queue as a one-element array, together with the
                // socket registry and the IP-valid table.
                srv_acceptor[i] = new ServerSPTCPAcceptor(this,threadName,getFullName(),name_instance,
                    server,initTyp,initLen,
                    refCount,
                    new StringQueueImpl[]{q_tcp_reader},si,ip);

                srv_acceptor[i].start();
            }
        }

        /*
         * Start the disconnect thread.
         */
        if (srv_disconnect==null)
        {
            // Only one disconnect thread is created, so its name has no index suffix.
            threadName = "Disconnect-"+server.getName().substring(n+1);

            srv_disconnect = new ServerSPTCPDisconnect(this,threadName,getFullName(),q_tcp_disconnect,si);
            srv_disconnect.start();
        }

        /*
         * Start reader threads.
         */
        if (srv_reader==null)
        {
            srv_reader = new ServerSPTCPReader[MAX_READER_THREADS];

            for (i=0;i<srv_reader.length;i++)
            {
                threadName = "Reader-"+server.getName().substring(n+1)+"-"+Integer.toString(i);

                // Every reader shares the same queues, channel settings, web-service tables and
                // socket registry; only the thread name differs.
                srv_reader[i] = new ServerSPTCPReader(this,threadName,getFullName(),
                    q_endpoint_request,
                    q_parser_in,
                    q_comms_log,
                    q_tcp_disconnect,
                    q_tcp_reader,
                    q_startpoint_response.getName(),
                    channelURL,channelIdentTree,channelMessageType,channelCcsid,channelTimeout,
                    wsrequest,wc,wi,
                    mid,mt,
                    si);

                srv_reader[i].start();
            }
        }

        /*
         * Start writer threads.
         */
        if (srv_writer==null)
        {
            srv_writer = new ServerSPTCPWriter[MAX_WRITER_THREADS];

            for (i=0;i<srv_writer.length;i++)
            {
                threadName = "Writer-"+server.getName().substring(n+1)+"-"+Integer.toString(i);

                // Writers share the response, comms-log, disconnect, reader and summary queues, so
                // any writer may take any response.
                srv_writer[i] = new ServerSPTCPWriter(this,threadName,getFullName(),
                    q_startpoint_response,q_comms_log,q_tcp_disconnect,q_tcp_reader,
                    q_summary,
                    channelMessageType,channelCcsid,
                    wsrequest,wc,wi,
                    si);

                srv_writer[i].start();
            }
        }
    }


    /**
     * Only the main wait is interrupted. That wait is here.
     */
    @Override
    public void callbackShutdown(int id)
    {
        // The id is ignored; this wakes the main wait exactly as the no-argument form does.
        callbackShutdown();
    }


    /**
     * Interrupt the waits.
     */
    @Override
    public void callbackShutdown()
    {
        // notify() wakes the run() thread waiting on this object but does not set isEnd, so the
        // loop ends only if isEnd is already true when it rechecks; otherwise it waits another
        // minute.
        synchronized (notifyObject)
        {
            notifyObject.notify();
        }
    }
}
