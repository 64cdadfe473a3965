/*
 * Holds one queue's name, numeric type, class name and pending count, all set once by the
 * constructor and only read afterwards.
 */
package com.braledex.crossroads.iris.foundation;

public class QueueStatusObject {

	private String name;
	private int type;
	private String clazz;
	private int pending;
	
	public QueueStatusObject(String name, int type, String clazz, int pending) {
		this.name = name;
		this.type = type;
		this.clazz = clazz;
		this.pending = pending;
	}
	
	public final String getName() {
		return name;
	}

	/**
	 * Exposes the type value under the name category.
	 */
	public final int getCategory() {
		return type;
	}
	
	public final String getClassName() {
		return clazz;
	}
	
	public final int getPendingCount() {
		return pending;
	}
}
