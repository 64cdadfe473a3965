/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq), for runs and tests here only; not the real client.
 * The message has the real client's form, "MQJE001: Completion Code '2', Reason '2033'.", whose last
 * quoted number callers read as the reason code.
 */
package com.ibm.mq;

public class MQException extends Exception {

	public static final int MQRC_NO_MSG_AVAILABLE = 2033;

	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("MQJE001: Completion Code '" + completionCode + "', Reason '" + reasonCode + "'.");
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}

	public int getReason() {
		return reasonCode;
	}

	/** the real client leaves the reason out of its log; the stand-in logs nothing. */
	public static void logExclude(Integer reason) {
	}
}
