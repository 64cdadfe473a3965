/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq), for runs and tests here only; not the real client.
 * Put ahead of the real com.ibm.mq.allclient jar on the classpath. The connection settings are kept but not
 * used: queue managers and queues are folders of a store shared by every process on this machine (see MQQueue).
 */
package com.ibm.mq;

public class MQEnvironment {

	public static String hostname;
	public static int port;
	public static String channel;
	public static String userID;
	public static int CCSID;
	public static String sslCipherSuite;
	public static Object sslSocketFactory;
	public static boolean sslFipsRequired;

	public static final String getVersionNotice() {
		// Names the store, not the client version.
		return "MQ stand-in (queues in " + MQQueueManager.store().getAbsolutePath() + ")";
	}
}
