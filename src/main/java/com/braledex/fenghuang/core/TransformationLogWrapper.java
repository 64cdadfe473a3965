package com.braledex.fenghuang.core;

import java.util.HashMap;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

/**
 * Values of a transformation and the input format definition used, for transaction logging.
 * The output format definition is taken in the constructor's order but not kept.
 */
public class TransformationLogWrapper {

	private HashMap<String, String> hmap;
	private FormatDefinition in;

	public TransformationLogWrapper(HashMap<String, String> hmap, FormatDefinition in, FormatDefinition out) {
		this.hmap = hmap;
		this.in = in;
	}

	/**
	 * The map itself is returned, so a caller's changes show in the wrapper.
	 */
	public final HashMap<String, String> getHashMap() {
		return hmap;
	}

	public final FormatDefinition getInputDefinition() {
		return in;
	}
}
