/*
 * NexusQueueServer: a stand-in for the Nexus queue server that com.braledex.nexus.client.NexusClient and
 * the Iris Nexus endpoint (ServerEPNexus) talk to, for runs and tests here. Not part of Iris; queues are in memory.
 *
 * Start:  java stubs/NexusQueueServer.java <port> [--respond <requestQueue> <replyQueue>]...
 *   e.g.  java stubs/NexusQueueServer.java 39600 --respond IRIS.REQ IRIS.RSP
 * It listens on 127.0.0.1 only. Wire format, as the client's nexus/common/Network and NexusClient write it:
 * a 4-byte big-endian length, then a 200-byte space-filled header and the payload at [200]. Header: operation
 * at [0] (E enqueue, D dequeue, I query, Z end the connection), response flag at [1] ('1' done, '0' failed),
 * queue name [2..22), caller reference [42..78) (the client routes the answer by it), wait in milliseconds as a
 * 4-byte big-endian int at [114], response required [118] (enqueue), overprocess [119] (enqueue: a full queue
 * drops its oldest entry instead of refusing), entry key [138..178). Query payloads: LIST, VERS, SIZE, PEEKF,
 * PEEKL, CLEAR. Every answer is the request header with [1] set, followed by the answer payload; an empty
 * dequeue answers '1' with no payload. Zero-length frames (the client's keep-alive) are skipped. A raw
 * "GET "/"POST" request is answered with an unframed HTTP response listing the queues, then the socket closes.
 *
 * --respond runs a responder thread for the Iris Nexus endpoint: it takes each HTTP request text from
 * requestQueue (the endpoint's enqueue queue) and enqueues onto replyQueue (the endpoint's dequeue queue) an
 * HTTP response whose body is the request body, carrying the request's Content-Type, X-Transaction-Id and
 * X-Correlation-Id (ServerEPNexusReader correlates on X-Correlation-Id).
 * --host <port> makes the responders hand each request body to stubs/LegacyTcpHost.java on that port (a 4-byte
 * length frame each way) and answer with its reply as the body: the host behind an HTTP over Nexus endpoint (AAMS).
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class NexusQueueServer {

    static final int HEADER = 200;
    static final int CAPACITY = 20000;
    static final int MAX_FRAME = 4 * 1024 * 1024;

    static final Map<String, NexusQueue> queues = new ConcurrentHashMap<>();
    static int hostPort;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/NexusQueueServer.java <port> [--respond <requestQueue> <replyQueue>]... [--host <port>]");
            System.exit(2);
        }
        for (int i = 1; i < args.length; i += 3) {
            if (args[i].equals("--host")) {
                hostPort = Integer.parseInt(args[i-- + 1]);
                continue;
            }
            if (!args[i].equals("--respond")) throw new IllegalArgumentException("unknown option " + args[i]);
            String req = args[i + 1], rsp = args[i + 2];
            Thread t = new Thread(() -> respond(req, rsp), "responder-" + req);
            t.setDaemon(true);
            t.start();
            System.out.println("responder: " + req + " -> " + rsp);
        }
        try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("NexusQueueServer listening on 127.0.0.1:" + ss.getLocalPort());
            while (true) {
                Socket s = ss.accept();
                new Thread(() -> serve(s), "conn-" + s.getPort()).start();
            }
        }
    }

    /** A queue entry: the payload and its entry key ("" when none). */
    record Entry(String key, byte[] data) { }

    /** An in-memory queue whose takers may ask for an entry key and wait for it. */
    static final class NexusQueue {
        private final LinkedList<Entry> entries = new LinkedList<>();

        synchronized boolean put(Entry e, boolean overprocess) {
            if (entries.size() >= CAPACITY) {
                if (!overprocess) return false;
                entries.removeFirst();
            }
            entries.addLast(e);
            notifyAll();
            return true;
        }

        synchronized void putBack(Entry e) {
            entries.addFirst(e);
            notifyAll();
        }

        synchronized Entry take(String key, long waitMillis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + waitMillis;
            while (true) {
                for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
                    Entry e = it.next();
                    if (key.isEmpty() || key.equals(e.key())) {
                        it.remove();
                        return e;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                wait(left);
            }
        }

        synchronized Entry peek(String key, boolean first) {
            Iterator<Entry> it = first ? entries.iterator() : entries.descendingIterator();
            while (it.hasNext()) {
                Entry e = it.next();
                if (key.isEmpty() || key.equals(e.key())) return e;
            }
            return null;
        }

        synchronized int size() {
            return entries.size();
        }

        synchronized void clear() {
            entries.clear();
        }
    }

    static NexusQueue queue(String name) {
        return queues.computeIfAbsent(name, n -> new NexusQueue());
    }

    private static void serve(Socket s) {
        String peer = s.getRemoteSocketAddress().toString();
        System.out.println("connected " + peer);
        try (s) {
            InputStream bin = new BufferedInputStream(s.getInputStream());
            DataInputStream in = new DataInputStream(bin);
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                byte[] len = new byte[4];
                in.readFully(len);
                String start = new String(len, StandardCharsets.ISO_8859_1);
                if (start.equals("GET ") || start.equals("POST")) {
                    answerHttp(bin, out);
                    break;
                }
                int n = ByteBuffer.wrap(len).getInt();
                if (n <= 0) continue;
                if (n > MAX_FRAME) throw new IOException("frame too large: " + n);
                byte[] req = new byte[n];
                in.readFully(req);
                if (req.length < HEADER) throw new IOException("request shorter than the header: " + n);
                if (req[0] == 'Z') break;
                if (req[0] == 'D') {
                    new Thread(() -> dequeue(req, out), "deq-" + peer).start();
                } else {
                    byte[] rsp = req[0] == 'E' ? enqueue(req) : req[0] == 'I' ? query(req) : answer(req, false, "unknown operation " + (char) req[0]);
                    if (rsp != null) write(out, rsp);
                }
            }
        } catch (EOFException ex) {
        } catch (IOException ex) {
            System.out.println(peer + ": " + ex.getMessage());
        }
        System.out.println("closed " + peer);
    }

    private static String field(byte[] req, int from, int to) {
        return new String(req, from, to - from, StandardCharsets.ISO_8859_1).trim();
    }

    private static byte[] answer(byte[] req, boolean ok, String text) {
        return answer(req, ok, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The request header with the response flag set, then the payload. */
    private static byte[] answer(byte[] req, boolean ok, byte[] payload) {
        byte[] rsp = Arrays.copyOf(req, HEADER + payload.length);
        rsp[1] = (byte) (ok ? '1' : '0');
        System.arraycopy(payload, 0, rsp, HEADER, payload.length);
        return rsp;
    }

    private static void write(OutputStream out, byte[] rsp) throws IOException {
        synchronized (out) {
            out.write(ByteBuffer.allocate(4).putInt(rsp.length).array());
            out.write(rsp);
            out.flush();
        }
    }

    private static byte[] enqueue(byte[] req) {
        String name = field(req, 2, 22);
        boolean ok = queue(name).put(new Entry(field(req, 138, 178), Arrays.copyOfRange(req, HEADER, req.length)), req[119] == '1');
        if (req[118] != '1') return null;
        return ok ? answer(req, true, new byte[0]) : answer(req, false, "queue " + name + " is full");
    }

    private static void dequeue(byte[] req, OutputStream out) {
        NexusQueue q = queue(field(req, 2, 22));
        Entry e = null;
        try {
            e = q.take(field(req, 138, 178), ByteBuffer.wrap(req, 114, 4).getInt());
            write(out, answer(req, true, e == null ? new byte[0] : e.data()));
        } catch (InterruptedException ex) {
        } catch (IOException ex) {
            if (e != null) q.putBack(e);
        }
    }

    private static byte[] query(byte[] req) {
        String name = field(req, 2, 22), key = field(req, 138, 178);
        String what = field(req, HEADER, req.length);
        switch (what) {
            case "LIST":
                return answer(req, true, list());
            case "VERS":
                return answer(req, true, "NexusQueueServer stand-in, Java " + System.getProperty("java.version") + ", " + queues.size() + " queue(s)");
            case "SIZE":
                return answer(req, true, Integer.toString(queue(name).size()));
            case "PEEKF":
            case "PEEKL":
                Entry e = queue(name).peek(key, what.equals("PEEKF"));
                return answer(req, true, e == null ? new byte[0] : e.data());
            case "CLEAR":
                queue(name).clear();
                return answer(req, true, new byte[0]);
            default:
                return answer(req, false, "unknown query " + what);
        }
    }

    /** One "name=size" line per queue, by name. */
    private static String list() {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(queues).forEach((n, q) -> sb.append(n).append('=').append(q.size()).append('\n'));
        return sb.toString();
    }

    /** Answers a raw HTTP request (read as the client's Network reads one) with the queue list, unframed. */
    private static void answerHttp(InputStream in, OutputStream out) throws IOException {
        byte[] temp = new byte[4096];
        while (in.read(temp) == temp.length) { }
        byte[] body = list().getBytes(StandardCharsets.ISO_8859_1);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** The responder: moves each request on requestQueue to replyQueue as the HTTP reply computed from it. */
    private static void respond(String requestQueue, String replyQueue) {
        try {
            while (true) {
                Entry e = queue(requestQueue).take("", 60000);
                if (e == null) continue;
                byte[] reply = httpReply(e.data());
                if (!queue(replyQueue).put(new Entry(e.key(), reply), false)) {
                    System.out.println("responder: queue " + replyQueue + " is full, reply dropped");
                }
            }
        } catch (InterruptedException ex) {
        }
    }

    /** An HTTP response echoing the request body, with the request's Content-Type and transaction/correlation ids. */
    static byte[] httpReply(byte[] request) {
        String text = new String(request, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n"), bodyAt = end + 4;
        if (end < 0) {
            end = text.indexOf("\n\n");
            bodyAt = end < 0 ? 0 : end + 2;
        }
        String head = end < 0 ? "" : text.substring(0, end);
        byte[] body = Arrays.copyOfRange(request, bodyAt, request.length);
        if (hostPort > 0) body = host(body);
        StringBuilder sb = new StringBuilder("HTTP/1.1 200 OK\r\n");
        String type = header(head, "Content-Type");
        if (type != null) sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(body.length).append("\r\n");
        for (String name : new String[] {"X-Transaction-Id", "X-Correlation-Id"}) {
            String value = header(head, name);
            if (value != null) sb.append(name).append(": ").append(value).append("\r\n");
        }
        sb.append("\r\n");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        reply.writeBytes(body);
        return reply.toByteArray();
    }

    /** The host's reply to a request body, through stubs/LegacyTcpHost.java. */
    private static byte[] host(byte[] body) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), hostPort)) {
            new DataOutputStream(s.getOutputStream()).write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
            DataInputStream in = new DataInputStream(s.getInputStream());
            return in.readNBytes(in.readInt());
        } catch (IOException ex) {
            System.out.println("host 127.0.0.1:" + hostPort + ": " + ex.getMessage());
            return new byte[0];
        }
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }
}
