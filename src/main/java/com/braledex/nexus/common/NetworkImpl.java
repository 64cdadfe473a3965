package com.braledex.nexus.common;

/**
 * Define the methods and structure of the network class,
 * responsible for all network activity in terms of read/write.
 */

public interface NetworkImpl {
  /**
   * Every operation may throw, so callers receive I/O failures and disconnects as exceptions.
   */
  public byte[] doInput() throws Exception;
  public void doOutput(byte[] data) throws Exception;
  public void testZeroLength() throws Exception;
  public void resetCache() throws Exception;
  public void addCache(byte[] data) throws Exception;
  public void flushCache() throws Exception;
}
