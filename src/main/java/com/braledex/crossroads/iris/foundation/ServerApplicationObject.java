package com.braledex.crossroads.iris.foundation;

/**
 * The ServerApplicationObject holds a loaded class together with its key, context and last
 * modified time.
 * 
 */
public class ServerApplicationObject {
	/**
	 * Values are fixed in the constructor; there are no setters. The Class is held as given and is
	 * not loaded or instantiated by this class.
	 */
	private String key = null;
	private String context = null;
	private Class<?> klazz = null;
	private long lastmodified;

	/**
	 * Builds and returns and instance of the ServerApplicationObject
	 * 
	 * @param key the key as a String of the resource this class will load for/to
	 * @param context String that declares the context of this instance
	 * @param klazz Class that holds the Class loaded
	 * @param lastmodified long that holds the lastmodified time of the code
	 */
	public ServerApplicationObject(final String key, final String context, final Class<?> klazz, final long lastmodified) {
		this.key = key;
		this.context = context;
		this.klazz = klazz;
		// Stored exactly as passed. No unit or range is checked, so comparisons against it depend
		// on the caller using the same time base.
		this.lastmodified = lastmodified;
	}

	/**
	 * Returns the key of this entry
	 * 
	 * @return the key of this entry as a String
	 */
	public final String getKey() {
		return key;
	}

	/**
	 * Returns the context of this entry
	 * 
	 * @return the context of this entry as a String
	 */
	public final String getContext() {
		return context;
	}

	/**
	 * Returns the klazz of this entry
	 * 
	 * @return the klazz of this entry as a Class
	 */
	public final Class<?> getKlazz() {
		return klazz;
	}

	/**
	 * Returns the lastmodified of this entry
	 * 
	 * @return the lastmodified of this entry as a long
	 */
	public final long getLastModified() {
		return lastmodified;
	}
}
