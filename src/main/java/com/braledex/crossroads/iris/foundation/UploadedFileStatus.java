package com.braledex.crossroads.iris.foundation;

/**
 * The UploadedFileStatus Object is used to collect and hold information about each file uploaded
 * 
 */
public class UploadedFileStatus {
	/**
	 * All fields are set once in the constructor; there are no setters.
	 */
	private boolean success = false;
	private String name = null;
	private String type = null;
	private long size = 0;
	private String path = null;
	private boolean isOverride = false;
	/**
	 * Holds 0 when no earlier file was replaced.
	 */
	private long prevtstm = 0;

	/**
	 * Builds the Uploaded File Status Objects
	 * 
	 * @param success defines if upload was a success
	 * @param name defines the name of the file
	 * @param type defines the type of the file
	 * @param size defines the size of the file
	 * @param path defines the full path of the file
	 * @param isOverride is true if the file was overridden
	 * @param prevtstm defines the previous tstm of overwritten file or 0
	 */
	public UploadedFileStatus(final boolean success, final String name, final String type, final long size, final String path, final boolean isOverride, final long prevtstm) {
		this.success = success;
		this.name = name;
		this.type = type;
		this.size = size;
		this.path = path;
		this.isOverride = isOverride;
		// isOverride and prevtstm are not checked against each other. An isOverride of false with
		// a non-zero prevtstm is accepted as given.
		this.prevtstm = prevtstm;
	}

	/**
	 * Returns the success status of the upload of this object
	 * 
	 * @return returns the success status of the entity
	 */
	public final boolean isSuccess() {
		return success;
	}

	/**
	 * Returns the name of the upload status of this object
	 * 
	 * @return returns the name of the upload status of the entity
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the type of the upload status of this object
	 * 
	 * @return returns the type of the upload status of the entity
	 */
	public final String getType() {
		return type;
	}

	/**
	 * Returns the size of the upload status of this object
	 * 
	 * @return returns the size of the upload status of the entity
	 */
	public final long getSize() {
		return size;
	}

	/**
	 * Returns the full path of the filename of the upload status of this object
	 * 
	 * @return returns the full path of the filename of the upload status of the entity
	 */
	public final String getPath() {
		return path;
	}

	/**
	 * returns the override flag (this file was overriden)
	 * 
	 * @return returns override flag
	 */
	public final boolean isOverride() {
		return isOverride;
	}

	/**
	 * Returns the last modified time of the overwritten file or 0
	 * 
	 * @return returns last modified time
	 */
	public final long getLastModified() {
		// This is the replaced file's time, or 0, not the time of the newly uploaded file, despite
		// the method name.
		return prevtstm;
	}
}
