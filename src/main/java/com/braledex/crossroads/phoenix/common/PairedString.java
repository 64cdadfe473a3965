package com.braledex.crossroads.phoenix.common;

import java.util.ArrayList;

/**
 * Parallel lists of names and values, as produced by StringTools.parsePropertyValue
 */
public class PairedString {

	private ArrayList<String> afields = new ArrayList<String>();
	private ArrayList<String> avalues = new ArrayList<String>();

	/**
	 * Appends a name and its value
	 * @param field Name
	 * @param value Value
	 */
	public final void add(String field, String value) {
		// Both lists grow together, so index i pairs a name with its value. getFields and
		// getValues hand out these same lists, so changing one alone breaks the pairing.
		afields.add(field);
		avalues.add(value);
	}

	public final ArrayList<String> getFields() {
		return afields;
	}

	public final ArrayList<String> getValues() {
		return avalues;
	}

	public final int getSize() {
		return afields.size();
	}

	public final String getField(int i) {
		return afields.get(i);
	}

	public final String getValue(int i) {
		return avalues.get(i);
	}
}
