/*
 * Decides whether a client IP address may reach a server, using per-server rule tables kept in a
 * concurrent map. setIPTable and updateIPTable fill the map. isAllowed picks the server's table or
 * the "default" one and lets local and unrecognised addresses through. It then sends IPv6
 * addresses to checkIPv6 and IPv4 addresses to one of three list checks, chosen by which lists are
 * non-empty. Each range may carry a time window, which isAllowed(start,end,now) and isDenied test.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.phoenix.common.StringTools;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class IPValidTable implements IPValidTableImpl {

	/**
	 * setIPTable stores keys lowercased, and isAllowed lowercases the server name, so lookups
	 * match regardless of case.
	 */
	private volatile ConcurrentHashMap<String, IPValidTableObject> hmap_iptable = new ConcurrentHashMap<String, IPValidTableObject>();

	// --------------------------------------------------
	// -- function IPValidTable
	// --------------------------------------------------

	@Override
	public final IPValidTableObject getIPTable(String id) {
		return hmap_iptable.get(id);
	}

	public final synchronized void setIPTable(
			String id,
			boolean isEnabled,
			ArrayList<IPValidTableIPv4Object> aipv4,
			ArrayList<IPValidTableIPv6Object> aipv6,
			ArrayList<IPValidTableIPv4Object> aipv4d,
			ArrayList<IPValidTableIPv6Object> aipv6d) {

		String id_ = id.toLowerCase();

		hmap_iptable.put(
				id_,
				new IPValidTableObject(
						id_,
						isEnabled,
						aipv4,
						aipv6,
						aipv4d,
						aipv6d
				));

	}

	// --------------------------------------------------

	@Override
	public final synchronized void updateIPTable(IPValidTableImpl wt) {
		hmap_iptable.clear();
		// Keys are copied as stored in the other table and are not lowercased again.
		hmap_iptable.putAll(wt.getIPTables());
	}

	@Override
	public final HashMap<String, IPValidTableObject> getIPTables() {

		// The map is new, but its IPValidTableObject values are the same instances held here.
		HashMap<String, IPValidTableObject> hmap = new HashMap<String, IPValidTableObject>();

		Iterator<String> ik = hmap_iptable.keySet().iterator();

		while (ik.hasNext()) {
			String k = ik.next();
			hmap.put(k, hmap_iptable.get(k));
		}

		return hmap;

	}

	// --------------------------------------------------

	@Override
	public final boolean isAllowed(String server, String ip, long now) {

		boolean isAllowed = true;

		IPValidTableObject ipo = null;
		if ( server == null ) {
			// Without a server name only the "default" table applies, and an unknown server also
			// falls back to it; with no default table the address is allowed below.
			ipo = hmap_iptable.get("default");
		} else {
			ipo = hmap_iptable.get(server.toLowerCase());
			if ( ipo == null ) {
				ipo = hmap_iptable.get("default");
			}
		}

		// Any of these allows without checking ranges: no table, a disabled table, loopback or
		// unspecified addresses, "localhost", or a string with neither a colon nor a dot after its
		// first character, such as "abc" or ".5".
		if ( ipo == null ||
				ipo.isEnabled() == false ||
				ip.equalsIgnoreCase("127.0.0.1") ||
				ip.equalsIgnoreCase("0:0:0:0:0:0:0:1") ||
				ip.equalsIgnoreCase("0.0.0.0") ||
				ip.equalsIgnoreCase("localhost") ||
				( ip.indexOf(".") <= 0 && ip.indexOf(":") < 0 ) ) {
			return isAllowed;
		}

		if ( ip.indexOf(":") >= 0 ) {
			return checkIPv6(
					StringTools.ipv6ToBigInteger(ip),
					now,
					ipo.getIPv6s(),
					ipo.getIPv6sDeny()
			);
		}

		long ip_ = StringTools.ipToLong(ip);

		ArrayList<IPValidTableIPv4Object> aipv4d = ipo.getIPv4sDeny();
		ArrayList<IPValidTableIPv4Object> aipv4 = ipo.getIPv4s();

		// With only allow ranges, the address must fall in one whose time window covers now.
		if (
				( aipv4d == null || aipv4d.size() == 0 ) &&
				( aipv4 != null && aipv4.size() > 0 ) ) {
			isAllowed = checkAllowListOnly(
					ip_,
					now,
					aipv4
			);
		} else if (
				( aipv4 == null || aipv4.size() == 0 ) &&
				( aipv4d != null && aipv4d.size() > 0 ) ) {
			// With only deny ranges, the address is allowed unless it falls in a deny range active
			// now.
			isAllowed = checkDenyListOnly(
					ip_,
					now,
					aipv4d
			);
		} else {
			// This branch handles both lists present or both empty; when both are empty no range
			// matches and the address is refused.
			isAllowed = checkAllowAndDenyList(
					ip_,
					now,
					aipv4,
					aipv4d
			);
		}

		return isAllowed;

	}


	private final boolean checkAllowAndDenyList(long ip_, long now,
			ArrayList<IPValidTableIPv4Object> aipv4,
			ArrayList<IPValidTableIPv4Object> aipv4d) {

		boolean isAllowed = true;

		Iterator<IPValidTableIPv4Object> ik = aipv4d.iterator();

		while( ik.hasNext() ) {

			IPValidTableIPv4Object ipv4d = ik.next();

			if ( ip_ >= ipv4d.getStart() &&
					ip_ <= ipv4d.getEnd() ) {
				isAllowed = ! isDenied(
						ipv4d.getStartTime(),
						ipv4d.getEndTime(),
						now
				);
				if ( isAllowed == false ) {
					break;
				}
			}

		}

		// do we have to check further?
		if ( isAllowed ) {

			// Passing the deny list is not enough; the result stays false unless an allow range
			// matches.
			isAllowed = false;
			// check against the normal allowed ranges

			ik = aipv4.iterator();

			while( ik.hasNext() ) {

				IPValidTableIPv4Object ipv4 = ik.next();

				if ( ip_ >= ipv4.getStart() &&
						ip_ <= ipv4.getEnd() ) {
					isAllowed = isAllowed(
							ipv4.getStartTime(),
							ipv4.getEndTime(),
							now
					);
					if ( isAllowed == true ) {
						return isAllowed;
					}
				}
			}

			// return if we're still not allowed

			return isAllowed;

		} else {

			return isAllowed;

		}

	}


	private final boolean checkAllowListOnly(long ip_, long now,
			ArrayList<IPValidTableIPv4Object> aipv4) {

		boolean isAllowed = false;

		Iterator<IPValidTableIPv4Object> ik = aipv4.iterator();

		while( ik.hasNext() ) {

			IPValidTableIPv4Object ipv4 = ik.next();

			if ( ip_ >= ipv4.getStart() &&
					ip_ <= ipv4.getEnd() ) {
				isAllowed = isAllowed(
						ipv4.getStartTime(),
						ipv4.getEndTime(),
						now
				);
				if ( isAllowed == true ) {
					break;
				}
			}
		}

		return isAllowed;

	}

	private final boolean checkDenyListOnly(long ip_, long now,
			ArrayList<IPValidTableIPv4Object> aipv4d) {

		boolean isAllowed = true;

		Iterator<IPValidTableIPv4Object> ik = aipv4d.iterator();

		while( ik.hasNext() ) {

			IPValidTableIPv4Object ipv4d = ik.next();

			if ( ip_ >= ipv4d.getStart() &&
					ip_ <= ipv4d.getEnd() ) {
				isAllowed = ! isDenied(
						ipv4d.getStartTime(),
						ipv4d.getEndTime(),
						now
				);
				if ( isAllowed == false ) {
					break;
				}
			}

		}

		return isAllowed;

	}

	// same rules as for IPv4: a matching deny range refuses, else a matching allow range is needed, unless there are only deny ranges
	private final boolean checkIPv6(BigInteger ip_, long now,
			ArrayList<IPValidTableIPv6Object> aipv6,
			ArrayList<IPValidTableIPv6Object> aipv6d) {

		for ( IPValidTableIPv6Object ipv6d : aipv6d ) {
			if ( ip_.compareTo(ipv6d.getStart()) >= 0 &&
					ip_.compareTo(ipv6d.getEnd()) <= 0 &&
					isDenied(ipv6d.getStartTime(), ipv6d.getEndTime(), now) ) {
				return false;
			}
		}

		for ( IPValidTableIPv6Object ipv6 : aipv6 ) {
			if ( ip_.compareTo(ipv6.getStart()) >= 0 &&
					ip_.compareTo(ipv6.getEnd()) <= 0 &&
					isAllowed(ipv6.getStartTime(), ipv6.getEndTime(), now) ) {
				return true;
			}
		}

		// When no allow range matched, the address passes only if the table has deny ranges and no
		// allow ranges, so both lists empty refuses.
		return aipv6.size() == 0 && aipv6d.size() > 0;

	}

	/**
	 * Both bounds zero or below means the range has no time window and always applies; otherwise
	 * now must lie within start..end inclusive, in milliseconds.
	 */
	private final boolean isAllowed(long start, long end, long now) {

		boolean isAllowed = false;

		if ( start <= 0 && end <= 0 ) {

			isAllowed = true;

		} else {

			Calendar calendar = java.util.Calendar.getInstance();
			calendar.setTime( new java.util.Date( now ) );
			long t0 = calendar.getTimeInMillis();

			if ( t0 >= start &&
					t0 <= end ) {
				isAllowed = true;
			}

		}

		return isAllowed;

	}

	/**
	 * Uses the same window test as isAllowed(start,end,now): a deny range without a window always
	 * applies.
	 */
	private final boolean isDenied(long start, long end, long now) {

		boolean isDenied = false;

		if ( start <= 0 && end <= 0 ) {

			isDenied = true;

		} else {

			Calendar calendar = java.util.Calendar.getInstance();
			calendar.setTime( new java.util.Date( now ) );
			long t0 = calendar.getTimeInMillis();

			if ( t0 >= start &&
					t0 <= end ) {
				isDenied = true;
			}

		}

		return isDenied;

	}

	// --------------------------------------------------

}
