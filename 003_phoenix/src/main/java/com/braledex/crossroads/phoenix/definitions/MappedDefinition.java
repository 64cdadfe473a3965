package com.braledex.crossroads.phoenix.definitions;

public class MappedDefinition {

	private String id;
	private TargetDefinition td;
	private String val;
	private String refpath;

	public MappedDefinition(String id, TargetDefinition td, String val, String refpath) {
		this.id = id;
		this.td = td;
		this.val = val;
		this.refpath = refpath;
	}

	public final String getId() {
		return id;
	}

	public final TargetDefinition getTargetDefinition() {
		return td;
	}
	
	public final String getValue() {
		return val;
	}

	public final String getReferencePath() {
		return refpath;
	}
}
