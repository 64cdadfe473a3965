/*
 * Holds one IPv4 range rule. The constructor turns the start and end address strings into numbers
 * with StringTools.ipToLong and the time strings with StringTools.timeToLong, so IPValidTable can
 * compare them with plain long arithmetic.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.phoenix.common.StringTools;

public class IPValidTableIPv4Object {

	private String type;

	/**
	 * Inclusive bounds; IPValidTable matches an address when rangeStart <= ip <= rangeEnd.
	 */
	private long rangeStart;
	private long rangeEnd;

	/**
	 * If both are zero or below, IPValidTable treats the rule as having no time window, so it
	 * always applies.
	 */
	private long startTime;
	private long endTime;

	// --------------------------------------------------

	public IPValidTableIPv4Object(
			String type,
			String rangeStart,
			String rangeEnd,
			String startTime,
			String endTime) {

		this.type = type;

		this.rangeStart = StringTools.ipToLong(rangeStart);
		this.rangeEnd = StringTools.ipToLong(rangeEnd);

		this.startTime = StringTools.timeToLong(startTime);
		this.endTime = StringTools.timeToLong(endTime);

	}

	// --------------------------------------------------

	public final String getType() {
		return type;
	}

	public final long getStart() {
		return rangeStart;
	}
	public final long getEnd() {
		return rangeEnd;
	}

	public final long getStartTime() {
		return startTime;
	}
	public final long getEndTime() {
		return endTime;
	}

	// --------------------------------------------------

}
