/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq), for runs and tests here only; not the real client.
 * A queue manager is the folder <store>/mq/<name>, a queue the folder below it, the store being the folder
 * named by the system property ibm.standin (default "ibm-standin" in the working directory). Every process
 * that uses the same store sees the same queues; create them with mkdir. The MQEnvironment host, port and
 * channel are not used.
 */
package com.ibm.mq;

import java.io.File;

public class MQQueueManager {

	private final String name;
	private final File dir;

	public MQQueueManager(String name) throws MQException {
		this.name = name.trim();
		this.dir = new File(new File(store(), "mq"), this.name);
		if (!dir.isDirectory()) throw new MQException(2, 2058, this); // MQRC_Q_MGR_NAME_ERROR
	}

	static File store() {
		return new File(System.getProperty("ibm.standin", "ibm-standin"));
	}

	public MQQueue accessQueue(String queue, int openOptions) throws MQException {
		File q = new File(dir, queue.trim());
		if (!q.isDirectory()) throw new MQException(2, 2085, this); // MQRC_UNKNOWN_OBJECT_NAME
		return new MQQueue(q, openOptions);
	}

	public String getDescription() {
		return name;
	}

	public void disconnect() {
	}

	public void close() {
	}
}
