package com.braledex.crossroads.iris.foundation;

/**
 *<p>
 * One additional field injected into a request: its name, and either the source it is taken from
 * (X-Reference, X-Count, X-Node ...) or a fixed value. Null values are kept as given.
 *<p>
 */
public class AdditionalDataObject {

	private final String name;
	private final String source;
	private final String value;

	/**
	 * All fields are final, so an instance never changes after construction. Any of the three may
	 * be null.
	 */
	public AdditionalDataObject(String name, String source, String value) {
		this.name = name;
		this.source = source;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getSource() {
		return source;
	}

	public final String getValue() {
		return value;
	}
}
