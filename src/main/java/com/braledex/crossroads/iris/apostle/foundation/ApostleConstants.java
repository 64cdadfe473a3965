/*
 * Shared constants for the log servers and their worker threads: the marker bytes that start a
 * frame on a log connection, the priority levels the threads ask for, and the loopback address and
 * ports on which each kind of log is received.
 */
package com.braledex.crossroads.iris.apostle.foundation;

import com.braledex.crossroads.phoenix.common.StringTools;

public class ApostleConstants
{
	/**
	 * Built with StringTools.toByteArray from the five-character text, so a frame can be checked
	 * for this marker by comparing its first five bytes.
	 */
	public final static byte[] ECHO_MESSAGE = StringTools.toByteArray("*ECHO");
	
	/**
	 * Workers process only frames whose first bytes equal this marker; the marker itself is
	 * skipped or ignored when the payload is read.
	 */
	public final static byte[] LOGD_MESSAGE = StringTools.toByteArray("*LOGD");
	
	// === Threads priorities ==================================
	
	public final static int PRIORITY_ERROR = 1;
	/**
	 * The priorities run from 1 to 10, and the log server and its workers all ask for
	 * PRIORITY_SOCKET.
	 */
	public final static int PRIORITY_MONITOR = 2;
	public final static int PRIORITY_LOGGER_SQL = 3;
	public final static int PRIORITY_LOGGER_TXT = 4;
	public final static int PRIORITY_BROWSE = 5;
	public final static int PRIORITY_PARSER = 6;
	public final static int PRIORITY_USER_METHOD = 7;
	public final static int PRIORITY_SERVICE = 8;
	public final static int PRIORITY_SOCKET = 9;
	public final static int PRIORITY_CONSOLE = 10;
	
	// === LOG ==================================================
	
	public final static String LOG_LOCAL_IP = "127.0.0.1";
	/**
	 * ApostleServerLogger switches on the port it listens on, so each of these seven ports selects
	 * one worker class for every connection accepted there.
	 */
	public final static int LOG_SUMMARY_LOCAL_PORT = 52290;
	public final static int LOG_EVENTS_LOCAL_PORT = 52291;
	public final static int LOG_COMMS_LOCAL_PORT = 52292;
	public final static int LOG_REQUESTS_LOCAL_PORT = 52293;
	public final static int LOG_RESPONSES_LOCAL_PORT = 52294;
	public final static int LOG_TRANSFORM_REQUEST_LOCAL_PORT = 52295;
	public final static int LOG_TRANSFORM_RESPONSE_LOCAL_PORT = 52296;
}
