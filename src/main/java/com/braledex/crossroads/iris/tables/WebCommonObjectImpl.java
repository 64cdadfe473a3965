/*
 * Common read-only view of a web object's engines, name, additional data, timeout, message map
 * name, reversal and notification settings, and request and response ID trees.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;

import java.util.ArrayList;

public interface WebCommonObjectImpl
{
	public abstract ArrayList<String> getEngines();
	public abstract String getName();
	public abstract ArrayList<AdditionalDataObject> getAdditionalData();
	public abstract int getTimeout();
	public abstract String getMessageMapName();
	public abstract WebServiceReversalObject getReversal();
	public abstract WebServiceNotificationObject getNotification();
	public abstract String getRequestIDTree();
	public abstract String getResponseIDTree();
}
