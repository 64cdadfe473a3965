/*
 * Immutable description of one input to an evaluation: the path to read, default and initial
 * values, a lookup name, a format, a substring setting and a work-field flag, all stored as given
 * with no checks.
 */
package com.braledex.crossroads.phoenix.definitions;

public class SourceDefinition {

	private String path;
	private String dft_val;
	private String init_val;
	private String lookup;
	private String fmt;
	private String sub;
	private boolean isWorkField;

	public SourceDefinition(String path, String dft_val, String init_val, String lookup, String fmt, String sub, boolean isWorkField) {
		this.path = path;
		this.dft_val = dft_val;
		this.init_val = init_val;
		this.lookup = lookup;
		this.fmt = fmt;
		this.sub = sub;
		this.isWorkField = isWorkField;
	}

	public final String getPath() {
		return path;
	}
	
	public final String getDefaultValue() {
		return dft_val;
	}

	public final String getInitialValue() {
		return init_val;
	}
	
	public final String getLookup() {
		return lookup;
	}

	public final String getFormat() {
		return fmt;
	}
	
	public final String getSubstring() {
		return sub;
	}	
	
	public final boolean isWorkField() {
		return isWorkField;
	}		
}
