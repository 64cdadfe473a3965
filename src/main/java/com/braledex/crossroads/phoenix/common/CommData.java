package com.braledex.crossroads.phoenix.common;

import java.util.HashMap;

public class CommData {
	// Data request or response object, to be passed around as needed internally
	
	private HashMap<String, String> hmap;
	private byte[] bdata;
	private XMLElement xe;
	private JSONElement je;
	
	// TYPES (see CommConstants.MESSAGE_TYPE_INT_*)
	// 1 - HashMap
	// 3 - XMLElement
	// 4 - JSONElement
	private int type;
	
	// Socket reference to identify the socket that made the call
	private String sref;
	
	// Message reference to identify the message that made the call
	private String mref;
	
	// Codepage of the message, if applicable
	private String cp;
	
	// ID to uniquely identify this message
	private String msgid;
	
	/**
	 * The caller picks the type code; no HashMap, XML or JSON payload is set, so bdata is the only
	 * content.
	 */
	public CommData(int type, String sref, String mref, String cp, byte[] bdata) {
		this(type, sref, mref, cp, null, bdata, null, null);
	}
	
	public CommData(String sref, String mref, XMLElement xe, String cp, byte[] bdata) {
		this(CommConstants.MESSAGE_TYPE_INT_XML, sref, mref, cp, null, bdata, xe, null);
	}
	
	public CommData(String sref, String mref, JSONElement je, String cp, byte[] bdata) {
		this(CommConstants.MESSAGE_TYPE_INT_JSON, sref, mref, cp, null, bdata, null, je);
	}
	
	public CommData(String sref, String mref, HashMap<String, String> hmap, String cp, byte[] bdata) {
		this(CommConstants.MESSAGE_TYPE_INT_HMAP, sref, mref, cp, hmap, bdata, null, null);
	}
	
	/**
	 * Every constructor ends here; the typed constructors pass null for the payloads their type
	 * does not use, so only the payload matching type is set beside bdata. msgid stays null until
	 * setMessageId.
	 */
	public CommData(int type, String sref, String mref, String cp, HashMap<String, String> hmap, byte[] bdata, XMLElement xe, JSONElement je) {
		this.type = type;
		this.sref = sref;
		this.mref = mref;
		this.cp = cp;
		this.hmap = hmap;
		this.bdata = bdata;
		this.xe = xe;
		this.je = je;
	}

	public final String getMessageId() {
		return msgid;
	}

	public final void setMessageId(String msgid) {
		this.msgid = msgid;
	}

	public final int getMessageType() {
		return this.type;
	}
	
	public final String getCodePage() {
		return this.cp;
	}
	
	public final String getSocketReference() {
		return this.sref;
	}
	
	public final String getMessageReference() {
		return this.mref;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller are seen through this object.
	 */
	public final byte[] getBytes() {
		return this.bdata;
	}
	
	public final HashMap<String, String> getHashMap() {
		return this.hmap;
	}
	
	public final void setXMLElement(XMLElement xe) {
		this.xe = xe;
	}
	
	public final XMLElement getXMLElement() {
		return this.xe;
	}
	
	public final void setJSONElement(JSONElement je) {
		this.je = je;
	}
	
	public final JSONElement getJSONElement() {
		return this.je;
	}
}
