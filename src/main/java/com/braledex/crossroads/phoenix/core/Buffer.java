/*
 * Holds MappedDefinition values under string keys for one buffer id; setBuffer inserts or replaces
 * by key, and getBuffer reads a value back, giving null for an unknown key.
 */
package com.braledex.crossroads.phoenix.core;

import com.braledex.crossroads.phoenix.definitions.MappedDefinition;

import java.util.HashMap;

public class Buffer {
	private String id;
	private HashMap<String, MappedDefinition> hmapped;
	
	public Buffer(String id) {
		this.id = id;
		hmapped = new HashMap<>();
	}
	
	public final String getId() {
		return id;
	}
	
	public final void setBuffer(String id, MappedDefinition val) {
		hmapped.put(id, val);
	}
	
	public final HashMap<String, MappedDefinition> getBuffers() {
		return hmapped;
	}
	
	public final MappedDefinition getBuffer(String id) {
		return hmapped.get(id);
	}
}
