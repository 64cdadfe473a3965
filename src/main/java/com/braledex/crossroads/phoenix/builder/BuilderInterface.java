/*
 * Read side of a builder: the built bytes and a string key/value map.
 */
package com.braledex.crossroads.phoenix.builder;

import java.util.HashMap;

public interface BuilderInterface {
	public byte[] getBytes() throws Exception ;
	public HashMap<String, String> getValues() throws Exception ;
}
