/*
 * Holds one IPv6 address range from a rule table, with both bounds parsed by StringTools into
 * BigIntegers so IPValidTable.checkIPv6 can compare them numerically and inclusively. The start
 * and end times come from StringTools.timeToLong; when both are zero or below, IPValidTable treats
 * the range as active at any time.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.phoenix.common.StringTools;

import java.math.BigInteger;

public class IPValidTableIPv6Object {

	private String type;

	private BigInteger rangeStart;
	private BigInteger rangeEnd;

	private long startTime;
	private long endTime;

	// --------------------------------------------------

	public IPValidTableIPv6Object(
			String type,
			String rangeStart,
			String rangeEnd,
			String startTime,
			String endTime) {

		this.type = type;

		this.rangeStart = StringTools.ipv6ToBigInteger(rangeStart);
		this.rangeEnd = StringTools.ipv6ToBigInteger(rangeEnd);

		this.startTime = StringTools.timeToLong(startTime);
		this.endTime = StringTools.timeToLong(endTime);

	}

	// --------------------------------------------------

	public final String getType() {
		return type;
	}

	public final BigInteger getStart() {
		return rangeStart;
	}
	public final BigInteger getEnd() {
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
