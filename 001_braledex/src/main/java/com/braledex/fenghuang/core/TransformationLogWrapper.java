package com.braledex.fenghuang.core;

import java.util.HashMap;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

/**
 * Values of a transformation and the format definitions used, for transaction logging.
 */
public class TransformationLogWrapper {

	private HashMap<String, String> hmap;
	private FormatDefinition in;
	private FormatDefinition out;

	public TransformationLogWrapper(HashMap<String, String> hmap, FormatDefinition in, FormatDefinition out) {
		this.hmap = hmap;
		this.in = in;
		this.out = out;
	}

	public final HashMap<String, String> getHashMap() {
		return hmap;
	}

	public final FormatDefinition getInputDefinition() {
		return in;
	}

	public final FormatDefinition getOutputDefinition() {
		return out;
	}
}
