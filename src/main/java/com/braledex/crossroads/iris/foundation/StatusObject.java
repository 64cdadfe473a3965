package com.braledex.crossroads.iris.foundation;

/**
 * The Status Object keeps track of system statuses for all processing threads.
 * 
 */
public class StatusObject {
	private int category;
	private String threadName;
	private long threadId;
	/**
	 * The array is stored and returned as passed, not copied. Writing into the array returned by
	 * getStackTraceElements changes this object's trace. category has no range check.
	 */
	private StackTraceElement[] ste;

	/**
	 * Builds a Status Object
	 * 
	 * @param category the category of the entity
	 * @param threadName String that determines the name of the Thread
	 * @param threadId long that determines thread id
	 * @param ste Array combined from StackTraceElements
	 */
	public StatusObject (final int category, final String threadName, final long threadId, final StackTraceElement[] ste) {
		this.category = category;
		this.threadName = threadName;
		this.threadId = threadId;
		this.ste = ste;
	}

	/**
	 * Returns the category type of the entity
	 * 
	 * @return returns the category type of the entity
	 */
	public final int getCategory() {
		return category;
	}

	/**
	 * Returns the thread name of the entity
	 * 
	 * @return returns the thread name of the entity
	 */
	public final String getObjectThreadName() {
		return threadName;
	}

	/**
	 * Returns the thread id of the entity
	 * 
	 * @return returns the thread id of the entity
	 */
	public final long getObjectThreadId() {
		return threadId;
	}

	/**
	 * Returns the stack trace of the entity
	 * 
	 * @return returns the stack trace of the entity
	 */
	public StackTraceElement[] getStackTraceElements() {
		return ste;
	}
}
