/*
 * Keeps named ActionObject entries in a map guarded by the instance lock. setActionSendSMS builds
 * and stores an entry under its name, getAction looks one up, and updateAction swaps in another
 * table's map wholesale.
 */
package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

public class ActionTable implements ActionTableImpl {

	private volatile HashMap<String, ActionObject> hmap_actions = new HashMap<String, ActionObject>();

	// --------------------------------------------------
	// -- function Actions
	// --------------------------------------------------

	@Override
	public final synchronized ActionObject getAction(String name) {
		return hmap_actions.get(name);
	}

	public final synchronized void setActionSendSMS(
			String name,
			String template,
			String contactType,
			String contactSource,
			String contactValue,
			String subname) {
		// A second call with the same name replaces the earlier entry.
		hmap_actions.put(
				name,
				new ActionObject(
						name,
						template,
						contactType,
						contactSource,
						contactValue,
						subname
				));
	}

	// --------------------------------------------------

	@Override
	public final synchronized void updateAction(ActionTableImpl wt) {
		// When wt is an ActionTable, its getActions returns its own map, so both tables then share
		// one map and later puts on either show in the other.
		hmap_actions = wt.getActions();
	}

	@Override
	public final synchronized HashMap<String, ActionObject> getActions() {
		return hmap_actions;
	}

	// --------------------------------------------------




}
