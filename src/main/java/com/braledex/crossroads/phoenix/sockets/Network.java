package com.braledex.crossroads.phoenix.sockets;

import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The Network class handles all data input and output streaming for a
 * connection. This class can be used for outbound client connections or inbound
 * server client connections.
 */
public class Network extends Thread implements NetworkImpl
{
   private Socket socket;
   private String remoteIp;
   private int remotePort;
   private String localIp;
   private int localPort;
   private int type;
   private boolean ssl;
   private int initTyp;
   private int initLen;
   private String ref;
   private boolean nolinger;
   private BufferedInputStream input;
   private BufferedOutputStream output;
   private Object syncObject = new Object();
   public static final int TYPE_SOCKET_SERVER = 0;
   public static final int TYPE_SOCKET_CLIENT = 1;
   public static final int PROCESS_MAX_BUFFER_SIZE=524288;
   private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^Content-Length:[ \\t]*(\\d{1,18})");

   /**
    * Constructs a client connection object which contains a Socket, input
    * stream, and output stream.
    * 
    * @param remoteIp The IP address to connect.
    * @param remotePort The port to connect.
    * @param localIp The local IP address to bind.
    * @param localPort The local port to bind.
    * @param ssl If true, the Socket will be SSL encrypted.
    * @param initTyp The type of header.
    * @param initLen The size of the header.
    * @param nolinger If true, the Socket's linger option is 0.
    */
   public Network(String remoteIp, int remotePort, String localIp,
         int localPort, boolean ssl, int initTyp, int initLen, boolean nolinger)
   {
      this.remoteIp = remoteIp;
      this.remotePort = remotePort;
      this.localIp = localIp;
      this.localPort = localPort;
      this.ssl = ssl;
      this.initTyp = initTyp;
      this.initLen = initLen;
      this.nolinger = nolinger;
      this.type = this.TYPE_SOCKET_CLIENT;
   }

   /**
    * Constructs a server client connection object which contains a Socket,
    * input stream, and output stream or a client connection.
    * 
    * @param socket The connect Socket which could be SSL encrypted or plain
    *            text.
    * @param type A socket type being either client socket or server client
    *            socket.
    * @param initTyp The type of header.
    * @param initLen The size of the header.
    * @param ref A reference String relating to this client connection.
    */
   public Network(Socket socket, int type, int initTyp, int initLen, String ref)
         throws Exception
   {
      this.socket = socket;
      this.type = type;
      this.initTyp = initTyp;
      this.initLen = initLen;
      this.ref = ref;

      // sets socket read time-out
      if (this.socket != null)
      {
          this.socket.setSoTimeout(1 * 60 * 1000);
      }

      if (type == this.TYPE_SOCKET_SERVER)
      {
         this.remoteIp = ((InetSocketAddress) socket.getRemoteSocketAddress())
               .getHostName();
         this.remotePort = ((InetSocketAddress) socket.getRemoteSocketAddress())
               .getPort();
      } else if (type == this.TYPE_SOCKET_CLIENT && this.remoteIp == null)
      {
         this.remoteIp = ((InetSocketAddress) socket.getRemoteSocketAddress())
               .getHostName();
         this.remotePort = ((InetSocketAddress) socket.getRemoteSocketAddress())
               .getPort();
      }

      this.localIp = this.socket.getLocalAddress().getHostAddress();
      this.localPort = this.socket.getLocalPort();
   }

   /**
    * Checks if the client connection is OK; if not, a new connection will be
    * made.
    */
   private void checkConnection() throws IOException
   {
      if (this.type == this.TYPE_SOCKET_CLIENT)
      {
         if (socket == null || socket.isClosed())
         {
            connect();
         }
      }
   }

   /**
    * Connects to the target based on the remoteIp and remotePort constructed.
    * It will first try to bind to the local port and then connect to the remote.
    */
   public void connect() throws IOException
   {
      connect(-1);
   }

   /**
    * Makes a TLS socket check that the server's certificate names the remote,
    * when the remote is given by host name (HTTPClient calls it too).
    */
   static void identifyEndpoint(Socket socket, String remoteIp)
   {
      if (socket instanceof SSLSocket && remoteIp != null && !remoteIp.trim().matches("(?i)[0-9.:]*|localhost|all"))
      {
         SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
         sslParams.setEndpointIdentificationAlgorithm("HTTPS");
         ((SSLSocket) socket).setSSLParameters(sslParams);
      }
   }

   /**
    * Whether an HTTP request is read whole: its header up to the blank line,
    * then as many body bytes as its Content-Length gives (none without one).
    */
   public static boolean isRequestRead(byte[] request)
   {
      String text = new String(request, StandardCharsets.ISO_8859_1);
      int end = text.indexOf("\r\n\r\n");
      if (end < 0)
      {
         return false;
      }
      Matcher m = CONTENT_LENGTH.matcher(text.substring(0, end));
      return request.length >= end + 4 + (m.find() ? Long.parseLong(m.group(1)) : 0);
   }

   /**
    * Connects to the target based on the remoteIp and remotePort constructed.
    * It will first try to bind to the local port and then connect to the
    * remote.
    */
   public void connect(int timeout) throws IOException
   {
      this.close();
      input = null;
      output = null;

      socket = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
      identifyEndpoint(socket, remoteIp);

      if (nolinger)
      {
         socket.setSoLinger(true, 0);
      } else
      {
         socket.setSoLinger(true, 5);
      }
      socket.setKeepAlive(true);
      socket.setReuseAddress(true);
      if (!ssl)
      {
         socket.setOOBInline(false);
      }

      if (timeout >= 0 && timeout <= 2 * 60 * 1000)
      {
         socket.setSoTimeout(timeout);
      }
      else
      {
          socket.setSoTimeout(1 * 60 * 1000);
      }

      try
      {
         if (localIp != null && localIp.length() > 0
               && !localIp.trim().equalsIgnoreCase("default") && localPort > 0
               && localPort < 65536)
         {
            try
            {
               if (localIp.trim().equalsIgnoreCase("localhost"))
                  socket
                        .bind(new InetSocketAddress("127.0.0.1", this.localPort));
               else if (localIp.trim().equalsIgnoreCase("all"))
                  socket.bind(new InetSocketAddress((InetAddress) null,
                        this.localPort));
               else
                  socket.bind(new InetSocketAddress(this.localIp.trim(),
                        this.localPort));
            } catch (BindException ex)
            {
               socket.bind(new InetSocketAddress(this.localIp.trim(), 0));
            }
         } else if (localIp != null && localIp.length() > 0
               && !localIp.trim().equalsIgnoreCase("default"))
         {
            socket.bind(new InetSocketAddress(this.localIp.trim(), 0));
         }
      } catch (BindException ex) 
      {
      }

      if (remoteIp == null || remoteIp.trim().length() == 0)
      {
         socket.connect(new InetSocketAddress(InetAddress.getLocalHost(),
               this.remotePort));
      } else if (remoteIp != null && remoteIp.trim().equalsIgnoreCase("localhost"))
         socket.connect(new InetSocketAddress("127.0.0.1", this.remotePort));
      else if (remoteIp != null && remoteIp.trim().equalsIgnoreCase("all"))
         socket.connect(new InetSocketAddress((InetAddress) null,
               this.remotePort));
      else
         socket.connect(new InetSocketAddress(remoteIp, this.remotePort));

      this.input = new BufferedInputStream(socket.getInputStream());
      this.output = new BufferedOutputStream(socket.getOutputStream());

      this.localIp = socket.getLocalAddress().getHostAddress();
      this.localPort = socket.getLocalPort();
   }

   /**
    * Closes the client connection.
    */
   public void close()
   {
      if (this.socket != null)
      {
         try
         {
            this.socket.close();
         } catch (Exception ex)
         {
         }
      }
   }

   /**
    * Tests the connection with simple transmission of size zero. Some TCP
    * devices assume that a zero length transmission, such as handshake, means
    * the keep-alive when it detects inactivity on the line. If the line of a
    * client connection is disconnected, it will immediately try to reconnect.
    */
   public void testZeroLength() throws Exception
   {
      this.checkConnection();
      if (output == null)
      {
         output = new BufferedOutputStream(socket.getOutputStream());
      }
      try
      {
         output.write(getLength(0));
         output.flush();
      } catch (IOException ex)
      {
         this.close();
         if (this.type == this.TYPE_SOCKET_CLIENT)
         {
            try
            {
               this.checkConnection();
               output.write(getLength(0));
               output.flush();
            } catch (IOException ex2)
            {
               throw ex2;
            }
         }
      }
   }

   /**
    * Transmits the specified byte array to the output stream. If the write fails,
    * the client connection will try to reconnect and resend the data.
    */
   public void doOutput(byte[] data) throws Exception
   {
      doOutput(data, false, false);
   }

   /**
    * Transmits the specified byte array to the output stream. If the write fails,
    * the client connection will try to reconnect and resend the data; a server
    * connection reports the failure in the returned object.
    * 
    * @param data The byte array to be transmitted.
    * @param wantsError If true, a connection error of a server connection
    *            will be thrown.
    * @param isSynchronized If true, it will synchronize the transmission so
    *            that the object is available until the transmission is
    *            completed.
    * @return The output object which contains the size of output and failure
    *         information.
    * @see NetworkOutputObject
    */
   public NetworkOutputObject doOutput(byte[] data, boolean wantsError,
         boolean isSynchronized) throws Exception
   {
      if (isSynchronized)
      {
         synchronized (syncObject)
         {
            return doOutput(data, wantsError);
         }
      } else
      {
         return doOutput(data, wantsError);
      }
   }

   /**
    * Transmits the specified byte array to the output stream.
    * 
    * @param data The byte array to be transmitted.
    * @param wantsError If true, a connection error of a server connection
    *            will be thrown.
    * @return The output object which contains the size of output and failure
    *         information.
    * @see NetworkOutputObject
    */
   private NetworkOutputObject doOutput(byte[] data, boolean wantsError)
         throws Exception
   {
      NetworkOutputObject oOutput = null;

      this.checkConnection();
      try
      {
         if (output == null)
         {
            output = new BufferedOutputStream(socket.getOutputStream());
         }
         if (data.length >= 4 && data[0] == (byte) 0x48 && data[1] == (byte) 0x54
               && data[2] == (byte) 0x54 && data[3] == (byte) 0x50) // HTTP
         {
            output.write(data);
            output.flush();
            output.close();
            oOutput = new NetworkOutputObject(data.length, true, null);
         } else
         {
            byte[] len = getLength(data.length);
            byte[] out = new byte[len.length + data.length];
            System.arraycopy(len, 0, out, 0, len.length);
            System.arraycopy(data, 0, out, len.length, data.length);
            output.write(out);
            output.flush();
            oOutput = new NetworkOutputObject(out.length, true, null);
         }
      } catch (IOException ex)
      {
         this.close();
         int lengthSent = 0;
         boolean isSent = false;

         if (this.type == this.TYPE_SOCKET_CLIENT)
         {
            try
            {
               this.checkConnection();

               byte[] len = getLength(data.length);
               byte[] out = new byte[len.length + data.length];
               System.arraycopy(len, 0, out, 0, len.length);
               System.arraycopy(data, 0, out, len.length, data.length);
               output.write(out);
               output.flush();

               lengthSent = out.length;
               isSent = true;
            } catch (IOException ex2)
            {
               throw ex2;
            }
            oOutput = new NetworkOutputObject(lengthSent, isSent, ex);
         } else
         {
            if (wantsError)
            {
               throw ex;
            }
            oOutput = new NetworkOutputObject(0, false, ex);
         }
      }
      return oOutput;
   }

   /**
    * Gets the incoming messages from the remote TCP device.
    * 
    * @param wait If non-positive, the socket connection read time out value
    *            will be set to 60 seconds; otherwise, it will
    *            be set to wait. Additionally, if the input stream is null, it
    *            will be instantiated.
    * @return Returns the incoming message as the byte array; else it returns
    *         null.
    */
   public byte[] doInput(int wait) throws Exception
   {
      int ln = 0, ro = 0, rc = 0;

      this.checkConnection();
      try
      {
         if (input == null)
         {
            input = new BufferedInputStream(socket.getInputStream());
         }
         if (wait > 0)
         {
            socket.setSoTimeout(wait);
         } else
         {
            socket.setSoTimeout( 1 * 60 * 1000);
         }

         // Prepares the header buffer.
         byte[] len = new byte[this.initLen];
         switch (this.initTyp)
         {
            case 13: // EBCDIC numeric header
               Arrays.fill(len, (byte) 0xf0);
               break;
            default:
               Arrays.fill(len, (byte) 0x00);
               break;
         }

         // Reads incoming header data
         boolean err = false;
         while ((ln = this.getLength(len)) <= 0 && !err)
         {
            len = new byte[len.length];
            ro = 0;
            for (rc = 0; rc < len.length; rc += ro)
            {
               if ((ro = input.read(len, rc, len.length - rc)) < 1)
               {
                  err = true;
                  break;
               }
            }

            // Checks for HTTP 'GET' or 'POST' request
            if (this.initLen >= 4
                  && ((len[0] == 0x47 && len[1] == 0x45 && len[2] == 0x54 && len[3] == 0x20) || (len[0] == 0x50
                        && len[1] == 0x4f && len[2] == 0x53 && len[3] == 0x54)))
            {
               // Reads the HTTP request until its header and body are in
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               baos.write(len);
               int ri = 0;
               byte temp[] = new byte[1024 * 4];
               while ((ri = input.read(temp)) > 0)
               {
                  baos.write(temp, 0, ri);
                  if (isRequestRead(baos.toByteArray()))
                  {
                     break;
                  }
               }
               return baos.toByteArray();
            }
         }

         if (ln > Network.PROCESS_MAX_BUFFER_SIZE)
         {
            throw new ClientBufferOverflowException();
         } else if (ln < 0)
         {
            throw new ClientDisconnectException();
         }

         ro = 0;
         rc = 0;
         byte[] data = new byte[ln];
         for (rc = 0; rc < data.length
               && (ro = input.read(data, rc, data.length - rc)) >= 1; rc += ro)
            ;
         if (rc < data.length)
         {
            throw new ClientDisconnectException();
         }

         if (data != null && data.length > 0)
         {
            return data;
         } else if (data != null && data.length == 0)
         {
            throw new ClientDisconnectException();
         }
         return null;
      } catch (SocketTimeoutException ste)
      {
         return null;
      }
   }

   /**
    * Gets the incoming data. This method differs from other
    * doInput(int) method by returning incomplete data if only partial data
    * is read within timeoutSubsequent value. The class TCPMessage will return
    * the error code as well.
    * 
    * Note: This methods is not thread safe.
    * 
    * @param timeoutFirstRead If this value is non-positive, the socket
    *           connection read timeout will be set to 5 seconds;
    *           otherwise, the timeout value will be set to timeoutFirstRead.
    * @param timeoutSubsequent This value's behavior is exactly the same as
    *           timeoutFirstRead except that the default value will be set to 10
    *           seconds and will be set after timeoutFirstRead.
    * @return Returns the incoming message as the byte array; else it returns
    *         null.
    */
   public TCPMessage doInput(int timeoutFirstRead, int timeoutSubsequent)
         throws Exception
   {
      int ln = 0;
      int ro = 0;
      int rc = 0;

      checkConnection();

      if (input == null)
      {
         input = new BufferedInputStream(socket.getInputStream());
      }

      if (timeoutFirstRead > 0)
      {
         socket.setSoTimeout(timeoutFirstRead);
      } else
      {
         socket.setSoTimeout(5000);
      }

      // Prepares the header buffer
      byte[] len = new byte[this.initLen];
      switch (this.initTyp)
      {
         case 13: // EBCDIC numeric header
            Arrays.fill(len, (byte) 0xf0);
            break;
         default:
            Arrays.fill(len, (byte) 0x00);
            break;
      }

      // Reads data length
      boolean err = false;
      try
      {
         while ((ln = this.getLength(len)) <= 0 && !err)
         {
            len = new byte[len.length];
            ro = 0;
            for (rc = 0; rc < len.length; rc += ro)
            {
               if ((ro = input.read(len, rc, len.length - rc)) < 1)
               {
                  err = true;
                  break;
               }
            }
         }
      } catch (SocketTimeoutException ste)
      {
         return new TCPMessage(len, TCPMessage.ERROR_TIMEOUT_HEADER);
      }

      if (ln > Network.PROCESS_MAX_BUFFER_SIZE)
      {
         throw new ClientBufferOverflowException();
      } else if (ln < 0)
      {
         throw new ClientDisconnectException();
      }

      if (timeoutSubsequent > 0)
      {
         socket.setSoTimeout(timeoutSubsequent);
      } else
      {
         socket.setSoTimeout(10000);
      }

      ro = 0;
      rc = 0;
      byte[] data = new byte[ln];
      try
      {
         for (rc = 0; rc < data.length
               && (ro = input.read(data, rc, data.length - rc)) >= 1; rc += ro)
            ;
         if (rc < data.length)
         {
            throw new ClientDisconnectException();
         }

         if (data != null && data.length > 0)
         {
            return new TCPMessage(data);
         } else if (data != null && data.length == 0)
         {
            throw new ClientDisconnectException();
         }
         return null;
      } catch (SocketTimeoutException ste)
      {
         if (rc > 0)
            return new TCPMessage(data, TCPMessage.ERROR_TIMEOUT_PARTIAL_READ);
         else
            return new TCPMessage(data, TCPMessage.ERROR_TIMEOUT_DATA);
      }
   }

   /**
    * Gets the status of the socket. The connection can be closed, so this method
    * will check if it is already closed or not available.
    */
   public boolean isClosed()
   {
      if (this.socket != null)
         return this.socket.isClosed();
      else
         return true;
   }

   /**
    * Returns the Socket for the connection.
    */
   public Socket getSocket()
   {
      return this.socket;
   }

   /**
    * Returns the local IP address of the connection.
    */
   public String getLocalIp()
   {
      return this.localIp;
   }

   /**
    * Returns the local port of the connection.
    */
   public int getLocalPort()
   {
      return this.localPort;
   }

   /**
    * Returns the remote IP address of the connection.
    */
   public String getRemoteIp()
   {
      return this.remoteIp;
   }

   /**
    * Returns the remote port of the connection.
    */
   public int getRemotePort()
   {
      return this.remotePort;
   }
   
   /**
    * Returns reference
    */
   public String getReference()
   {
      return this.ref;
   }

   /**
    * Sets the linger on the socket. The linger is used to flush data on the
    * socket and will wait for the seconds for the time out.
    */
   public void setSocketLinger(boolean linger, int seconds) throws Exception
   {
      socket.setSoLinger(linger, seconds);
   }

   /**
    * Gets the length from the specified byte buffer.
    * 
    * @return +ve length if length exists; -1 if the type is not supported or
    *         the header cannot be parsed.
    */
   protected int getLength(byte[] header)
   {
      int len = 0;

      switch (this.initTyp)
      {
         case 13: // EBCDIC numeric header
            try
            {
               String slen = new String(header, "Cp037");
               len = Integer.parseInt(slen);
            } catch (Exception ex)
            {
               len = -1;
            }
            break;
         case 15: // 2-byte big-endian header
            len = ((header[0] & 0xff) << 8) + ((header[1] & 0xff));
            break;
         case 16: // 4-byte big-endian header
            len = (header[0] << 24) + ((header[1] & 0xff) << 16)
                  + ((header[2] & 0xff) << 8) + (header[3] & 0xff);
            break;
         default:
            len = -1;
            break;
      }
      return len;
   }

   /**
    * Returns a byte array based on the specified data length; it creates an
    * appropriate array size supported by the application.
    */
   protected byte[] getLength(int size)
   {
      byte[] len = null;

      switch (this.initTyp)
      {
         case 13: // EBCDIC numeric header
            String slen = Integer.toString(size);
            int ln = 0;
            if ((ln = slen.length()) < this.initLen)
            {
               slen = "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
                     .substring(0, this.initLen - ln).concat(slen);
            }

            try
            {
               len = StringTools.toIBMNumericByte(slen);
            } catch (Exception ex)
            {
               Arrays.fill(len, (byte) 0xf0);
            }
            break;
         case 15: // 2-byte big-endian header
            len = new byte[] { (byte) (size >>> 8), (byte) size };;
            break;
         case 16: // 4-byte big-endian header
            len = new byte[] { (byte) (size >>> 24), (byte) (size >>> 16),
                  (byte) (size >>> 8), (byte) size };;
            break;
         default:
            len = new byte[this.initLen];
            Arrays.fill(len, (byte) 0x00);
            break;
      }
      return len;
   }
}
