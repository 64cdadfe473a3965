/*
 * Immutable map step holding an id and three strings, returned as source, target and work; as a
 * MapDefinitionAbstract it can be listed inside a MapDefinition.
 */
package com.braledex.crossroads.phoenix.definitions;

public class DebugDefinition extends MapDefinitionAbstract {

	private String id;
	private String src;
	private String tgt;
	private String wrk;

	public DebugDefinition(String id, String src, String tgt, String wrk) {
		this.id = id;
		this.src = src;
		this.tgt = tgt;
		this.wrk = wrk;
	}

	public final String getId() {
		return id;
	}
	public final String getSource() {
		return src;
	}
	public final String getTarget() {
		return tgt;
	}
	public final String getWork() {
		return wrk;
	}
}
