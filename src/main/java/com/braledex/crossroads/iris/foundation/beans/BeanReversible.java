/*
 * Holds the identity of one reversible item: a reference, a counter and a node, plus a server
 * name, type and subtype. All are strings set once in the constructor, and there are no setters.
 */
package com.braledex.crossroads.iris.foundation.beans;

public class BeanReversible {
    private String reference;
    private String count;
    private String node;
    private String servername;
    private String type;
    private String subtype;

    public BeanReversible(String reference, String count, String node, String servername, String type, String subtype) {
        this.reference = reference;
        this.count = count;
        this.node = node;
        this.servername = servername;
        this.type = type;
        this.subtype = subtype;
    }

    public final String getReference() {
        return reference;
    }

    public final String getCounter() {
        return count;
    }

    public final String getNode() {
        return node;
    }

    public final String getServerName() {
        return servername;
    }

    public final String getType() {
        return type;
    }

    public final String getSubType() {
        return subtype;
    }

    /**
     * Joins reference, counter and node with colons. For example, "R1", "2" and "N" give "R1:2:N";
     * a null part shows up as "null" through string concatenation.
     */
    public final String getReferenceAndCount() {
        return getReference() + ":" + getCounter() + ":" + getNode();
    }
}
