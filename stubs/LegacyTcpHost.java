/*
 * LegacyTcpHost: a stand-in for a legacy TCP host (core system) behind an Iris TCP client endpoint
 * (ServerEPTCPClient), for runs and tests here. Not part of Iris.
 *
 * Start:  java stubs/LegacyTcpHost.java <port> [lengthType] [headerLength]
 *   lengthType   13 = EBCDIC digits, 15 = 2-byte big-endian, 16 = 4-byte big-endian (default 16),
 *                as the endpoint's InitialType; headerLength is its InitialLength (default 2 for 15, else 4).
 * It listens on 127.0.0.1 only, serves several connections at once and many messages per connection.
 * Each message is framed as phoenix sockets/Network writes it: a length header, then the message;
 * zero-length frames (the endpoint's keep-alive) are skipped. The answer is reply(request) in the same
 * framing. reply() echoes the message, so the 4-byte correlation key the endpoint wrote at its
 * Retrieval Position comes back at the same position; host formats are to be added in reply().
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class LegacyTcpHost {

    private static final Charset EBCDIC = Charset.forName("Cp037");

    private static int lengthType;
    private static int headerLength;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/LegacyTcpHost.java <port> [lengthType 13|15|16] [headerLength]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        lengthType = args.length > 1 ? Integer.parseInt(args[1]) : 16;
        if (lengthType != 13 && lengthType != 15 && lengthType != 16) {
            throw new IllegalArgumentException("lengthType must be 13, 15 or 16: " + lengthType);
        }
        headerLength = args.length > 2 ? Integer.parseInt(args[2]) : (lengthType == 15 ? 2 : 4);
        try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("LegacyTcpHost listening on 127.0.0.1:" + ss.getLocalPort() + " lengthType " + lengthType + " headerLength " + headerLength);
            while (true) {
                Socket s = ss.accept();
                new Thread(() -> serve(s), "conn-" + s.getPort()).start();
            }
        }
    }

    /**
     * Computes the host's answer to one message. The single place to extend for host formats.
     * @param request the message as received, without its length header
     * @return the answer, without its length header
     */
    static byte[] reply(byte[] request) {
        return request.clone();
    }

    private static void serve(Socket s) {
        String peer = s.getRemoteSocketAddress().toString();
        System.out.println("connected " + peer);
        int count = 0;
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                byte[] header = new byte[headerLength];
                in.readFully(header);
                int len = length(header);
                if (len <= 0) continue;
                byte[] request = new byte[len];
                in.readFully(request);
                byte[] answer = reply(request);
                out.write(header(answer.length));
                out.write(answer);
                out.flush();
                count++;
            }
        } catch (EOFException ex) {
        } catch (IOException ex) {
            System.out.println(peer + ": " + ex.getMessage());
        }
        System.out.println("closed " + peer + " after " + count + " message(s)");
    }

    /** Reads a length header as phoenix sockets/Network.getLength(byte[]); unreadable EBCDIC counts as none. */
    private static int length(byte[] h) {
        switch (lengthType) {
            case 13:
                try {
                    return Integer.parseInt(new String(h, EBCDIC));
                } catch (NumberFormatException ex) {
                    return -1;
                }
            case 15:
                return ((h[0] & 0xff) << 8) + (h[1] & 0xff);
            default:
                return (h[0] << 24) + ((h[1] & 0xff) << 16) + ((h[2] & 0xff) << 8) + (h[3] & 0xff);
        }
    }

    /** Writes a length header as phoenix sockets/Network.getLength(int). */
    private static byte[] header(int size) {
        switch (lengthType) {
            case 13:
                String digits = Integer.toString(size);
                return ("0".repeat(Math.max(0, headerLength - digits.length())) + digits).getBytes(EBCDIC);
            case 15:
                return new byte[] {(byte) (size >>> 8), (byte) size};
            default:
                return new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size};
        }
    }
}
