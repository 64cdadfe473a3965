package com.braledex.crossroads.iris.foundation;

/**
 *<p>
 * Holds the Phoenix data objects and the additional data objects.
 *<p>
 * All these values cannot be modified after they have been created.
 *<p>
 */
public class PhoenixPropertiesObject{

	/**
	 * Either array may be null; it is stored and handed back as passed to the constructor.
	 */
	private PhoenixDataObject[] phoenixData;
	private AdditionalDataObject[] additionalData;
	
	public PhoenixPropertiesObject(PhoenixDataObject[] phoenixData, AdditionalDataObject[] additionalData) {
		this.phoenixData = phoenixData;
		this.additionalData = additionalData;
	}

	public final PhoenixDataObject[] getPhoenixData(){
		return phoenixData;
	}

	public final AdditionalDataObject[] getAdditionalData(){
		return additionalData;
	}
}
