/*
 * Holds the settings of one web application: its name, context, context path, JAR and Phoenix
 * context strings, a property map, a timeout, additional data, an enabled flag, and request and
 * response ID tree strings. Values come only from the constructors and are read back through
 * getters. The property map and the additional-data list are kept by reference. As a
 * WebCommonObjectImpl, code written against that interface can read its name, timeout and
 * additional data alongside other web objects.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;

import java.util.ArrayList;
import java.util.HashMap;

public class WebApplicationObject
implements WebCommonObjectImpl
{
	private String name;
	private String context;
	private String contextPath;
	private String contextJARs;
	private String contextPhoenix;
	private HashMap<String,String> hprops;
	private int timeout;
	private WebServiceReversalObject oreverse;
	private WebServiceNotificationObject onotify;
	private ArrayList<AdditionalDataObject> aadds;
	private boolean isEnabled;
	private String reqsIdTree;
	private String respIdTree;

	public WebApplicationObject(
		String name,
		String context,
		String contextPath,
		String contextJARs,
		String contextPhoenix,
		HashMap<String,String> hprops,
		int timeout,
		ArrayList<AdditionalDataObject> aadds,
		boolean isEnabled
	) {
		// The shorter constructor leaves both ID tree strings null.
		this(name, context, contextPath, contextJARs, contextPhoenix, hprops, timeout, aadds, isEnabled, null, null);
	}

	public WebApplicationObject(
		String name,
		String context,
		String contextPath,
		String contextJARs,
		String contextPhoenix,
		HashMap<String,String> hprops,
		int timeout,
		ArrayList<AdditionalDataObject> aadds,
		boolean isEnabled,
		String reqsIdTree,
		String respIdTree
	) {
		this.name          = name;
		this.context       = context;
		this.contextPath   = contextPath;
		this.contextJARs   = contextJARs;
		this.contextPhoenix = contextPhoenix;
		this.hprops        = hprops;
		this.timeout       = timeout;
		this.aadds         = aadds;
		this.isEnabled     = isEnabled;
		this.reqsIdTree    = reqsIdTree;
		this.respIdTree    = respIdTree;
	}

	/**
	 * Returns null for every application, so callers going through the interface must handle a
	 * null engine list.
	 */
	@Override
	public final ArrayList<String> getEngines() { return null; }

	@Override
	public final String getName()   { return this.name; }

	public final String getContext() { return this.context; }

	public final String getContextPath() { return this.contextPath; }

	public final String getContextJARs() { return this.contextJARs; }

	public final String getContextPhoenix() { return this.contextPhoenix; }

	public final HashMap<String,String> getProperties() { return this.hprops; }

	@Override
	public final int getTimeout()   { return this.timeout; }

	@Override
	public final ArrayList<AdditionalDataObject> getAdditionalData() { return this.aadds; } 

	@Override
	public final String getRequestIDTree() { return reqsIdTree; }

	@Override
	public final String getResponseIDTree() { return respIdTree; }

	@Override
	public WebServiceReversalObject getReversal() { return oreverse; }

	@Override
	public WebServiceNotificationObject getNotification() { return onotify; }

	/**
	 * Also null for every application, since no message map name is held here.
	 */
	@Override
	public String getMessageMapName() { return null; }

	public final boolean isEnabled()   { return this.isEnabled; }
}
