/*
 * Runs as a child thread that takes EPObject messages from an input queue and writes their
 * payloads to a data queue through the AS400 toolbox. run connects first and then loops. Each
 * dequeue waits up to two minutes, and whatever else is queued at that moment is flushed and
 * written after the first message. writeQueue gets a return-route index from the session, stamps
 * it into the payload and passes it to enqueue, which may add a length-prefixed frame before
 * writing. The as400 and dataqueue fields are shared by connect, disconnect and enqueue. Any
 * unexpected error ends the loop, requeues unwritten messages and shuts down the parent.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.util.ArrayList;

public class ServerEPDTAQWriter
    extends ThreadChild {
  private ThreadEPSessionImpl te;
  private EPQueueImpl qin;
  private CommsLogQueueImpl q_comms_log;

  private String dtaqhost;
  private String dtaquser;
  private String dtaqpassword;
  private String dtaqqueue;

  /**
   * Raw bytes patched into the length-prefixed frame by enqueue; they are used only when both
   * arrays are non-empty.
   */
  private byte[] dtaqrtnqueue;
  private byte[] dtaqrtnlibrary;

  /**
   * Offset where writeQueue overwrites the payload with the return-route index, so the payload
   * must reach past keyPos plus the index length.
   */
  private int keyPos;
  /**
   * Code page name, compared ignoring case, that picks how the index is encoded: four-character
   * EBCDIC text, four-character default text, or raw bytes from cvIntegerToBytes.
   */
  private String cp;

  private AS400 as400;
  private DataQueue dataqueue;

  public ServerEPDTAQWriter(ThreadParentImpl ti, ThreadEPSessionImpl te,
                         String name, String pi,
                         EPQueueImpl qin,
                         CommsLogQueueImpl q_comms_log,
                         String dtaqhost, String dtaquser,
                         String dtaqpassword, String dtaqqueue,
                         byte[] dtaqrtnqueue, byte[] dtaqrtnlibrary,
                         int keyPos, String cp) {
    super(ti, name, pi);

    this.te = te;
    this.qin = qin;
    this.q_comms_log = q_comms_log;

    this.dtaqhost = dtaqhost;
    this.dtaquser = dtaquser;
    this.dtaqpassword = dtaqpassword;

    this.dtaqrtnqueue = dtaqrtnqueue;
    this.dtaqrtnlibrary = dtaqrtnlibrary;

    this.dtaqqueue = dtaqqueue;

    this.keyPos = keyPos;
    this.cp = cp;
  }

  public void run() {
    try {
      // A failure to raise priority is only logged, and the thread carries on.
      this.setPriority(java.lang.Thread.MAX_PRIORITY-1);
    }
    catch (Exception ex) {
      ErrorLogger.log(ex.getMessage(), ex, null);
    }

    EventLogger.debug(
        "Thread started: ["
        + Long.toString(java.lang.Thread.currentThread().getId())
        + "] " + this.getFullName() + ".");

      try {
        // A failed first connect is only logged; enqueue reconnects later because dataqueue is
        // still null.
        this.connect();
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }

      EPObject otcp;
      ArrayList<EPObject> aotcps = null;

      // Two minutes in milliseconds; a wait that yields nothing makes the loop reconnect.
      int waittime = 120000;

      while (!this.isEnd) {
        try {
          otcp = null;

          otcp = this.qin.dequeue(waittime);

          if (otcp != null) {

            // Everything else queued now is written after otcp in the list's order, so one dequeue
            // serves a whole batch.
            aotcps = this.qin.flush();

            this.writeQueue(otcp);

            if  (aotcps != null && aotcps.size() > 0)
              while (aotcps.size() > 0)
                this.writeQueue(aotcps.remove(0));

            if  (aotcps != null) {
              aotcps.clear();
              aotcps = null;
            }

          }
          else {
            //Nothing was dequeued, so reconnect
            this.disconnect();
            this.connect();
          }
        }

        catch (InterruptedException e) {
          // An interrupted wait just re-checks isEnd.
          continue;
        }

        catch (Exception ex) {
          ErrorLogger.log(ex.getMessage(), ex, null);
          // One failed write stops this writer for good once the current pass is done.
          this.isEnd = true;
          //Hand the messages not yet written back to the queue for the next writer
          try {
            while (aotcps != null && aotcps.size() > 0)
              this.qin.enqueue(aotcps.remove(0));
          }
          catch (Exception ex_) {
            ErrorLogger.log(ex_.getMessage(), ex_, null);
          }
        }

      }

      this.disconnect();

      this.shutdownParent();

    }

  private final void writeQueue(EPObject otcp) throws Exception {

    byte[] data = otcp.getData();

    if  (data != null && data.length > 0) {
      long now = System.currentTimeMillis();
      otcp.setTCPWriteTime(now);

      // The session records otcp and returns the index that is written into the payload below.
      int idx = this.te.setReturnRoute(otcp);

      byte[] bidx_ = null;


      if (this.cp.equalsIgnoreCase("EBCDIC") || this.cp.equalsIgnoreCase("Cp037")) {
        //Up to 9999
        String idx_ = ConvertTools.cvIntegerToAlpha(
            ConvertTools.cvIntegerToBytes(idx), 4);
        bidx_ = StringTools.toCp037ByteArray(idx_);
      }
      else if (this.cp.equalsIgnoreCase("UTF-8") || this.cp.equalsIgnoreCase("UTF8")) {
        //Up to 9999
        String idx_ = ConvertTools.cvIntegerToAlpha(
            ConvertTools.cvIntegerToBytes(idx), 4);
        bidx_ = StringTools.toByteArray(idx_);
      }
      else
        bidx_ = ConvertTools.cvIntegerToBytes(idx);

      // The payload is changed in place, so the comms log below records the stamped bytes.
      System.arraycopy(bidx_, 0, data, this.keyPos, bidx_.length);

      this.enqueue(data);

      // The log entry always carries the label CP037, whatever cp is set to.
      if (this.q_comms_log != null && data != null)
        this.q_comms_log.enqueue(new CommsLogObject(now,
            otcp.getReference(), otcp.getCounter(), otcp.getNode(),
            "S", data.length, "CP037", "DTAQEP", this.getFullName(),
            null, data));


    }
    else
        ErrorLogger.log("Null data received: " + Integer.toString(otcp.getReturnQueueIndex()),null, null);



  }

  private final void enqueue(byte[] bdata) throws Exception {
    // Reconnects lazily after a failed connect, a disconnect or severeConnection.
    if (this.as400 == null || this.dataqueue == null)
      this.connect();

    //Add a 9 byte length prefix when the marker is present
    if (bdata.length > 53
        && bdata[49] == 0x5C
        && bdata[50] == (byte)0xC4
        && bdata[51] == (byte)0xE2
        && bdata[52] == (byte)0xD7) {
      byte[] ndata = new byte[bdata.length + 9];
      String socklen = Integer.toString(bdata.length);
      // The original length becomes nine characters; for a 300-byte payload the text for 300 is
      // widened to nine by ensureSufficientZeros.
      socklen = StringTools.ensureSufficientZeros(9, socklen);
      byte[] bsocklen = StringTools.toCp037ByteArray(socklen);
      System.arraycopy(bsocklen, 0, ndata, 0, bsocklen.length);
      // The payload starts at offset 9, so offset 119 in ndata is offset 110 of the original.
      System.arraycopy(bdata, 0, ndata, 9, bdata.length);

      //Replace BRTNQUE at index 119 and BRTNLIB at index 129
      if (this.dtaqrtnlibrary != null && this.dtaqrtnlibrary.length > 0
          && this.dtaqrtnqueue != null && this.dtaqrtnqueue.length > 0) {
        // Each array is copied at its own length, so the queue bytes plus 119 and the library
        // bytes plus 129 must fit in ndata.
        System.arraycopy(this.dtaqrtnqueue, 0, ndata, 119, this.dtaqrtnqueue.length);
        System.arraycopy(this.dtaqrtnlibrary, 0, ndata, 129, this.dtaqrtnlibrary.length);
      }

      this.dataqueue.write(ndata);

    }
    else
      this.dataqueue.write(bdata);

  }

  /**
   * Errors from resetAllServices are ignored, so disconnect never throws.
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

  private final void connect() throws Exception {

    // Does the same teardown as disconnect first, so connect can be called again on a live
    // connection.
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
      // With no host, the AS400 object gets no system name or credentials and has both socket
      // options turned off.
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

    // If this throws, as400 is set but dataqueue stays null, so the next enqueue tries again.
    this.as400.connectService(AS400.DATAQUEUE);
    this.dataqueue = new DataQueue(this.as400, this.dtaqqueue);

  }

  /**
   * Drops the connection from outside; the next write or idle timeout in run reconnects.
   */
  protected final void severeConnection() {
    this.disconnect();
  }


}
