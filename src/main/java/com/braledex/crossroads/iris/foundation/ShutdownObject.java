package com.braledex.crossroads.iris.foundation;

/**
 * The ShutdownObject holds the shared flag that declares if the engine is to be shut down.
 * 
 */
public class ShutdownObject {
	/**
	 * volatile, so the unsynchronized isShutdown reads see the latest value written by
	 * setShutdown.
	 */
	private volatile boolean isShutdown = false;

	private ShutdownObject() {

	}

	/**
	 * Private instance of object
	 */
	private static ShutdownObject INSTANCE = null;

	/**
	 * Setter method to change boolean 
	 * 
	 * @param isShutdown boolean that declares if this engine is to be shut down
	 */
	public final synchronized void setShutdown(final boolean isShutdown) {
		this.isShutdown = isShutdown;
	}

	/**
	 * Returns the value of isShutdown
	 * 
	 * @return boolean value that declares if this engine is to be closed
	 */
	public final boolean isShutdown() {
		return isShutdown;
	}

	/**
	 * Returns the instance of ShutdownObject
	 * 
	 * @return this instance of ShutdownObject
	 */
	public final static synchronized ShutdownObject getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (INSTANCE == null) {
			INSTANCE = new ShutdownObject();
		}
		return INSTANCE;
	}
}
