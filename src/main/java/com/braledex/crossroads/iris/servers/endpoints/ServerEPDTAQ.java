/*
 * Supervises two worker threads that bridge to IBM i data queues. A writer moves requests from
 * q_tcp_request onto the put queue, and a reader takes replies off the get queue and routes them
 * to arr_q_ws_response. Both threads get this object as parent and as te, and te's setReturnRoute
 * and getReturnRoute link each reply to its request. run starts whichever configured side is
 * missing, then waits up to a minute per pass. It drops a child once that child reports shutdown,
 * so a later pass starts a new one.
 */
package com.braledex.crossroads.iris.servers.endpoints;

import com.ibm.as400.access.QSYSObjectPathName;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadEPSessionAbs;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.util.Arrays;

public class ServerEPDTAQ
    extends ThreadEPSessionAbs
    implements ThreadParentImpl, ThreadEPSessionImpl {
  private EPQueueImpl q_tcp_request;
  /**
   * Reply queues, which the reader picks through each route's return queue index.
   */
  private EPQueueImpl[] arr_q_ws_response;
  private CommsLogQueueImpl q_comms_log;
  private String type;
  /**
   * Put-side settings for the writer. A null host means no writer is ever started, and an empty
   * host connects without a system name.
   */
  private String as400host_put;
  private String as400user_put;
  private String as400password_put;
  private String as400queue_put;

  /**
   * Get-side settings for the reader. startWriter also parses as400queue_get so the writer can put
   * this queue's name and library into outgoing entries.
   */
  private String as400host_get;
  private String as400user_get;
  private String as400password_get;
  private String as400queue_get;

  /**
   * Byte offset of the four-byte route key that the writer stamps into each entry and the reader
   * reads back.
   */
  private int keyPos;
  /**
   * Selects the key encoding, compared ignoring case: EBCDIC or Cp037 text, UTF-8 or UTF8 text,
   * and binary for anything else.
   */
  private String cp;

  private ServerEPDTAQReader reader;
  private ServerEPDTAQWriter writer;
  private long sleepTime;
  /**
   * Created in run, so callbackShutdown needs run to have started. It is volatile because
   * callbackShutdown is called from other threads.
   */
  private volatile Object notifyObject;

  /**
   * Pass waits in milliseconds: 60 s when nothing changed, 10 s after both children stopped, and
   * 200 ms after one of them did.
   */
  public static final long LONG_SLEEP = 60000;
  public static final long SHORT_SLEEP = 10000;
  public static final long DELAY_SLEEP = 200;

  public static final int ARRAY_SIZE = 2000;

  public ServerEPDTAQ(ThreadParentImpl ti,
                           String name, String pi,
                           EPQueueImpl q_tcp_request,
                           EPQueueImpl[] arr_q_ws_response,
                           CommsLogQueueImpl q_comms_log,
                           String type,
                           String as400host_put, String as400user_put,
                           String as400password_put, String as400queue_put, 
                           String as400host_get, String as400user_get,
                           String as400password_get, String as400queue_get, 
                           int keyPos, String cp) {
    super(ti, name, pi);
    this.q_tcp_request = q_tcp_request;
    this.arr_q_ws_response = arr_q_ws_response;
    this.q_comms_log = q_comms_log;
    this.type = type;
    this.as400host_put = as400host_put;
    this.as400user_put = as400user_put;
    this.as400password_put = as400password_put;
    this.as400queue_put = as400queue_put;

    this.as400host_get = as400host_get;
    this.as400user_get = as400user_get;
    this.as400password_get = as400password_get;
    this.as400queue_get =as400queue_get;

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

    this.notifyObject = new Object();

    EventLogger.info(
        "Thread " + this.getFullName()
        + " serving DTAQ Enqueue connection to " + this.as400host_put + ":" + this.as400queue_put + ".");

    EventLogger.info(
        "Thread " + this.getFullName()
        + " serving DTAQ Dequeue connection to " + this.as400host_get + ":" + this.as400queue_get + ".");
 
    while (!this.isEnd) {
      try {

        this.sleepTime = LONG_SLEEP;

        // When both sides are missing and configured, the reader starts first, then the writer.
        // Otherwise at most one side starts per pass.
        if (this.writer == null && this.as400host_put != null && this.reader == null && this.as400host_get != null) {
          this.startReader();
          this.startWriter();
        }
        else if (this.writer == null && this.as400host_put != null) {
          this.startWriter();
        }
        else if (this.reader == null && this.as400host_get != null) {
          this.startReader();
        }

        // If both stopped, both are cleared, so the reader check below then sees null. A single
        // stop waits only 200 ms, so the next pass can restart that child soon.
        if  (this.writer != null && this.writer.isShutdown() && this.reader != null && this.reader.isShutdown()) {
          //both have been shutdown 
          this.writer = null;
          this.reader = null;
            this.sleepTime = SHORT_SLEEP;
        } 
        else if (this.writer != null && this.writer.isShutdown()) {
          //only the writer has been shutdown
          this.writer = null;
          this.sleepTime = DELAY_SLEEP;
        }

        if  (this.reader != null && this.reader.isShutdown()) {
          //the reader has been shutdown
          this.reader = null;
          this.sleepTime = DELAY_SLEEP;
        }

        //Sleep or wait
        synchronized (this.notifyObject) {
          try {
            this.notifyObject.wait(this.sleepTime);
          }
          catch (Exception e) {}
        }

      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }

    }

    // Each child still held is stopped and disconnected before the parent is told.
    if  (this.reader != null) {
      this.reader.shutdown();
      this.reader.severeConnection();
    }

    if  (this.writer != null) {
      this.writer.shutdown();
      this.writer.severeConnection();
    }

    this.shutdownParent();

  }

  private final void startReader() throws Exception {
      this.reader = new ServerEPDTAQReader(this, this,
          Thread.currentThread().getName() + "-Reader", this.getFullName(), this.arr_q_ws_response,
          this.q_comms_log, this.type, this.as400host_get, this.as400user_get,
          this.as400password_get, this.as400queue_get,
          this.keyPos, this.cp);
      this.reader.start();
  }

  /**
   * Builds 10-byte queue and library fields from the get queue path, each Cp037-encoded and
   * right-padded with 0x40; a name longer than 10 bytes makes arraycopy throw. Errors are only
   * logged and the writer starts anyway, with both fields null when no get queue is set.
   */
  private final void startWriter() throws Exception {
    byte[] brtn_que = null;
    byte[] brtn_lib = null;
    if (this.as400queue_get != null && this.as400queue_get.length() > 0) {
      try {
        QSYSObjectPathName path = new QSYSObjectPathName(this.as400queue_get);
        byte[] brtn_que_ = StringTools.toCp037ByteArray(path.getObjectName());
        byte[] brtn_lib_ = StringTools.toCp037ByteArray(path.getLibraryName());
        brtn_que = new byte[10];
        Arrays.fill(brtn_que,(byte)0x40);
        System.arraycopy(brtn_que_, 0, brtn_que, 0, brtn_que_.length);
        brtn_lib = new byte[10];
        Arrays.fill(brtn_lib,(byte)0x40);
        System.arraycopy(brtn_lib_, 0, brtn_lib, 0, brtn_lib_.length);
      }
      catch (Exception ex) {
        ErrorLogger.log(ex.getMessage(), ex, null);
      }


    }

    this.writer = new ServerEPDTAQWriter(this, this,
        Thread.currentThread().getName() + "-Writer", this.getFullName(), this.q_tcp_request,
        this.q_comms_log, this.as400host_put, this.as400user_put,
        this.as400password_put, this.as400queue_put,
        brtn_que, brtn_lib,
        this.keyPos, this.cp);
    this.writer.start();
  }

  public final ServerEPDTAQReader getServerDTAQReader() {
    return this.reader;
  }
  public final ServerEPDTAQWriter getServerDTAQWriter() {
    return this.writer;
  }

  /**
   * Has the reader write its echo entry onto its own get queue, where the reader's next read drops
   * it. A missing reader or any error is ignored.
   */
  public final synchronized void sendEcho() {
    try {
      if (this.reader != null)
        this.reader.sendEcho();
    }
    catch (Exception e) {}
  }

  public void callbackShutdown(int id) {
    this.callbackShutdown();
  }

  public void callbackShutdown() {
    synchronized (this.notifyObject) {
         this.notifyObject.notify();
    }
  }

  /**
   * Clears the reader after stopping it, so the next supervisor pass starts a new one if a get
   * host is set.
   */
  public void shutReader() {
    if  (this.reader != null) {
      this.reader.shutdown();
      this.reader.severeConnection();
      this.reader = null;
    }
  }



}
