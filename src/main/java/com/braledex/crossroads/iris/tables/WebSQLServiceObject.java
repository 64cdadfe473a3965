/*
 * Holds one SQL service: the engines it may run on, its name, a message map name, its statement
 * list, additional data, and request and response ID tree strings. Every value comes from the
 * constructor and is returned as stored. The three lists are kept by reference, so changes the
 * caller makes to them afterwards show through the getters.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;

import java.util.ArrayList;

public class WebSQLServiceObject
{
	private ArrayList<String> aengines;
	private String name;
	private String mmap;
	private ArrayList<WebSQLServiceStatementObject> astmt;
	private ArrayList<AdditionalDataObject> aadds;
	private String reqsIdTree;
	private String respIdTree;

	public WebSQLServiceObject(
		ArrayList<String> aengines, String name, String mmap,
		ArrayList<WebSQLServiceStatementObject> astmt,
		ArrayList<AdditionalDataObject> aadds,
		String reqsIdTree, String respIdTree
	) {
		this.aengines  = aengines;
		this.name      = name;
		this.mmap      = mmap;
		this.astmt     = astmt;
		this.aadds     = aadds;
		this.reqsIdTree = reqsIdTree;
		this.respIdTree = respIdTree;
	}

	public final ArrayList<String> getEngines() { return this.aengines; }

	public final String getName()   { return this.name; }

	public final String getMessageMapName() { return this.mmap;}

	public final ArrayList<WebSQLServiceStatementObject> getStatements()
	{ return this.astmt; }

	public final ArrayList<AdditionalDataObject> getAdditionalData() { return this.aadds; } 

	public final String getRequestIDTree() { return reqsIdTree; }

	public final String getResponseIDTree() { return respIdTree; }
}
