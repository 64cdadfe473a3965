/*
 * Empty class with no fields or methods.
 */
package com.braledex.crossroads.phoenix.definitions;

public class IgnoreDefinition {
}
