/*
 * Names one operation and keeps its input, output and transform XML elements as given; no getter
 * copies or checks them, so a null element comes back as null.
 */
package com.braledex.crossroads.phoenix.definitions;

import com.braledex.crossroads.phoenix.common.XMLElement;

public class OperationsDefinition {

	private String name;
	private XMLElement inputElement;
	private XMLElement outputElement;
	private XMLElement transformElement;

	public OperationsDefinition(String name, XMLElement inputElement, XMLElement outputElement, XMLElement transformElement) {
		this.name = name;
		this.inputElement = inputElement;
		this.outputElement = outputElement;
		this.transformElement = transformElement;
	}

	public final String getName() {
		return name;
	}
	
	public final XMLElement getInputElement() {
		return inputElement;
	}

	public final XMLElement getOutputElement() {
		return outputElement;
	}

	public final XMLElement getTransformElement() {
		return transformElement;
	}
}
