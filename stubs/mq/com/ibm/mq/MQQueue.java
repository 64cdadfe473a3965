/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq), for runs and tests here only; not the real client.
 * A queue is a folder (see MQQueueManager); each message is one file in it, named so that the oldest sorts
 * first. A get takes the oldest message by renaming its file, so that of several processes only one gets it.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class MQQueue {

	private static final AtomicInteger counter = new AtomicInteger();

	private final File dir;
	private final int openOptions;

	MQQueue(File dir, int openOptions) {
		this.dir = dir;
		this.openOptions = openOptions;
	}

	/** needs MQOO_OUTPUT; an all-zero message id is replaced by a new one, as the queue manager does. */
	public void put(MQMessage msg, MQPutMessageOptions pmo) throws MQException {
		if ((openOptions & 16) == 0) throw new MQException(2, 2039, this); // MQRC_NOT_OPEN_FOR_OUTPUT
		if (Arrays.equals(msg.messageId, new byte[msg.messageId.length])) msg.messageId = UUID.randomUUID().toString().substring(0, 24).getBytes();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(Arrays.copyOf(msg.correlationId, 24));
			out.write(Arrays.copyOf(msg.messageId, 24));
			out.writeInt(msg.messageSequenceNumber);
			out.writeInt(msg.characterSet);
			out.writeInt(msg.backoutCount);
			out.writeUTF(msg.replyToQueueName == null ? "" : msg.replyToQueueName);
			out.writeUTF(msg.replyToQueueManagerName == null ? "" : msg.replyToQueueManagerName);
			out.write(msg.data);
			String name = String.format("%013d-%d-%06d", System.currentTimeMillis(), ProcessHandle.current().pid(), counter.incrementAndGet());
			File tmp = new File(dir, name + ".tmp");
			Files.write(tmp.toPath(), bytes.toByteArray());
			Files.move(tmp.toPath(), new File(dir, name + ".msg").toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException ex) {
			throw new MQException(2, 2009, this); // MQRC_CONNECTION_BROKEN
		}
	}

	/** needs an MQOO_INPUT option; with MQGMO_WAIT waits up to waitInterval ms, then fails with 2033 (no message). */
	public void get(MQMessage msg, MQGetMessageOptions gmo) throws MQException {
		if ((openOptions & 7) == 0) throw new MQException(2, 2037, this); // MQRC_NOT_OPEN_FOR_INPUT
		long end = System.currentTimeMillis() + (((gmo.options & 1) != 0) ? gmo.waitInterval : 0);
		do {
			String[] names = dir.list((d, n) -> n.endsWith(".msg"));
			if (names == null) throw new MQException(2, 2009, this);
			Arrays.sort(names);
			for (String name : names) {
				File taken = new File(dir, name + ".taken");
				try {
					Files.move(new File(dir, name).toPath(), taken.toPath(), StandardCopyOption.ATOMIC_MOVE);
				} catch (IOException ex) {
					continue; // another process got it
				}
				try (DataInputStream in = new DataInputStream(new FileInputStream(taken))) {
					in.readFully(msg.correlationId = new byte[24]);
					in.readFully(msg.messageId = new byte[24]);
					msg.messageSequenceNumber = in.readInt();
					msg.characterSet = in.readInt();
					msg.backoutCount = in.readInt();
					msg.replyToQueueName = in.readUTF();
					msg.replyToQueueManagerName = in.readUTF();
					msg.data = in.readAllBytes();
					msg.setDataOffset(0);
				} catch (IOException ex) {
					throw new MQException(2, 2009, this);
				} finally {
					taken.delete();
				}
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				throw new MQException(2, 2033, this);
			}
		} while (System.currentTimeMillis() < end);
		throw new MQException(2, 2033, this); // MQRC_NO_MSG_AVAILABLE
	}

	public void close() {
	}
}
