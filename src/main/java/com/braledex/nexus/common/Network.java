/*
 * Sends and receives messages over one TCP or TLS socket, framing each message with a 4-byte
 * big-endian length prefix. A client instance connects lazily: every read and write first calls
 * checkConnection, which opens a new socket when there is none or it is closed. A server instance
 * wraps an accepted socket and never reconnects. doInput also passes raw HTTP GET and POST
 * requests through unframed, and doOutput sends data that starts with "HTTP" unframed. Frames can
 * be sent one at a time, or gathered with resetCache and addCache and then sent together by
 * flushCache.
 */
package com.braledex.nexus.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Define the methods and structure of the network class,
 * responsible for all network activity in terms of read/write.
 * A particular attention is required on setSoTimeout (init)
 * vs setSoTimeout in read/write.
 */

public abstract class Network extends Thread implements NetworkImpl, ThreadChildImpl {

  /**
   * Only the client type reconnects, and only the client type retries a failed write once on a new
   * socket; a server instance is used as given.
   */
  public static final int TYPE_SOCKET_SERVER = 0;
  public static final int TYPE_SOCKET_CLIENT = 1;

  private Socket sd;
  private String remoteIp;
  private int remotePort;
  private int type;
  private boolean ssl;
  private BufferedInputStream bis;
  private BufferedOutputStream bos;
  /**
   * Holds the records gathered by addCache; it is null until resetCache runs.
   */
  private ByteArrayOutputStream baos;

  /**
   * Creates no socket here; the first read or write connects through checkConnection.
   */
  protected Network(String remoteIp, int remotePort, boolean ssl, boolean unix) {
    this.remoteIp = remoteIp;
    this.remotePort = remotePort;
    this.ssl = ssl;
    this.type = TYPE_SOCKET_CLIENT;
  }

  /**
   * A null socket is accepted, and the initial timeout is set only when a socket is present.
   */
  protected Network(Socket sd, int type) throws Exception {
    this.sd = sd;
    this.type = type;
    if (this.sd != null) {
      this.sd.setSoTimeout(Constants.NETWORK_WAIT_SERVER_INITIAL);
    }
  }

  /**
   * For a server instance nothing happens here, even when its socket is closed.
   */
  private void checkConnection() throws IOException {
    if (this.type == TYPE_SOCKET_CLIENT) {
      if (this.sd == null || this.sd.isClosed()) {
        this.connect();
      }
    }
  }

  protected void connect() throws IOException {
    // Releases any previous socket first, and clears the streams so that none bound to the old
    // socket outlives a failed connect.
    this.close();
    this.bis = null;
    this.bos = null;
    this.sd = (this.ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket());
    // With linger on, close blocks for up to five seconds while unsent data is delivered.
    this.sd.setSoLinger(true, 5);
    this.sd.setKeepAlive(true);
    this.sd.setReuseAddress(true);
    if (!this.ssl) {
      this.sd.setOOBInline(false);
    }
    this.sd.setSoTimeout(Constants.NETWORK_WAIT_SERVER_INITIAL);

    if (this.remoteIp != null && this.remoteIp.trim().length() != 0) {
      if (this.remoteIp != null && this.remoteIp.trim().equalsIgnoreCase("localhost")) {
        this.sd.connect(new InetSocketAddress("127.0.0.1", this.remotePort));
      } else if (this.remoteIp != null && this.remoteIp.trim().equalsIgnoreCase("all")) {
        this.sd.connect(new InetSocketAddress((InetAddress) null, this.remotePort));
      } else {
        this.sd.connect(new InetSocketAddress(this.remoteIp, this.remotePort));
      }
    } else {
      this.sd.connect(new InetSocketAddress(InetAddress.getLocalHost(), this.remotePort));
    }
    this.bis = new BufferedInputStream(sd.getInputStream());
    this.bos = new BufferedOutputStream(sd.getOutputStream());
  }

  protected void close() {
    if (this.sd != null) {
      try {
        this.sd.close();
      } catch (Exception e) {
        // do nothing.
      }
    }
  }

  @Override
  public void testZeroLength() throws Exception {
    this.checkConnection();
    if (this.bos == null) {
      this.bos = new BufferedOutputStream(this.sd.getOutputStream());
    }

    try {
      this.bos.write(new byte[4]);
      this.bos.flush();
    } catch (IOException ex) {
      this.close();
      if (this.type == TYPE_SOCKET_CLIENT) {
        try {
          this.checkConnection();
          this.bos.write(new byte[4]);
          this.bos.flush();
        } catch (IOException ex2) {
          throw ex2;
        }
      }
    }
  }

  @Override
  public void resetCache() throws Exception {
    this.baos = new ByteArrayOutputStream();
  }

  @Override
  public void addCache(byte[] data) throws Exception {
    this.baos.write(this.getLength(data.length));
    this.baos.write(data);
  }

  @Override
  public void flushCache() throws Exception {
    // The whole cache goes out as a single frame that holds the prefixed records, and the cache is
    // not cleared afterwards.
    this.doOutput(this.baos.toByteArray());
  }

  @Override
  public void doOutput(byte[] data) throws Exception {

    this.checkConnection();
    try {
      if (this.bos == null) {
        this.bos = new BufferedOutputStream(this.sd.getOutputStream());
      }

      // raw HTTP response.
      if (data.length >= 4 && data[0] == 72 && data[1] == 84 && data[2] == 84 && data[3] == 80) {
        this.bos.write(data);
        this.bos.flush();
        this.bos.close();
      } else {
        this.bos.write(this.getLength(data.length));
        this.bos.write(data);
        this.bos.flush();
      }
        
    } catch (IOException ex) {
      this.close();
      // A client closes, reconnects and resends the data once as a framed message, and a second
      // failure propagates. A server rethrows the first error.
      if (this.type == TYPE_SOCKET_CLIENT) {
        try {
          this.checkConnection();
          this.bos.write(this.getLength(data.length));
          this.bos.write(data);
          this.bos.flush();
        } catch (IOException ex2) {
          throw ex2;
        }
      } else {
        throw ex;
      }
    }

  }

  @Override
  public byte[] doInput() throws Exception {

    this.checkConnection();
    try {
      if (this.bis == null) {
        this.bis = new BufferedInputStream(this.sd.getInputStream());
      }

      // len starts as zeros, so getLength returns 0 and the loop below always reads at least one
      // header.
      int ln = 0, ro = 0, rc = 0;
      byte[] len = new byte[4];
      boolean err = false;

      if (this.type == TYPE_SOCKET_SERVER) {
        this.sd.setSoTimeout(Constants.NETWORK_WAIT_SERVER_INITIAL);
      } else {
        this.sd.setSoTimeout(Constants.NETWORK_WAIT_CLIENT_INITIAL);
      }

      // Skips headers whose length is zero or negative, such as those sent by testZeroLength. err
      // is set when a read returns less than one byte.
      while ((ln = this.getLength(len)) <= 0 && !err) {

        len = new byte[len.length];
        for (ro = 0, rc = 0; rc < len.length; rc += ro) {
          if ((ro = this.bis.read(len, rc, len.length - rc)) < 1) {
            err = true;
            break;
          }
        }

        // http.
        if ((len[0] == 71 && len[1] == 69 && len[2] == 84 && len[3] == 32)
            || (len[0] == 80 && len[1] == 79 && len[2] == 83 && len[3] == 84 )) { // GET/POST
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          baos.write(len);
          this.sd.setSoTimeout(Constants.NETWORK_WAIT_HTTPREAD);
          int ri = 0;
          byte[] temp = new byte[4096];
          // Reads until isRequestRead accepts the buffer or the stream ends. A timeout here is
          // caught below and returns null.
          while ((ri = this.bis.read(temp)) > 0) {
            baos.write(temp, 0, ri);
            if (com.braledex.crossroads.phoenix.sockets.Network.isRequestRead(baos.toByteArray())) {
              break;
            }
          }
          return baos.toByteArray();

        }

      }

      // The limit is checked before the payload array is allocated.
      if (ln > Constants.PROCESS_MAX_BUFFER_SIZE) {
        throw new ClientBufferOverflowException();
      } else {
        this.sd.setSoTimeout(Constants.NETWORK_WAIT_READ);
        ro = 0;
        rc = 0;
        byte[] data = new byte[ln];
        for (; rc < data.length && (ro = this.bis.read(data, rc, data.length - rc)) >= 1; rc += ro)
          ;
        if (rc < data.length) {
          throw new ClientDisconnectException();
        }
        // If the stream ended before a header, the zeroed header gives length 0, so the loop stops
        // on err and the empty array raises ClientDisconnectException.
        if (data != null && data.length > 0) {
          return data;
        } else if (data != null && data.length == 0) {
          throw new ClientDisconnectException();
        } else {
          return null;
        }
      }
    } catch (SocketTimeoutException e) {
      // do nothing.
    }
    return null;

  }

  protected int getLength(byte[] siz) {
    // Decodes big-endian: for example, 00 00 01 2C gives 300. The top byte is not masked, but
    // shifting it by 24 drops its sign bits, so a set top bit yields a negative length.
    int length = (siz[0] << 24) + ((siz[1] & 0x000000FF) << 16) + ((siz[2] & 0x000000FF) << 8)
        + (siz[3] & 0xFF);
    return length;
  }

  protected byte[] getLength(int siz) {
    // Encodes big-endian, the reverse of the method above: 300 gives 00 00 01 2C.
    byte[] size = new byte[4];
    size[0] = (byte) (siz >>> 24);
    size[1] = (byte) (siz >>> 16);
    size[2] = (byte) (siz >>> 8);
    size[3] = (byte) siz;
    return size;
  }

  protected Socket getSocket() {
    return this.sd;
  }

}
