/*
 * Reader thread that gets reply messages from one IBM MQ queue and routes each one back to the
 * response queue its request came from. The first four bytes of the correlation ID are turned into
 * an integer route index. The session te resolves that index to the stored request object, the
 * reply data is written into that object, and the object is enqueued on arr_q_ws_return at the
 * route's return queue index. A wait that ends with no message drops and reopens the connection.
 * Any MQ or other error ends the thread, and the supervising thread starts a new one.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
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

public class ServerEPMQReader extends ThreadChild
{
  private ThreadEPSessionImpl te;
  private EPQueueImpl[] arr_q_ws_return;

  private String type;

  private String mqmanager;
  private String mqqueue;

  private MQQueueManager qm;
  private MQQueue q;

  public ServerEPMQReader(ThreadParentImpl ti, ThreadEPSessionImpl te, String name, String pi,
                             EPQueueImpl[] arr_q_ws_return,
                             String type, 
                             String mqhost, int mqport, String mqmanager, String mqchannel, String mquser, String mqqueue, int mqccsid)
  {
    super(ti, name, pi);

    this.te = te;

    this.arr_q_ws_return = arr_q_ws_return;

    this.type = type;

    this.mqmanager = mqmanager;
    this.mqqueue = mqqueue;

    // MQEnvironment fields are static, so these client settings apply to every MQQueueManager
    // created in the process after this point.
    MQEnvironment.hostname = mqhost;
    MQEnvironment.port = mqport;
    MQEnvironment.channel = mqchannel;
    if (mquser != null && mquser.length() > 0) MQEnvironment.userID = mquser;

    // A negative CCSID leaves the current environment value unchanged.
    if (mqccsid >= 0) MQEnvironment.CCSID = mqccsid;

    // Keeps the no-message reason, which dequeue treats as a normal empty wait, out of the MQ
    // exception log.
    MQException.logExclude(MQException.MQRC_NO_MSG_AVAILABLE);
  }

  public void run()
  {
    try { setPriority(9); } catch (Exception ex) { ErrorLogger.log(ex.getMessage(), ex, null); }

    EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");

    if (type != null && type.length() > 0)
      EventLogger.debug("Using " + type + " for thread " + "[" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");

    while (!isEnd)
    {
      try
      {
        // ++++++++++++++
        // Wait for reply
        // ++++++++++++++

        MQMessage msg = null;

        // Blocks for up to 120000 ms (two minutes); null means nothing arrived in that time.
        msg = dequeue(120000);

        if (msg != null)
        {
          int idx = -1;
          
          try 
          { 
            byte[] correlationId = msg.correlationId;
            
            // Longer IDs are cut to their first four bytes; an ID of four bytes or fewer is
            // converted as it is.
            if (correlationId.length > 4) // only the first four bytes carry the route index
            {
              correlationId = new byte[4];
              System.arraycopy(msg.correlationId, 0, correlationId, 0, correlationId.length);
            }
            
            // If anything here throws, idx stays -1 and that value is still passed to
            // getReturnRoute.
            idx = ConvertTools.cvBytesToInteger(correlationId);
          } 
          catch (Exception ex) { }

          byte[] data = null;

          // For an empty body, data stays null.
          if (msg.getDataLength() > 0)
          {
            data = new byte[msg.getDataLength()];

            msg.readFully(data, msg.getDataOffset(), data.length);
          }

          // Looks up the route by the index the writer placed in the correlation ID.
          ReturnRouteObject ro = te.getReturnRoute(idx);

          // Each of these three failures throws; the catch below logs it and ends the thread.
          if (ro == null)
          {
            throw new Exception("Return queue not found: " + data.length + StringTools.unpackHex(data));
          }

          int idx_q_return = ro.getReturnQueueIndex();

          if (idx_q_return == -1)
          {
            throw new Exception("Return queue is null: " + data.length + StringTools.unpackHex(data));
          }

          EPQueueImpl q = arr_q_ws_return[idx_q_return];

          if (q == null) 
          {
            throw new Exception("Return queue not available: " + data.length + StringTools.unpackHex(data));
          }

          // The cast requires the stored route to be an EPObject. The writer registers its request
          // EPObject with setReturnRoute, so the reply travels back in that object with its data
          // replaced.
          EPObject to = (EPObject)ro;

          to.setTCPReadTime(System.currentTimeMillis());

          to.setData(data);

          q.enqueue(to);
        }
        else
        {
          // An empty two-minute wait drops and reopens the connection before the next get.
          disconnect();
          
          connect();
        }
      }
      catch (InterruptedException ex) { }
      catch (MQException ex)
      {
        // Any MQ failure other than an empty wait stops this reader; the supervising thread sees
        // it shut down and starts a new one.
        ErrorLogger.log(ex.getMessage(), ex, null);

        isEnd = true;
      }
      catch (Exception ex)
      {
        ErrorLogger.log(ex.getMessage(), ex, null);

        isEnd = true;
      }
    }

    // Reached on every way out of the loop, so the queue and manager are released before the
    // parent is told.
    disconnect();

    shutdownParent();
  }

  /**
   * Connects on first use or after a disconnect, then gets one message, waiting up to waittime ms.
   * It returns null only when the get fails with reason 2033; every other MQException is rethrown.
   */
  private final MQMessage dequeue(int waittime)
    throws Exception
  {
    if (qm == null || q == null)
    {
      connect();
    }

    MQMessage msg = new MQMessage();

    MQGetMessageOptions mqgeto = new MQGetMessageOptions();
    mqgeto.waitInterval = waittime;
    mqgeto.options = 5; // wait, no syncpoint

    try
    {
      q.get(msg, mqgeto);
    }
    catch (MQException ex)
    {
      // the reason code is taken from between the last pair of quotes in the message
      String exmsg = ex.getMessage();
      // Example: for text ending in '2033', x is the closing quote and y the opening one, so
      // reason becomes 2033. With no quotes, substring throws and reason stays empty.
      int x = exmsg.lastIndexOf("'");
      int y = exmsg.lastIndexOf("'", x-1);
      String reason = "";
      try { reason = exmsg.substring(y+1, x); } catch (Exception exx) { }

      if (reason.equalsIgnoreCase("2033")) msg = null;
      else throw ex;
    }

    return msg;
  }

  private final void disconnect()
  {
    // Close errors are ignored, including the one raised when qm is null, and both fields are
    // cleared so the next dequeue reconnects.
    try { if (q != null) q.close(); qm.disconnect(); qm.close(); } catch (Exception ex) { }
    q = null;
    qm = null;
  }

  private final void connect()
    throws Exception
  {
    // Tries to close any handles still open, then opens a new manager with the MQEnvironment
    // settings current at this moment.
    if (q != null) try { q.close(); } catch (Exception ignore) { }
    if (qm != null) try { qm.disconnect(); qm.close(); } catch (Exception ex) { }

    qm = new MQQueueManager(mqmanager);
    q = qm.accessQueue(mqqueue, 8195); // input as queue default, input shared, fail if quiescing
  }
}
