/*
 * Sets a node and gives a reference-and-count string, optionally for a given node.
 */
package com.braledex.crossroads.phoenix.common;

public interface CommonRequestResponseInterface {
	public void setNode(int node);
	public String getReferenceAndCount();
	public String getReferenceAndCount(int node);
}
