/*
 * Fixed sizes, timeouts and single-byte codes shared by the messaging code, including the byte
 * offsets of each field in a request or response frame.
 */
package com.braledex.nexus.common;

/**
 * Define spot number of bytes, IDs and time intervals.
 */

public class Constants {

  /**
   * Field widths in characters; they match the gaps between the POS_ offsets below.
   */
  public static final int LENGTH_QUEUE_NAME = 20; // character
  public static final int LENGTH_QUEUE_UUID = 36; // character
  public static final int LENGTH_SEQUENCE_PERSISTENCE = 18; // character
  public static final int LENGTH_ENTRY_KEY = 40; // character

  public static final int NETWORK_SERVER_IDLE_LOOP = 3;
  /**
   * Socket read timeouts in milliseconds, which Network switches between while it waits for a
   * header, an HTTP request or a frame body.
   */
  public static final int NETWORK_WAIT_CLIENT_INITIAL = 5 * 1000; // msec
  public static final int NETWORK_WAIT_SERVER_INITIAL = 55 * 1000; // msec
  public static final int NETWORK_WAIT_HTTPREAD = 45 * 1000; // msec
  public static final int NETWORK_WAIT_READ = 35 * 1000; // msec
  
  public static final int QUEUE_SIZE_INTERNAL = 20000; // entries
  public static final int QUEUE_WAIT_INTERNAL = 60000;
  public static final int QUEUE_WAIT_ACTIVE = 1000;
  public static final int QUEUE_WAIT_PASSIVE = 5000;

  /**
   * Operation codes are single ASCII letters, and the responses and options use the digits '1' and
   * '0'.
   */
  public static final byte OPERATION_ENQUEUE = (byte) 'E'; // ext
  public static final byte OPERATION_DEQUEUE = (byte) 'D'; // ext
  public static final byte OPERATION_TERMINATE = (byte) 'Z'; // ext
  public static final byte OPERATION_QUERY = (byte) 'I'; // ext

  public static final byte RESPONSE_SUCCESS = (byte) '1';
  public static final byte RESPONSE_FAILURE = (byte) '0';
  public static final byte OPTION_TRUE = (byte) '1';
  public static final byte OPTION_FALSE = (byte) '0';

  public static final long PROCESS_SLEEP_UTIME = 10000;
  /**
   * Network rejects any frame length above this, which is 4194304 bytes, before it allocates the
   * frame.
   */
  public static final long PROCESS_MAX_BUFFER_SIZE = 4 * 1024 * 1024;

  /**
   * The offsets follow from the widths: the queue name at 2 spans 20 characters up to 22, each
   * UUID spans 36 (42 to 78 to 114), the wait field is 4 wide, and the entry key runs from 138 to
   * 178, with the data starting at 200.
   */
  public static final int POS_OPERATION_REQ = 0;
  public static final int POS_OPERATION_RSP = 1;
  public static final int POS_QUEUE_REQ = 2;
  public static final int POS_QUEUE_RSP = 22;
  public static final int POS_UUID_EXT = 42;
  public static final int POS_UUID_INT = 78;
  public static final int POS_WAIT = 114;
  public static final int POS_RQD_RSP = 118;
  public static final int POS_FORCED_PERSISTENCE = 119;
  public static final int POS_SEQUENCE_PERSISTENCE = 120;
  public static final int POS_ENTRY_KEY = 138;
  public static final int POS_DATA = 200;

}
