/*
 * Process-wide registry that hands out one lock object per name, so callers that synchronize on
 * the object for the same name exclude each other. The lazily created singleton and both accessors
 * are synchronized, and names are recorded in first-request order.
 */
package com.braledex.crossroads.iris.foundation;

import java.util.ArrayList;
import java.util.HashMap;

public class JavaEPSyncObject {

	private volatile ArrayList<String> akeys;
	private volatile HashMap<String, Object> hmap;

	private static JavaEPSyncObject INSTANCE;

	private JavaEPSyncObject() {
		akeys = new ArrayList<String>();
		hmap = new HashMap<String, Object>();
	}

	/**
	 * Returns the internal list itself rather than a copy, so callers see names added later.
	 */
	public final synchronized ArrayList<String> getNames() {
		return akeys;
	}

	/*
	 * returns the lock object for the given name, creating it on first use
	 */
	public final synchronized Object getSyncObject(String k) {
		Object o = hmap.get(k);

		if (o == null) {
			o = new Object();
			hmap.put(k, o);
			akeys.add(k);
		}

		return o;
	}

	/*
	 * getInstance
	 */
	public final static synchronized JavaEPSyncObject getInstance() {

		if (INSTANCE == null) INSTANCE = new JavaEPSyncObject();

		return INSTANCE;
	}
}
