/*
 * IbmQueueHost: the other side of the IBM MQ and IBM i data queues for runs and tests here, working on the
 * stand-in classes of stubs/mq and stubs/jt400 (which keep the queues in the folder named by -Dibm.standin).
 * Not part of Iris.
 *
 * Run with the compiled stand-ins on the classpath, e.g.
 *   java -Dibm.standin=/tmp/ibm-standin -cp /tmp/ibm-stubs/mq:/tmp/ibm-stubs/jt400 stubs/IbmQueueHost.java <mode> ...
 * Modes:
 *   mq-respond <manager> <queue>        answers every message put on queue: the request's data followed by
 *                                       " ANSWERED", put on the request's reply-to queue with its correlation id
 *                                       (the Iris MQ endpoint finds its caller by the correlation id)
 *   mq-put <manager> <queue> <text>     puts one message
 *   mq-get <manager> <queue> [seconds]  gets one message (waits up to seconds, default 10) and prints its data
 *   dtaq-respond <request> <reply>      answers every entry written to data queue request (an IFS path such as
 *                                       /QSYS.LIB/IRIS.LIB/REQ.DTAQ) with the entry followed by " ANSWERED" on
 *                                       data queue reply; the correlation key the Iris DTAQ endpoint wrote into
 *                                       the entry stays at its position
 *   dtaq-write <queue> <text>           writes one entry
 *   dtaq-read <queue> [seconds]         reads one entry (waits up to seconds, default 10) and prints it
 * Text is written and printed as UTF-8. mq-get and dtaq-read end with status 1 when nothing came.
 */

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class IbmQueueHost {

    static final byte[] ANSWERED = " ANSWERED".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        switch (args[0]) {
            case "mq-respond" -> mqRespond(args[1], args[2]);
            case "mq-put" -> {
                MQMessage msg = new MQMessage();
                msg.write(args[3].getBytes(StandardCharsets.UTF_8));
                new MQQueueManager(args[1]).accessQueue(args[2], 16).put(msg, new MQPutMessageOptions()); // MQOO_OUTPUT
            }
            case "mq-get" -> {
                MQMessage msg = mqGet(new MQQueueManager(args[1]).accessQueue(args[2], 2), seconds(args, 3)); // MQOO_INPUT_SHARED
                if (msg == null) System.exit(1);
                System.out.println(new String(data(msg), StandardCharsets.UTF_8));
            }
            case "dtaq-respond" -> dtaqRespond(args[1], args[2]);
            case "dtaq-write" -> new DataQueue(new AS400(), args[1]).write(args[2].getBytes(StandardCharsets.UTF_8));
            case "dtaq-read" -> {
                DataQueueEntry e = new DataQueue(new AS400(), args[1]).read(seconds(args, 2));
                if (e == null) System.exit(1);
                System.out.println(new String(e.getData(), StandardCharsets.UTF_8));
            }
            default -> throw new IllegalArgumentException("unknown mode " + args[0]);
        }
    }

    static int seconds(String[] args, int i) {
        return args.length > i ? Integer.parseInt(args[i]) : 10;
    }

    static void mqRespond(String manager, String queue) throws Exception {
        MQQueueManager qm = new MQQueueManager(manager);
        MQQueue in = qm.accessQueue(queue, 2); // MQOO_INPUT_SHARED
        System.out.println("Answering " + manager + "/" + queue);
        while (true) {
            MQMessage req = mqGet(in, 60);
            if (req == null) continue;
            MQMessage rsp = new MQMessage();
            rsp.correlationId = req.correlationId;
            rsp.write(answer(data(req)));
            qm.accessQueue(req.replyToQueueName.trim(), 16).put(rsp, new MQPutMessageOptions()); // MQOO_OUTPUT
            System.out.println("Answered on " + req.replyToQueueName.trim());
        }
    }

    static void dtaqRespond(String request, String reply) throws Exception {
        DataQueue in = new DataQueue(new AS400(), request);
        DataQueue out = new DataQueue(new AS400(), reply);
        System.out.println("Answering " + request);
        while (true) {
            DataQueueEntry e = in.read(60);
            if (e == null) continue;
            out.write(answer(e.getData()));
            System.out.println("Answered on " + reply);
        }
    }

    static MQMessage mqGet(MQQueue q, int seconds) throws MQException {
        MQMessage msg = new MQMessage();
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = 1; // MQGMO_WAIT
        gmo.waitInterval = seconds * 1000;
        try {
            q.get(msg, gmo);
        } catch (MQException ex) {
            if (ex.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE) return null;
            throw ex;
        }
        return msg;
    }

    static byte[] data(MQMessage msg) throws Exception {
        byte[] b = new byte[msg.getDataLength()];
        msg.readFully(b, 0, b.length);
        return b;
    }

    static byte[] answer(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(request);
        out.writeBytes(ANSWERED);
        return out.toByteArray();
    }
}
