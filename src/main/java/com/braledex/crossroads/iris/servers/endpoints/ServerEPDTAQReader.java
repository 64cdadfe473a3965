/*
 * Reads entries from one IBM i data queue and hands each one to the reply queue of the request it
 * answers. run connects, then loops reading with a five-second wait, and an empty read drops and
 * rebuilds the connection. Echo entries are discarded. Any other entry has a key read at keyPos,
 * looked up through te's return routes, and is enqueued on the matching queue from
 * arr_q_ws_return. Any error other than interruption is logged and ends the loop, after which the
 * thread disconnects and calls shutdownParent.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ReturnRouteObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.StringTools;

public class ServerEPDTAQReader
    extends ThreadChild {
  private ThreadEPSessionImpl te;
  /**
   * A null slot at a route's index makes that entry fail.
   */
  private EPQueueImpl [] arr_q_ws_return;
  private CommsLogQueueImpl q_comms_log;

  private String type;

  private String dtaqhost;
  private String dtaquser;
  private String dtaqpassword;
  private String dtaqqueue;

  /**
   * Offset of the four-byte key in each entry; it must match the writer's keyPos and cp.
   */
  private int keyPos;
  private String cp;

  private AS400 as400;
  private DataQueue dataqueue;

  public ServerEPDTAQReader(ThreadParentImpl ti, ThreadEPSessionImpl te,
                         String name, String pi,
                         EPQueueImpl [] arr_q_ws_return,
                         CommsLogQueueImpl q_comms_log,
                         String type,
                         String dtaqhost, String dtaquser,
                         String dtaqpassword, String dtaqqueue,
                         int keyPos, String cp) {
    super(ti, name, pi);

    this.te = te;
    this.arr_q_ws_return = arr_q_ws_return;
    this.q_comms_log = q_comms_log;

    this.type = type;

    this.dtaqhost = dtaqhost;
    this.dtaquser = dtaquser;
    this.dtaqpassword = dtaqpassword;
    this.dtaqqueue = dtaqqueue;

    this.keyPos = keyPos;
    this.cp = cp;
  }

  public void run() {
    try {
      this.setPriority(java.lang.Thread.MAX_PRIORITY-1);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex.getMessage(), ex, null);
    }

    EventLogger.debug(
        "Thread started: ["
        + Long.toString(java.lang.Thread.currentThread().getId())
        + "] " + this.getFullName() + ".");

    if  (this.type != null && this.type.length() > 0)
      EventLogger.debug("Using " + this.type + " for thread "
          + "[" + Long.toString(java.lang.Thread.currentThread().getId())
          + "] " + this.getFullName() + ".");

      try {
        // A failed first connect is only logged, and dequeue retries because dataqueue is still
        // null.
        this.connect();
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }

      long now;

      boolean isEcho = false;

      while (!this.isEnd) {
        try {
          isEcho = false;

          DataQueueEntry msg = null;

          // Waits up to 5 seconds; a null result means the queue stayed empty.
          msg = this.dequeue(5);

        if (msg != null) {
            now = System.currentTimeMillis();

            byte[] data = msg.getData();

            if  (data != null && data.length > 0) {

              //Strip the 9 byte length prefix when the marker is present
              if (data.length > 62
                  && data[58] == 0x5C
                  && data[59] == (byte)0xC4
                  && data[60] == (byte)0xE2
                  && data[61] == (byte)0xD7) {
                // Copies bytes from index 9 onward into a shorter array. For example, a 300-byte
                // entry becomes 291 bytes with the marker back at 49..52, where the writer checked
                // it before adding the prefix, so keyPos again points at the key the writer
                // stamped.
                byte[] ndata = new byte[data.length - 9];
                System.arraycopy(data, 9, ndata, 0, ndata.length);
                data = new byte[ndata.length];
                System.arraycopy(ndata, 0, data, 0, data.length);
                ndata = null;
              }

              //Otherwise pass echoes 
              else if ( 
                    (data.length >= 5
                    && data[0] == 0x2A
                    && data[1] == 0x45
                    && data[2] == 0x43
                    && data[3] == 0x48
                    && data[4] == 0x4F
                    )
                    ||
                    (data[0] == 0x5C && 
                     data[1] == (byte)0xC5 && 
                     data[2] == (byte)0xC3 && 
                     data[3] == (byte)0xC8 && 
                     data[4] == (byte)0xD6
                    )
                ) {

                // The second pattern is exactly the five bytes that sendEcho writes. Such entries
                // get no routing or logging. isEcho is reset at the top of each pass, so it stays
                // true only if this was the last entry before the loop ended.
                isEcho = true;

                continue;

              }

              byte[] bidx_ = new byte[4];
              // Throws if the entry is shorter than keyPos + 4, and that exception ends the
              // reader.
              System.arraycopy(data, this.keyPos, bidx_, 0, bidx_.length);

              int idx = -1;

              // Decodes the key the way the writer encoded it: decimal text in Cp037 or UTF-8, or
              // raw bytes converted to an int. Text that is not a number throws
              // NumberFormatException, which ends the reader.
              if (this.cp.equalsIgnoreCase("EBCDIC") || this.cp.equalsIgnoreCase("Cp037")) {
                String idx_ = StringTools.fromCp037ByteArray(bidx_);
                idx = Integer.parseInt(idx_);
              }
              else if (this.cp.equalsIgnoreCase("UTF-8") || this.cp.equalsIgnoreCase("UTF8")) {
                String idx_ = StringTools.toString(bidx_);
                idx = Integer.parseInt(idx_);
              }
              else
                idx = ConvertTools.cvBytesToInteger(bidx_);

              // The index is the one setReturnRoute returned to the writer. A missing route, a -1
              // queue index or an empty slot each throws with the entry's length and hex dump,
              // which ends the reader.
              ReturnRouteObject ro = this.te.getReturnRoute(idx);

              if (ro == null)
                throw new Exception("Return queue not found: "
                    + Integer.toString(data.length)
                    + StringTools.unpackHex(data));

              int idx_q_return = ro.getReturnQueueIndex();

              if (idx_q_return == -1)
                throw new Exception("Return queue is null: "
                    + Integer.toString(data.length)
                    + StringTools.unpackHex(data));

              EPQueueImpl q = this.arr_q_ws_return[idx_q_return];

              if (q == null)
                throw new Exception("Return queue not available: "
                    + Integer.toString(data.length)
                    + StringTools.unpackHex(data));

              // The route object is reused to carry the reply, and the cast requires it to be an
              // EPObject.
              EPObject to = (EPObject)ro;

              to.setTCPReadTime(now);
              to.setData(data);

              q.enqueue(to);

              // Logged as R with the data after any prefix was stripped; the writer logs its side
              // as S.
              if (this.q_comms_log != null && data != null)
                this.q_comms_log.enqueue(new CommsLogObject(now,
                    to.getReference(), to.getCounter(), to.getNode(),
                    "R", data.length, "CP037", "DTAQEP", this.getFullName(),
                    null, data));

            }

            continue;

          }
          else {
            //Nothing was read, so reconnect
            this.disconnect();
            // While the queue is idle, the connection is rebuilt every 5 seconds. If connect
            // throws here, the error ends the reader.
            this.connect();

          }

        }

        catch (InterruptedException e) {
          continue;
        }

        catch (Exception ex) {
          ErrorLogger.log(ex.getMessage(), ex, null);
          // Any other error stops this reader. The session clears it once it reports shutdown and
          // may start a new one.
          this.isEnd = true;

        }

      }

      if (isEcho)
        EventLogger.debug(
            "["
            + Long.toString(java.lang.Thread.currentThread().getId())
            + "] " + "Shutdown echo received.");

      this.disconnect();

      this.shutdownParent();

  }

  /**
   * Writes the echo bytes to this reader's own queue only while connected, and ignores errors.
   */
  public final synchronized void sendEcho() {
    try {
      if  (this.as400 != null && this.as400.isConnected() && this.dataqueue != null) {
        this.dataqueue.write(new byte[] {
            (byte)0x5C, (byte)0xC5, (byte)0xC3, (byte)0xC8, (byte)0xD6
        });
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Connects lazily when no queue is open, for example after a failed first connect. The wait is
   * in seconds, as DataQueue.read defines it.
   */
  private final DataQueueEntry dequeue(int waittime) throws Exception {
    if (this.as400 == null || this.dataqueue == null) {
      this.connect();
    }
    return this.dataqueue.read(waittime);
  }

  /**
   * Fields end up null whether or not resetAllServices throws, so repeated calls do no harm.
   */
  private final void disconnect() {

    if  (this.dataqueue != null)
      this.dataqueue = null;

    if  (this.as400 != null) {
      try {
        this.as400.resetAllServices();
      }
      catch (Exception e) {}
      this.as400 = null;
    }
  }

  /**
   * Resets any previous connection, so each call builds a new AS400 object. An empty host leaves
   * the system name unset and does not force sockets; otherwise host, user and password are set. A
   * connection failure throws from connectService before any DataQueue is built.
   */
  private final void connect() throws Exception {

    if  (this.dataqueue != null)
      this.dataqueue = null;

    if  (this.as400 != null) {
      try {
        this.as400.resetAllServices();
      }
      catch (Exception e) {}
      this.as400 = null;
    }

    if  (this.dtaqhost == null || this.dtaqhost.length() == 0) {
      this.as400 =  new AS400();
      this.as400.setMustUseSockets(false);
      this.as400.setMustUseNetSockets(false);
    }
    else {
      this.as400 =  new AS400();
      this.as400.setSystemName(this.dtaqhost);
      this.as400.setUserId(this.dtaquser);
      this.as400.setPassword(this.dtaqpassword);
    }

    this.as400.connectService(AS400.DATAQUEUE);
    this.dataqueue = new DataQueue(this.as400, this.dtaqqueue);


  }

  /**
   * Only disconnects, so the session also calls shutdown to end the loop.
   */
  protected final void severeConnection() {
    this.disconnect();
  }


}
