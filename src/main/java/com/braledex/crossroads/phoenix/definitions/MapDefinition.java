/*
 * Names an ordered list of map steps, held as MapDefinitionAbstract subclasses; the list is stored
 * and returned as given.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.ArrayList;

public class MapDefinition {

	private String id;
	private ArrayList<MapDefinitionAbstract> mdi;

	public MapDefinition(String id, ArrayList<MapDefinitionAbstract> mdi) {
		this.id = id;
		this.mdi = mdi;
	}

	public final String getId() {
		return id;
	}

	public final ArrayList<MapDefinitionAbstract> getMapDefinition() {
		return mdi;
	}
}
