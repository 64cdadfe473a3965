/*
 * Pairs a table name with an XMLElement so both travel as one unit. Each is stored as given and
 * exposed only through read accessors.
 */
package com.braledex.crossroads.iris.foundation.beans;

import com.braledex.crossroads.phoenix.common.XMLElement;

public class BeanPreparedStatement {
    private String table;
    private XMLElement eElem;

    public BeanPreparedStatement(String table, XMLElement eElem) {
        this.table = table;
        this.eElem = eElem;
    }

    public final String getTable() {
        return table;
    }

    public final XMLElement getElement() {
        return eElem;
    }
}
