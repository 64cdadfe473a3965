/*
 * Tracks blocked URIs with an expiry. blockURI stores one BlockedObject per URI, and isBlocked
 * compares it with a caller-supplied time and drops expired entries as it meets them. A counter
 * lets isBlocked skip the map when nothing is blocked.
 */
package com.braledex.crossroads.iris.tables;

import java.util.concurrent.ConcurrentHashMap;

public class BlockedTable implements BlockedTableImpl {

	private volatile ConcurrentHashMap<String, BlockedObject> hblocked = new ConcurrentHashMap<String, BlockedObject>();
	private int iblocked = 0;

	// --------------------------------------------------
	// -- blocked
	// --------------------------------------------------

	@Override
	public final synchronized void blockURI(String uri, long duration) {
		BlockedObject bo = new BlockedObject(uri, duration);
		hblocked.put(
				uri,
				bo);
		iblocked++;
	}

	@Override
	public final synchronized void unblockURI(String uri) {
		BlockedObject bo = hblocked.remove(uri);
		if ( bo != null ) {
			iblocked--;
		}
	}

	@Override
	public final BlockedObject getBlockedURI(String uri) {
		return hblocked.get(uri);
	}

	@Override
	public final boolean isBlocked(String uri, long tstm) {
		// Fast path: with no blocks recorded, no map lookup is made.
		if ( iblocked <= 0 ) {
			return false;
		}
		BlockedObject bo = getBlockedURI(uri);
		if ( bo == null ) {
			return false;
		}
		// Expiry is inclusive, so at tstm equal to getExpires the entry counts as expired and is
		// removed.
		if ( tstm >= bo.getExpires() ) {
			// too old! remove it! return false.
			unblockURI(uri);
			return false;
		} else {
			// ok! still blocked. return true.
			return true;
		}
	}

	// --------------------------------------------------

}
