/*
 * Serializable holder of a client's connection details: IP, port, user agent, time zone, GPS
 * coordinate, unique ID and device, each kept as a string with a plain getter and setter.
 */
package com.braledex.crossroads.phoenix.common;

import java.io.Serializable;

public class ControlObject implements Serializable {

	/**
	 * A fixed serialVersionUID lets stored instances be read back while the field layout stays
	 * compatible. Changing it makes earlier serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = -2639206877801643543L;
	
	private String cl_ip;
	private String cl_port; // 0 - 65535
	private String cl_ua;
	private String cl_tz;
	private String cl_gps;
	private String cl_uid; // Unique ID of the client
	private String cl_dev; // Device used to connect
	
	/**
	 * Leaves every field null until its setter is called.
	 */
	public ControlObject() {
	}
	
	/**
	 * Arguments are taken in field order and none is validated, so a port string that is not
	 * numeric, or lies outside 0 - 65535, is stored as given.
	 */
	public ControlObject(String cl_ip, String cl_port, String cl_ua, String cl_tz, String cl_gps, String cl_uid, String cl_dev) {
		this.cl_ip = cl_ip;
		this.cl_port = cl_port;
		this.cl_ua = cl_ua;
		this.cl_tz = cl_tz;
		this.cl_gps = cl_gps;
		this.cl_uid = cl_uid;
		this.cl_dev = cl_dev;
	}
	
	public final void setClientIP(String cl_ip) {
		this.cl_ip = cl_ip;
	}
	
	public final String getClientIP() {
		return this.cl_ip;
	}
	
	public final void setClientPort(String cl_port) {
		this.cl_port = cl_port;
	}
	
	public final String getClientPort() {
		return this.cl_port;
	}
	
	public final void setClientUserAgent(String cl_ua) {
		this.cl_ua = cl_ua;
	}
	
	public final String getClientUserAgent() {
		return this.cl_ua;
	}
	
	public final void setClientTimeZone(String cl_tz) {
		this.cl_tz = cl_tz;
	}
	
	public final String getClientTimeZone() {
		return this.cl_tz;
	}
	
	public final void setClientGPSCoordinate(String cl_gps) {
		this.cl_gps = cl_gps;
	}
	
	public final String getClientGPSCoordinate() {
		return this.cl_gps;
	}
	
	public final void setClientUniqueID(String cl_uid) {
		this.cl_uid = cl_uid;
	}

	public final String getClientUniqueID() {
		return this.cl_uid;
	}
	
	public final void setClientDevice(String cl_dev) {
		this.cl_dev = cl_dev;
	}
	
	public final String getClientDevice() {
		return this.cl_dev;
	}
}
