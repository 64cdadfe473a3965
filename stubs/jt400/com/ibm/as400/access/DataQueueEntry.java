/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. The stand-in's queues keep no sender information.
 */
package com.ibm.as400.access;

public class DataQueueEntry {

	private final byte[] data;

	DataQueueEntry(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public String getSenderInformation() {
		return "";
	}
}
