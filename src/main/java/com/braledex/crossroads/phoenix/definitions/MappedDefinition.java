/*
 * Serializable record of one mapped result: an id, its target definition, a string value and a
 * reference path; Buffer stores these by key. TargetDefinition must itself be serializable for
 * serialization to succeed.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.io.Serializable;

public class MappedDefinition implements Serializable {

	private static final long serialVersionUID = 3317283850715307154L;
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
