/*
 * Groups one server's IP rules: an enabled flag plus allow and deny lists for IPv4 and IPv6, kept
 * exactly as passed in.
 */
package com.braledex.crossroads.iris.tables;

import java.util.ArrayList;

public class IPValidTableObject {

	private String id;
	/**
	 * When false, IPValidTable.isAllowed lets every address through for this table.
	 */
	private boolean isEnabled;
	/**
	 * The lists are stored by reference and handed out the same way by the getters, so changes
	 * made to them elsewhere show up in this object.
	 */
	private ArrayList<IPValidTableIPv4Object> aipv4;
	private ArrayList<IPValidTableIPv6Object> aipv6;
	/**
	 * A null or empty deny list alongside a non-empty allow list makes IPValidTable use its
	 * allow-only check.
	 */
	private ArrayList<IPValidTableIPv4Object> aipv4d;
	private ArrayList<IPValidTableIPv6Object> aipv6d;

	// --------------------------------------------------

	public IPValidTableObject(
			String id,
			boolean isEnabled,
			ArrayList<IPValidTableIPv4Object> aipv4,
			ArrayList<IPValidTableIPv6Object> aipv6,
			ArrayList<IPValidTableIPv4Object> aipv4d,
			ArrayList<IPValidTableIPv6Object> aipv6d) {

		this.id = id;
		this.isEnabled = isEnabled;

		this.aipv4 = aipv4;
		this.aipv6 = aipv6;
		this.aipv4d = aipv4d;
		this.aipv6d = aipv6d;

	}

	// --------------------------------------------------

	public final String getId() {
		return id;
	}
	public final boolean isEnabled() {
		return isEnabled;
	}

	public final ArrayList<IPValidTableIPv4Object> getIPv4s() {
		return aipv4;
	}
	public final ArrayList<IPValidTableIPv6Object> getIPv6s() {
		return aipv6;
	}

	public final ArrayList<IPValidTableIPv4Object> getIPv4sDeny() {
		return aipv4d;
	}
	public final ArrayList<IPValidTableIPv6Object> getIPv6sDeny() {
		return aipv6d;
	}

	// --------------------------------------------------

}
