/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq), for runs and tests here only; not the real client.
 */
package com.ibm.mq;

public class MQGetMessageOptions {

	/** MQGMO_WAIT (1) waits up to waitInterval milliseconds for a message; other options are ignored. */
	public int options;
	public int waitInterval;
}
