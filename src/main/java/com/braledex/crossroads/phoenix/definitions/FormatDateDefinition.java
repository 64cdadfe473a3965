/*
 * Immutable pair of source and target date format strings, kept as given; EvalDefinition holds
 * one.
 */
package com.braledex.crossroads.phoenix.definitions;

public class FormatDateDefinition {

	private String sourceFormat;
	private String targetFormat;

	public FormatDateDefinition(String sourceFormat, String targetFormat) {
		this.sourceFormat = sourceFormat;
		this.targetFormat = targetFormat;
	}

	public final String getSourceFormat() {
		return sourceFormat;
	}
	
	public final String getTargetFormat() {
		return targetFormat;
	}	

}
