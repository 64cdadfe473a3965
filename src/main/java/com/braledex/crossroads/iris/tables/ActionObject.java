/*
 * Immutable holder for the six string settings of one named action: the constructor stores them
 * once and the getters read them back, with no checks, so any of them may be null.
 */
package com.braledex.crossroads.iris.tables;

public class ActionObject {

	private String name;
	private String template;
	private String contactType;
	private String contactSource;
	private String contactValue;
	private String subname;

	// --------------------------------------------------

	public ActionObject(
			String name,
			String template,
			String contactType,
			String contactSource,
			String contactValue,
			String subname
			)
	{

		// The name is kept here as well as used as the map key by ActionTable.setActionSendSMS, so
		// the two agree when the entry is created.
		this.name = name;
		this.template = template;
		this.contactType = contactType;
		this.contactSource = contactSource;
		this.contactValue = contactValue;
		this.subname = subname;

	}

	// --------------------------------------------------

	public final String getName() {
		return name;
	}

	// --------------------------------------------------

	public final String getTemplate() {
		return template;
	}

	public final String getContactType() {
		return contactType;
	}

	// --------------------------------------------------

	public final String getContactSource() {
		return contactSource;
	}

	public final String getContactValue() {
		return contactValue;
	}

	public final String getSubName() {
		return subname;
	}

	// --------------------------------------------------

}
