/*
 * Common base for the builders: each subclass constructor passes a type label, builds its output
 * and stores it with setBytes, which getBytes later returns unchanged.
 */
package com.braledex.crossroads.phoenix.builder;

import java.util.HashMap;

abstract public class BuilderAbstract implements BuilderInterface {
	private String type;
	private byte[] data;
	private HashMap<String, String> hvalues;

	public byte[] getBytes() throws Exception {
		return data;
	}

	public BuilderAbstract(String type) {
		this.type = type;
		this.hvalues = new HashMap<String, String>();
	}

	public final String getType() {
		return type;
	}

	public final void setBytes(byte[] data) {
		this.data = data;
	}

	public HashMap<String, String> getValues() throws Exception {
		return hvalues;
	}

	public final void setHashMap(HashMap<String, String> hvalues) {
		// Merges into the existing map, so earlier keys survive and duplicate keys take the new
		// value.
		this.hvalues.putAll(hvalues);
	}

	public final void setHashMap(String key, String value) {
		this.hvalues.put(key, value);
	}

}
