/*
 * Drains a response queue and puts each response's bytes onto one IBM MQ queue, carrying over the
 * response's correlation id, message id and sequence number. The constructor sets host, port,
 * channel and the optional user and CCSID on MQEnvironment, and connect() adds the SSL settings
 * there before opening the queue manager and output queue cached in qm and q. run() connects once,
 * then dequeues with a two-minute timeout, calling enqueue() per response and reconnecting after
 * each idle timeout. A failure that escapes enqueue() or a reconnect ends the loop, closes the
 * connection and shuts down the parent.
 */
package com.braledex.crossroads.iris.servers.startpoints;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.ServerSSLUtil;

import javax.net.ssl.SSLSocketFactory;

/**
 * Each MQ writer thread reads responses from its input queue and writes
 * the message data to an IBM MQ queue, optionally over SSL.
 */
public class ServerSPMQWriter extends ThreadChild
{
    /**
     * Queue that run() blocks on for the responses to forward.
     */
    private ResponseQueueImpl qin;

    private String mqmanager;
    private String mqqueue;
    private String mqqueuereturn;
    /**
     * Coded character set id; a negative value leaves both MQEnvironment.CCSID and each message's
     * characterSet at their defaults.
     */
    private int mqccsid;

    private String sslpath;
    private String sslpassword;
    private String sslcontext;
    private String sslsuite;


    /**
     * Cached queue manager and queue.
     */
    private MQQueueManager qm;
    /**
     * If either field is null, enqueue() calls connect() first; disconnect() sets both to null.
     */
    private MQQueue q;


    /**
     * Configure this with all the base MQ required variables, including
     * optional SSL settings.
     *
     * @param ti
     * @param name
     * @param pi
     * @param qin
     * @param mqhost
     * @param mqport
     * @param mqmanager
     * @param mqchannel
     * @param mquser
     * @param mqqueue
     * @param mqqueuereturn
     * @param mqccsid
     * @param sslpath
     * @param sslpassword
     * @param sslcontext
     * @param sslsuite
     */
    public ServerSPMQWriter(ThreadParentImpl ti, String name, String pi,
        ResponseQueueImpl qin,
        String mqhost,int mqport,String mqmanager,String mqchannel,String mquser,
        String mqqueue,String mqqueuereturn,int mqccsid,String sslpath,
        String sslpassword,String sslcontext,String sslsuite)
    {
        super(ti,name,pi);

        this.qin = qin;

        this.mqmanager = mqmanager;
        this.mqqueue = mqqueue;
        this.mqqueuereturn = mqqueuereturn;
        this.mqccsid = mqccsid;

        this.sslpath = sslpath;
        this.sslpassword = sslpassword;
        this.sslcontext = sslcontext;
        this.sslsuite = sslsuite;

        // MQEnvironment fields are static, so these values apply to every queue manager opened
        // afterwards in the process, including by other writer instances; the last constructor to
        // run sets them.
        MQEnvironment.hostname = mqhost;
        MQEnvironment.port = mqport;
        MQEnvironment.channel = mqchannel;

        // A null or empty user leaves MQEnvironment.userID as it was rather than clearing it.
        if (mquser!=null && mquser.length()>0)
        {
            MQEnvironment.userID = mquser;
        }

        if (mqccsid>=0)
        {
            MQEnvironment.CCSID = mqccsid;
        }
    }


    /**
     * The main thread to do the work.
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
        EventLogger.debug("Thread started: ["+Long.toString(Thread.currentThread().getId())+"] "+getFullName()+" "+MQEnvironment.getVersionNotice()+".");

        /* Start the queuemanager */
        try
        {
            // A failed first connect is only logged; qm stays null, so the first enqueue() tries
            // to connect again.
            connect();
        }

        catch (Exception ex)
        {
            ErrorLogger.log(ex.getMessage(),ex,null);
        }

        /* Do the work */
        while (!isEnd)
        {
            try
            {
                ResponseObject oresp = null;

                // Waits up to 120000 ms (two minutes); null means nothing arrived in that time.
                oresp = qin.dequeue(120000);

                if (oresp!=null)
                {
                    byte[] data = oresp.getData();

                    if (data!=null && data.length>0)
                    {
                        HTTPParser parser = new HTTPParser(data);

                        byte[] body = parser.getRawBody();

                        if (body==null || body.length==0)
                        {
                            body = StringTools.toByteArray(oresp.getHeader().get(0));
                        }

                        // The full response bytes are written with the response's ids; any
                        // exception from enqueue(), including a non-numeric sequence, reaches the
                        // catch blocks below and ends the thread.
                        enqueue(oresp.getCorrelationId(),oresp.getMessageId(),oresp.getMessageSequence(),data);
                    }

                    else
                    {
                        // A response with null or zero-length data is logged by its reference and
                        // skipped, with no MQ put.
                        ErrorLogger.log("Null data received: "+oresp.getReference(),null,null);
                    }
                }

                else
                {
                    /* Idle timeout - refresh the connection */
                    disconnect();
                    // Drops and reopens the connection after every idle two minutes; if the reopen
                    // throws, the catch blocks below end the thread.
                    connect();
                }
            }

            catch (InterruptedException ex)
            {
            }

            catch (MQException ex)
            {
                // MQ and other failures both stop the loop; the only retry is the single one
                // inside enqueue().
                ErrorLogger.log(ex.getMessage(),ex,null);
                isEnd = true;
            }

            catch (Exception ex)
            {
                ErrorLogger.log(ex.getMessage(),ex,null);
                isEnd = true;
            }
        }

        // Reached on every exit from the loop, so the queue manager is released before the parent
        // is told to shut down.
        disconnect();

        shutdownParent();
    }


    /**
     * This writes the data object to the specified MQ
     *
     * @param correlationId
     * @param messageId
     * @param messageSequence
     * @param bdata
     * @throws Exception
     */
    private final void enqueue(String correlationId,String messageId,String messageSequence,byte[] bdata) throws Exception
    {
        // Connects lazily, for example after a failed startup connect or a connect that set qm but
        // failed to open q.
        if (qm==null || q==null)
        {
            connect();
        }

        /* Write the message to the request queue here */
        MQMessage msg = new MQMessage();

        if (mqccsid>=0)
        {
            msg.characterSet = mqccsid;
        }

        // A null or empty return queue name leaves replyToQueueName unset.
        if (mqqueuereturn!=null && mqqueuereturn.length()>0)
        {
            msg.replyToQueueName = mqqueuereturn;
        }

        msg.backoutCount = 0;

        // Each id is optional: a null leaves the MQMessage default in place, otherwise
        // StringTools.packHex turns the string into the byte array assigned to the message field.
        if (correlationId!=null)
        {
            msg.correlationId = StringTools.packHex(correlationId);
        }

        if (messageId!=null)
        {
            msg.messageId = StringTools.packHex(messageId);
        }

        if (messageSequence!=null)
        {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which leaves
            // enqueue() before any put is tried.
            msg.messageSequenceNumber = Integer.parseInt(messageSequence);
        }

        msg.setDataOffset(0);

        msg.write(bdata);

        try
        {
        	/* stage 1 - first attempt */
            MQPutMessageOptions mqputo = new MQPutMessageOptions();
            // Default put options; any exception here, MQ or not, triggers exactly one reconnect
            // and retry below.
            q.put(msg,mqputo);
        }

        catch (Exception ex)
        {
            try
            {
                // Drops the connection, then pauses 2 s before reconnecting; an interrupt only
                // cuts the pause short.
                disconnect();

                Thread.sleep(2000);
            }

            catch (InterruptedException e)
            {
            }

            connect();

            /* Stage 2 - assume previous failure due to connection only */
            msg.backoutCount++;

            // The retry carries backoutCount 1 and is the last attempt: if connect() or this put
            // throws, the exception leaves enqueue() and run() ends the thread.
            MQPutMessageOptions mqputo = new MQPutMessageOptions();
            q.put(msg,mqputo);
        }
    }


    /**
     * Disconnect this queue manager.
     */
    private final void disconnect()
    {
        try
        {
            if (q != null) q.close();
            // If qm is null the NullPointerException is swallowed by the catch, and an exception
            // from q.close() likewise skips these two calls.
            qm.disconnect();
            qm.close();
        }

        catch (Exception ex)
        {
        }

        // Cleared whatever happened above, so the next enqueue() reconnects from scratch.
        q = null;
        qm = null;
    }


    /**
     * Connect this queue manager.
     */
    private final void connect() throws Exception
    {
        // Closing any previous handles first lets connect() be called repeatedly, whether from
        // run() or enqueue(); close errors are ignored.
        if (q!=null)
        {
            try
            {
                q.close();
            }

            catch (Exception ex)
            {
            }
        }

        if (qm!=null)
        {
            try
            {
                qm.disconnect();
                qm.close();
            }

            catch (Exception ex)
            {
            }
        }

        /* Handle SSL */
        try
        {
            // SSL is set up only when the SSL context name is non-blank; otherwise MQEnvironment's
            // SSL fields keep whatever values they already held.
            if (sslcontext!=null && sslcontext.trim().length()>0)
            {
                // sslpath is passed as both the first and the third argument.
                SSLSocketFactory sslSocketFactory = ServerSSLUtil.getInstance(sslpath,sslpassword,sslpath,sslcontext);

                MQEnvironment.sslSocketFactory = sslSocketFactory;

                if (sslsuite!=null && sslsuite.trim().length()>0)
                {
                    MQEnvironment.sslCipherSuite = sslsuite;
                }

                MQEnvironment.sslFipsRequired = false;

                // The cipher-suite check only feeds the debug message; a null suite always reports
                // not found, and a suite not found still lets the connection go ahead.
                boolean found = false;

                for (String s:sslSocketFactory.getDefaultCipherSuites())
                {
                    if (s.equalsIgnoreCase(sslsuite))
                    {
                        found = true;
                        break;
                    }
                }

                EventLogger.debug(sslsuite+" using "+sslcontext+(found ? " found" : " not found")+" in SSLFactory.");
            }
        }

        catch (Exception ex)
        {
            // SSL setup failures are logged and the connection attempt still proceeds with the SSL
            // settings MQEnvironment held before.
            ErrorLogger.log(ex.getMessage(),ex,null);
        }

        try
        {
            // Connects with the static MQEnvironment settings; afterwards the queue is opened with
            // options 8208, which is 16 (output) plus 8192 (fail if quiescing), and if that open
            // fails qm is set while q stays null.
            qm = new MQQueueManager(mqmanager);

            EventLogger.debug("Connected to MQ: ["+Long.toString(Thread.currentThread().getId())+"] "+getFullName()+" "+qm.getDescription()+".");
        }

        catch (MQException ex)
        {
            try
            {
                // The 2 s pause before rethrowing delays whatever the caller does next with the
                // failure.
                Thread.sleep(2000);
            }

            catch (InterruptedException e)
            {
            }

            throw ex;
        }

        /* MQOO_OUTPUT | MQOO_FAIL_IF_QUIESCING */
        q = qm.accessQueue(mqqueue,8208);
    }
}
