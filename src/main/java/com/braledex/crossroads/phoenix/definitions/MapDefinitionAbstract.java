/*
 * Empty abstract base for map steps such as ConstraintDefinition, DebugDefinition and
 * EvalDefinition.
 */
package com.braledex.crossroads.phoenix.definitions;

public abstract class MapDefinitionAbstract {

	protected MapDefinitionAbstract() {
	}
}
