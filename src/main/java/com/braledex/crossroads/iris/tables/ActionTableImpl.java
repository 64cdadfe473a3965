/*
 * Contract for looking up actions by name and for copying one table's content into another through
 * getActions.
 */
package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

public interface ActionTableImpl {

	public ActionObject getAction(String name) ;

	public void updateAction(ActionTableImpl wt);

	public HashMap<String, ActionObject> getActions();


}
