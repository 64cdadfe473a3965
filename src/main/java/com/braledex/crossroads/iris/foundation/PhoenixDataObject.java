package com.braledex.crossroads.iris.foundation;

/**
 *<p>
 * One Phoenix property of a web engine (a Property Name/Value pair).
 *<p>
 */
public class PhoenixDataObject {

	/**
	 * Immutable pair: both fields are final and are set only in the constructor.
	 */
	private final String name;
	private final String value;

	public PhoenixDataObject(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}
}
