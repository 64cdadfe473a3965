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
 * framing. reply() answers the host formats below and echoes anything else; either way the request's header
 * comes back, so the 4-byte correlation key the endpoint wrote at its Retrieval Position (in the header) returns.
 *
 * Host formats (the layouts of the sample message maps, CBI/phoenix_cfg), told apart by the status "/" of the request:
 *   MBASE, GE  EBCDIC, header of 71: sid 8, did 8, trcd 8, status 8 (at 24), host ref 12, records 3 (zoned), more 1,
 *              search key 10, user 8, method 1, response 4; then the body.
 *   ABCS       EBCDIC, header of 46: sid 8, did 8, trcd 10, status 8 (at 26), host ref 12; then the body.
 *   AAMS       ASCII, header of 78 as MBASE but records in digits, then application reference 12 (the body of the HTTP
 *              request that stubs/NexusQueueServer.java --host hands on).
 * The reply is the request's header with status "/OK" (or ".DSP" + error code with the error record ERRCD 8, ERRTX 30
 * when the request asks for what the host can't do), a host reference, the record count, more flag and search key of
 * the page (2 records, after the request's search key), then the body computed from the request's values:
 *   CI0100   customer number -> name; accounts (account 10 = customer 8 digits + index, balance 9), as many as the
 *            last digit of the customer number
 *   CI0101   account number -> one record: status 8, note 30 (GE)
 *   AC0200   account number, from date -> account name; bookings (date 8, amount 9), one a day from the date
 *   ABBALINQ account number, currency -> TMQ0010 name 20, balance 9 (zoned); TMQ0020 hold 4, amount 9 when it has one
 *            correction Y (a reversal): printed; account 9999999999 (not a correction) is answered after 5 s
 *   CI0100RV reversal of CI0100 (customer number 10), ZY0001 SMS (mobile number 15, text 160): printed, answered
 *            with the header alone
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
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class LegacyTcpHost {

    private static final Charset EBCDIC = Charset.forName("Cp037");

    private static final int PAGE = 2;
    /** The ABCS account whose answer comes late, past the 3 s Timeout of BalanceInquiryService. */
    private static final String LATE = "9999999999";
    private static final AtomicLong references = new AtomicLong();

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
        String e = new String(request, EBCDIC), a = new String(request, StandardCharsets.ISO_8859_1);
        if (e.length() >= 71 && e.charAt(24) == '/') return mbase(e, 71, true).getBytes(EBCDIC);
        if (a.length() >= 78 && a.charAt(24) == '/') return mbase(a, 78, false).getBytes(StandardCharsets.ISO_8859_1);
        if (e.length() >= 46 && e.charAt(26) == '/') return abcs(e).getBytes(EBCDIC);
        return request.clone();
    }

    /** MBASE, GE and AAMS: header, then the error record, or the body and the page of records after the search key. */
    private static String mbase(String req, int hlen, boolean zoned) {
        String code = req.substring(16, 24).trim(), key = req.substring(48, 58).trim(), body = "";
        String no = field(req, hlen, 10);
        List<String[]> records = new ArrayList<>();
        String error = null;
        if (code.equals("CI0100") && no.matches("\\d+")) {
            body = pad("CUSTOMER " + no, 20);
            for (int i = 1; i <= no.charAt(no.length() - 1) - '0'; i++) {
                records.add(new String[] {String.format("%08d%02d", Long.parseLong(no) % 100000000L, i), String.format("%09d", Long.parseLong(no) * i % 1000000000L)});
            }
        } else if (code.equals("CI0101") && no.matches("\\d{10}")) {
            records.add(new String[] {pad(Integer.parseInt(no.substring(8)) % 2 == 1 ? "ACTIVE" : "DORMANT", 8)
                    + pad("CUSTOMER " + Long.parseLong(no.substring(0, 8)) + " ACCOUNT " + no.substring(8), 30)});
        } else if (code.equals("AC0200") && no.matches("\\d{10}")) {
            LocalDate from = date(field(req, hlen + 10, 8));
            if (from == null) error = "DAT400  INVALID FROM DATE";
            body = pad("HOLDER OF " + no, 20);
            for (int i = 0; from != null && i < no.charAt(9) - '0'; i++) {
                records.add(new String[] {from.plusDays(i).format(DateTimeFormatter.BASIC_ISO_DATE), String.format("%09d", (Long.parseLong(no) % 100000L) * (i + 1))});
            }
        } else if (code.equals("CI0100RV") || code.equals("ZY0001")) {
            System.out.println(code.equals("ZY0001") ? "SMS to " + field(req, hlen, 15) + ": " + field(req, hlen + 15, 160) : "reversal of CI0100 for customer " + no);
        } else {
            error = code.equals("CI0100") ? "CUS404  CUSTOMER NOT FOUND" : code.matches("CI0101|AC0200") ? "ACC404  ACCOUNT NOT FOUND" : "TRN404  TRANSACTION NOT SUPPORTED";
        }
        int start = 0;
        while (start < records.size() && !key.isEmpty() && records.get(start)[0].compareTo(key) <= 0) start++;
        List<String[]> page = records.subList(start, Math.min(start + PAGE, records.size()));
        boolean more = start + page.size() < records.size();
        StringBuilder sb = new StringBuilder(req.substring(0, 24)).append(pad(error == null ? "/OK" : ".DSP9991", 8)).append(reference());
        String count = String.format("%03d", error == null ? page.size() : 0);
        sb.append(zoned ? zoned(count) : count).append(more ? "Y" : "N").append(pad(more ? page.get(page.size() - 1)[0] : "", 10));
        sb.append(req, 58, hlen == 71 ? 67 : 66).append(hlen == 71 ? (error == null ? "0000" : "9991") : sb.substring(32, 44));
        if (error != null) return sb.append(pad(error, 38)).toString();
        sb.append(body);
        for (String[] r : page) sb.append(String.join("", r));
        return sb.toString();
    }

    /** ABCS: header, then the records TMQ0010 (name, balance) and TMQ0020 (hold) of the account, or the error status. */
    private static String abcs(String req) {
        String no = field(req, 46, 10), currency = field(req, 56, 3);
        if (field(req, 59, 1).equals("Y")) System.out.println("reversal of " + field(req, 16, 10) + " for account " + no);
        else if (no.equals(LATE)) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
            }
        }
        boolean found = no.matches("\\d{10}") && currency.matches("USD|EUR");
        StringBuilder sb = new StringBuilder(req.substring(0, 26)).append(pad(found ? "/OK" : ".DSP0404", 8)).append(reference());
        if (found) {
            long n = Long.parseLong(no);
            sb.append("TMQ0010").append(pad(currency + " ACCOUNT " + no.substring(6), 20)).append(zoned(String.format("%09d", n % 1000000L * 10)));
            if (n % 2 == 1) sb.append("TMQ0020").append("LGL ").append(zoned(String.format("%09d", n % 1000L * 100)));
        }
        return sb.toString();
    }

    private static String field(String req, int at, int len) {
        return req.length() <= at ? "" : req.substring(at, Math.min(req.length(), at + len)).trim();
    }

    private static LocalDate date(String yyyymmdd) {
        try {
            return LocalDate.parse(yyyymmdd, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String pad(String s, int len) {
        return String.format("%-" + len + "." + len + "s", s);
    }

    /** A host reference of 12. */
    private static String reference() {
        return String.format("H%011d", references.incrementAndGet());
    }

    /** Positive zoned decimal as the host writes it: the sign in the last digit. */
    private static String zoned(String digits) {
        return digits.substring(0, digits.length() - 1) + "{ABCDEFGHI".charAt(digits.charAt(digits.length() - 1) - '0');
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
