/*
 * Writer thread that takes request objects from qin and puts each one as a message on one IBM MQ
 * queue. Before sending, it registers the request with the session te as a return route. The
 * returned index, as bytes, goes into the correlation ID so the reader can match the reply. An
 * empty two-minute wait reconnects, a failed put is retried once after reconnecting, and any error
 * that escapes ends the thread so the supervisor can start a new one.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.StringTools;

public class ServerEPMQWriter extends ThreadChild
{
  private ThreadEPSessionImpl te;
  private EPQueueImpl qin;

  /**
   * When non-empty, mqmanagerreturn and mqqueuereturn become the reply-to names on every message.
   */
  private String mqmanager;
  private String mqmanagerreturn;
  private String mqqueue;
  private String mqqueuereturn;
  /**
   * A negative value means no CCSID is set, either on the environment or on messages.
   */
  private int mqccsid;

  private MQQueueManager qm;
  private MQQueue q;

  public ServerEPMQWriter(ThreadParentImpl ti, ThreadEPSessionImpl te, String name, String pi, 
                             EPQueueImpl qin,
                             String mqhost, int mqport, String mqmanager, String mqmanagerreturn, String mqchannel, 
                             String mquser, String mqqueue, String mqqueuereturn, int mqccsid)
  {
    super(ti, name, pi);

    this.te = te;

    this.qin = qin;

    this.mqmanager = mqmanager;
    this.mqmanagerreturn = mqmanagerreturn;
    this.mqqueue = mqqueue;
    this.mqqueuereturn = mqqueuereturn;
    this.mqccsid = mqccsid;

    // Static MQEnvironment fields, shared by every MQ connection created in the process after this
    // constructor runs.
    MQEnvironment.hostname = mqhost;
    MQEnvironment.port = mqport;
    MQEnvironment.channel = mqchannel;
    if (mquser != null && mquser.length() > 0) MQEnvironment.userID = mquser;

    if (mqccsid >= 0) MQEnvironment.CCSID = mqccsid;
  }

  public void run()
  {
    try { setPriority(9); } catch (Exception ex) { ErrorLogger.log(ex.getMessage(), ex, null); }

    EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");

    while (!isEnd)
    {
      try
      {
        EPObject otcp = null;

        // +++++++++++++++++
        // Wait for request
        // +++++++++++++++++

        otcp = qin.dequeue(120000);

        if (otcp != null)
        {
          byte[] data = otcp.getData();

          // Requests without data are logged and dropped without reserving a route slot.
          if (data != null && data.length > 0)
          {
            otcp.setTCPWriteTime(System.currentTimeMillis());
            
            // The route is stored before the put, so the index already exists when a reply that
            // carries it arrives.
            int idx = te.setReturnRoute(otcp);
            
            // The reader turns the first four bytes of this correlation ID back into the index.
            enqueue(ConvertTools.cvIntegerToBytes(idx), otcp);
          }
          else
          {
            ErrorLogger.log("Null data received: " + otcp.getReturnQueueIndex(), null, null);
          }
        }
        else
        {
          // reconnect
          
          disconnect();
          
          // After an idle two-minute wait the connection is replaced.
          connect();
        }
      }
      catch (InterruptedException ex) { }
      catch (MQException ex)
      {
        ErrorLogger.log(ex.getMessage(), ex, null);

        isEnd = true;
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex.getMessage(), ex, null);

        isEnd = true;
      }
    }

    disconnect();

    shutdownParent();
  }

  /**
   * Builds one message from otcp and puts it, connecting first if there is no open queue.
   */
  private final void enqueue(byte[] correlationId, EPObject otcp)
    throws Exception
  {
    if (qm == null || q == null)
    {
      connect();
    }

    MQMessage msg = new MQMessage();

    if (mqccsid >= 0) msg.characterSet = mqccsid;
    if (mqmanagerreturn != null && mqmanagerreturn.length() > 0) msg.replyToQueueManagerName = mqmanagerreturn;
    if (mqqueuereturn != null && mqqueuereturn.length() > 0) msg.replyToQueueName = mqqueuereturn;

    msg.backoutCount = 0;

    msg.correlationId = correlationId;
    // messageId comes from the request's reference and messageSequenceNumber from its counter. A
    // counter that is not an integer throws NumberFormatException, which ends the thread.
    msg.messageId = StringTools.toByteArray(otcp.getReference());
    msg.messageSequenceNumber = Integer.parseInt(otcp.getCounter());

    msg.setDataOffset(0);
    
    msg.write(otcp.getData());

    try
    {
      MQPutMessageOptions mqputo = new MQPutMessageOptions();

      q.put(msg, mqputo);
    }
    catch (Exception ex)
    {
      // On a failed put, the connection is dropped and the thread pauses two seconds, then
      // reconnects and retries once with backoutCount 1. An interrupt only cuts the pause short,
      // and a second failure propagates and ends the thread.
      try { disconnect(); Thread.sleep(2000); } catch (InterruptedException ignore) { }

      connect();

      msg.backoutCount = msg.backoutCount + 1;

      MQPutMessageOptions mqputo = new MQPutMessageOptions();

      q.put(msg, mqputo);
    }
  }

  private final void disconnect()
  {
    // Close errors are ignored and both fields are cleared, so the next enqueue reconnects.
    try { if (q != null) q.close(); qm.disconnect(); qm.close(); } catch (Exception ex) { }
    q = null;
    qm = null;
  }

  private final void connect()
    throws Exception
  {
    // Tries to close any handles still open before opening new ones with the current MQEnvironment
    // settings.
    if (q != null) try { q.close(); } catch (Exception ignore) { }
    if (qm != null) try { qm.disconnect(); qm.close(); } catch (Exception ex) { }

    qm = new MQQueueManager(mqmanager);
    q = qm.accessQueue(mqqueue, 8209); // output, input as queue default, fail if quiescing
  }
}
