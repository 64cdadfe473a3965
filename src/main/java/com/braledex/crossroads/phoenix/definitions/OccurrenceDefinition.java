/*
 * Serializable, immutable triple of id, repeat count and path; MessageDefinition treats a
 * non-empty path or a positive count as a repeating message.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.io.Serializable;

public class OccurrenceDefinition implements Serializable {

	private static final long serialVersionUID = -1872178490480091770L;
	private String id;
	private int count;
	private String path;

	public OccurrenceDefinition(String id, int count, String path) {
		this.id = id;
		this.count = count;
		this.path = path;
	}

	public final String getId() {
		return id;
	}

	public final int getCount() {
		return count;
	}

	public final String getPath() {
		return path;
	}
}
