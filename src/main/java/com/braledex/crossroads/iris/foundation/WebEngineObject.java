package com.braledex.crossroads.iris.foundation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Web Engine Object holds a definition per engine of configuration
 * 
 */
public class WebEngineObject {
	private String name = null;
	private String type = null;
	private String subtype = null;
	private boolean isEnabled = false;
	private String phoenixpath = null;
	private String phoenixappcode = null;
	private String endpoint = null;
	private String preferred = null;
	/**
	 * The constructor assigns every field, so these initial values, including aliasForbid's true,
	 * never take effect.
	 */
	private boolean aliasForbid = true;
	/**
	 * The properties map and the additional data list are stored by reference, not copied. Later
	 * changes by the caller are visible through the getters.
	 */
	private HashMap<String, String> phoenixProps;
	private ArrayList<AdditionalDataObject> additionalData;
	private long minimumCompression;

	/**
	 * Builds the WebEngineObject containing information about the engine to be started
	 * 
	 * @param name String that defines the unique name of this engine
	 * @param type String that defines the type of the engine
	 * @param subtype String that defines the subtype of the engine
	 * @param isEnabled boolean that determines this engine to start
	 * @param phoenixpath String that contains the phoenix application patch
	 * @param phoenixappcode String that contains the phoenix application code
	 * @param endpoint String that contains the endpoint if any defined
	 * @param preferred String that contains the preferred response if any defined
	 * @param aliasForbid boolean that contains forbid_alias if any defined
	 * @param phoenixProps HashMap of config properties used by this webapplication
	 * @param additionalData Arraylist of additional commands defined as xml to be executed on session
	 *            start
	 * @param minimumCompression declares the minimum compression bytes
	 */
	public WebEngineObject(final String name, final String type, final String subtype, final boolean isEnabled, final String phoenixpath, final String phoenixappcode, final String endpoint, final String preferred, final boolean aliasForbid, final HashMap<String, String> phoenixProps, final ArrayList<AdditionalDataObject> additionalData, final long minimumCompression) {
		// No argument is checked. Null name, type or endpoint values are stored as given.
		this.name = name;
		this.type = type;
		this.subtype = subtype;
		this.isEnabled = isEnabled;
		this.phoenixpath = phoenixpath;
		this.phoenixappcode = phoenixappcode;
		this.endpoint = endpoint;
		this.preferred = preferred;
		this.aliasForbid = aliasForbid;
		this.phoenixProps = phoenixProps;
		this.additionalData =  additionalData ;
		// Stored without checks, so 0 or a negative value passes through.
		// getMinimumSizeBeforeCompress returns it under a different name.
		this.minimumCompression = minimumCompression;
	}

	/**
	 * Returns the name of the engine
	 * 
	 * @return the String telling the name of the engine
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the type of the engine
	 * 
	 * @return the String telling the type of the engine
	 */
	public final String getType() {
		return type;
	}

	/**
	 * Returns the subtype of the engine
	 * 
	 * @return the String telling the subtype of the engine
	 */
	public final String getSubType() {
		return subtype;
	}

	/**
	 * Returns the enabled state of the engine
	 * 
	 * @return returns boolean if enabled
	 */
	public final boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Returns the Phoenix server path for this application
	 * 
	 * @return returns the phoenix path
	 */
	public final String getPhoenixPath() {
		return phoenixpath;
	}

	/**
	 * Returns the Phoenix server application code for this application
	 * 
	 * @return returns the phoenix appcode
	 */
	public final String getPhoenixAppCode() {
		return phoenixappcode;
	}

	/**
	 * returns the endpoint definition or null if there is none
	 * 
	 * @return returns the endpoint if any as a string
	 */
	public final String getEndpoint() {
		return endpoint;
	}

	/**
	 * returns the preferred response value ( json | xml | text) or null if there is none
	 * 
	 * @return returns the preferred response if defined, null if not
	 */
	public final String getPreferred() {
		// Returns the stored value as passed, with no check that it is one of json, xml or text.
		return preferred;
	}

	/**
	 * returns the forbid alias flag of this engine
	 * 
	 * @return returns true if aliases are forbidden
	 */
	public final boolean isForbidAlias() {
		return aliasForbid;
	}
	
	/**
	 * returns the configuration elements of this webapplication
	 * 
	 * @return returns the configuration elements of this webapplication
	 */
	public final HashMap<String,String> getPhoenixProperties() {
		return phoenixProps;
	}
	
	/**
	 * returns the additional data definitions of this webapplication
	 * 
	 * @return returns the additional data definitions of this webapplication
	 */
	public final ArrayList<AdditionalDataObject> getAdditionalData() {
		return additionalData;
	}

	/**
	 * returns the configuration element the minimum size of data of a given request
	 * before compression will be functional.
	 * 
	 * @return returns the minimumCompression if you want to restrict encoding
	 */
	public final long getMinimumSizeBeforeCompress() {
		return minimumCompression;
	}
	
}
