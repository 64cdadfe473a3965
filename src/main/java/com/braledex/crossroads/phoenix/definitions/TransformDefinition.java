/*
 * Groups the map, constraint and table definitions of one transform under a single id, each kept
 * in a map keyed by its own string id. The getters hand back the same map instances the
 * constructor received, so a change made through one reference is seen through every other.
 */
package com.braledex.crossroads.phoenix.definitions;

import java.util.HashMap;

public class TransformDefinition
{
    private String                          id;
    private HashMap<String, MapDefinition>  map_def;
    private HashMap<String, RuleDefinition> con_def;
    private HashMap<String, TableDefinition> tab_def;

    public TransformDefinition( String id,
                                HashMap<String, MapDefinition> mapDefinitions,
	                            HashMap<String, RuleDefinition> constraintDefinitions,
	                            HashMap<String, TableDefinition> tableDefinitions )
    {
        this.id = id;
        this.map_def = mapDefinitions;
        // Constraints are held as RuleDefinition values, so getConstraintDefinitions returns rule
        // objects.
        this.con_def = constraintDefinitions;
        this.tab_def = tableDefinitions;
    }

    public final String getId()
    {
        return this.id;
    }

    public final HashMap<String, MapDefinition> getMapDefinitions()
    {
    	return this.map_def; 
    }

    public final HashMap<String, RuleDefinition> getConstraintDefinitions()
    {
        return this.con_def;
    }
    
    /**
     * Gives null when no table is stored under tableId, and throws NullPointerException if the
     * constructor got a null table map.
     */
    public final TableDefinition getTableDefinition( String tableId )
    {
    	return this.tab_def.get(tableId);
    }
    
    public final HashMap<String, TableDefinition> getTableDefinitions()
    {
    	return this.tab_def;
    }

}
