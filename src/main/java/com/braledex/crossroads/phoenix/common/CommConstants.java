/*
 * Shared constants for message type names and codes, client and server modes, timeouts, session
 * and read-size limits, and the actions taken on reaching a maximum.
 */
package com.braledex.crossroads.phoenix.common;

public class CommConstants {

	/**
	 * Each name pairs with the int code of the same suffix below. Of these, CommData's typed
	 * constructors use only the HashMap, XML and JSON codes.
	 */
	public static final String MESSAGE_TYPE_FIXED = "Fixed";
	public static final String MESSAGE_TYPE_HMAP = "HashMap";
	public static final String MESSAGE_TYPE_HTTP = "HTTP";
	public static final String MESSAGE_TYPE_XML = "XML";
	public static final String MESSAGE_TYPE_JSON = "JSON";
	public static final String MESSAGE_TYPE_ISO = "ISO";
	public static final String MESSAGE_TYPE_CSV = "CSV";
	public static final String MESSAGE_TYPE_ABCS = "ABCS";
	public static final String MESSAGE_TYPE_MBASE = "MBASE";
	public static final String MESSAGE_TYPE_BINARY = "Binary";

	/**
	 * Codes run from 0 to 9 in the same order as the names. Changing one changes the type stored
	 * in any CommData built with it.
	 */
	public static final int MESSAGE_TYPE_INT_FIXED = 0;
	public static final int MESSAGE_TYPE_INT_HMAP = 1;
	public static final int MESSAGE_TYPE_INT_HTTP = 2;
	public static final int MESSAGE_TYPE_INT_XML = 3;
	public static final int MESSAGE_TYPE_INT_JSON = 4;
	public static final int MESSAGE_TYPE_INT_ISO = 5;
	public static final int MESSAGE_TYPE_INT_CSV = 6;
	public static final int MESSAGE_TYPE_INT_ABCS = 7;
	public static final int MESSAGE_TYPE_INT_MBASE = 8;
	public static final int MESSAGE_TYPE_INT_BINARY = 9;

	public static final int MODE_CLIENT_PERMANENT = 0;
	public static final int MODE_CLIENT_OPENCLOSE = 1;
	public static final int MODE_SERVER = 2;

	public static final int TIMEOUT_CONNECT = 10000;

	public static final int TIMEOUT_READ_FIRST = 2000;
	
	public static final int TIMEOUT_READ_BLOCK = 5000;
	public static final int TIMEOUT_READ_BLOCK_SUBSEQUENT = 500;
	
	public static final int TIMEOUT_READ_MAXIMUM = 45000;

	public static final int TIMEOUT_SOCKET_RECOVERY = 500;
	
	public static final int TIMEOUT_CLIENT_IDLE = 120000;
	
	public static final int MAXIMUM_SESSION_PER_CLIENT = 200;
	
	/**
	 * 20971520 is 20 * 1024 * 1024.
	 */
	public static final int MAXIMUM_READ_LENGTH = 20971520;

	public static final int ACTION_MAX_KILL_FIRST = 1;
	public static final int ACTION_MAX_NOT_ALLOWED = 2;

}
