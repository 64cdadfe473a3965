/*
 * Parser built from maps of values and field definitions that the caller supplies, with no format
 * definition, and it reports a single occurrence for any node name.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.util.HashMap;

public class HashMapParser extends ParserAbstract {

    public HashMapParser(HashMap<String, String> hvalues_head, HashMap<String, String> hvalues,
            HashMap<String, FieldDefinition> hfields_head, HashMap<String, FieldDefinition> hfields,
            boolean mapalias) throws Exception {
        super("HashMap", null, hvalues_head, hvalues, hfields_head, hfields, mapalias);
    }
    
    /**
     * Shorter form without head maps: null is passed for both the head value map and the head
     * field map.
     */
    public HashMapParser(HashMap<String, String> hvalues, HashMap<String, FieldDefinition> hfields,
            boolean mapalias) throws Exception {
        super("HashMap", null, null, hvalues, null, hfields, mapalias);
    }

    @Override
    public int getOccurrenceCount(String node) {
        // Only a single occurrence of the root node is supported.
        return 1;
    }
}
