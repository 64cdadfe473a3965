/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq), for runs and tests here only; not the real client.
 * The descriptor fields the callers use and the message data, read and written at a cursor.
 */
package com.ibm.mq;

import java.io.EOFException;
import java.util.Arrays;

public class MQMessage {

	public byte[] correlationId = new byte[24];
	public byte[] messageId = new byte[24];
	public int messageSequenceNumber = 1;
	public int characterSet;
	public int backoutCount;
	public String replyToQueueName = "";
	public String replyToQueueManagerName = "";

	byte[] data = new byte[0];
	private int offset;

	/** writes at the cursor, replacing or extending the data. */
	public void write(byte[] b) {
		if (offset + b.length > data.length) data = Arrays.copyOf(data, offset + b.length);
		System.arraycopy(b, 0, data, offset, b.length);
		offset += b.length;
	}

	public void setDataOffset(int offset) throws EOFException {
		if (offset > data.length) throw new EOFException();
		this.offset = offset;
	}

	public int getDataOffset() {
		return offset;
	}

	/** bytes from the cursor to the end. */
	public int getDataLength() {
		return data.length - offset;
	}

	/** reads len bytes at the cursor into b[off..]. */
	public void readFully(byte[] b, int off, int len) throws EOFException {
		if (len > getDataLength()) throw new EOFException();
		System.arraycopy(data, offset, b, off, len);
		offset += len;
	}
}
