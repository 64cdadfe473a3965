/*
 * Records a block on one URI for a fixed number of milliseconds, fixing the creation and expiry
 * times when it is built.
 */
package com.braledex.crossroads.iris.tables;

public class BlockedObject {

	private String uri;
	private long duration;
	private long expires;
	private long created;

	// --------------------------------------------------

	public BlockedObject(String uri, long duration) {

		this.uri = uri;
		this.duration = duration;
		this.created = System.currentTimeMillis();
		// Expiry is creation plus duration; for example, created 1000 with duration 500 gives
		// 1500, and a zero or negative duration makes the entry already expired.
		this.expires = created + duration;

	}

	// --------------------------------------------------

	public final String getURI() {
		return uri;
	}

	// --------------------------------------------------

	public final long getDuration() {
		return duration;
	}

	public final long getCreated() {
		return created;
	}

	public final long getExpires() {
		return expires;
	}

	// --------------------------------------------------

}
