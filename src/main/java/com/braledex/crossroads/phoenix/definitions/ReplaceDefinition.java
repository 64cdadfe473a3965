/*
 * Immutable replacement rule: a regular expression, the text to put in its place, and whether only
 * the first match is replaced; EvalDefinition holds an array of these.
 */
package com.braledex.crossroads.phoenix.definitions;

public class ReplaceDefinition {
	
	private String regex;
	private String value;
	private boolean isFirst;
	
	public ReplaceDefinition(String regex, String value, boolean isFirst) {
		this.regex = regex;
		this.value = value;
		this.isFirst = isFirst;
	}

	public final String getRegularExpression() {
		return regex;
	}	
	
	public final String getReplacementValue() {
		return value;
	}

	public final boolean isFirstOccurrenceOnly() {
		return isFirst;
	}	
}
