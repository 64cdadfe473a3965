/*
 * Pairs an id with a string-to-string map that is stored and returned as given, so callers share
 * it and can change it.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.HashMap;

public class TableDefinition {

	private String id;
	private HashMap<String, String> hm;

	public TableDefinition(String id, HashMap<String, String> hm) {
		this.id = id;
		this.hm = hm;
	}

	public final String getId() {
		return id;
	}

	public final HashMap<String, String> getHashMap() {
		return hm;
	}
}
