/*
 * Describes one SQL-backed service: its SQL statement and statement type, the success and reject
 * actions, extra data, and the engine names it may use, all fixed at construction.
 */
package com.braledex.crossroads.iris.gui.objects;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;

public class WebSQLService {

    private String name;
    private boolean enabled;
    private String messagemap;
    /**
     * The statement, its type and the two action strings are stored as given; nothing here parses
     * or checks them.
     */
    private String sql;
    private String sqltype;
    private String sqlsuccess;
    private String sqlreject;
    /**
     * Both arrays are stored and returned by reference, with no null or length check.
     */
    private AdditionalDataObject[] additional;
    /**
     * Names returned by getAllowedEngines; nothing here checks them against a WebSQLEngine list.
     */
    private String[] engines;

    public WebSQLService(String name, boolean enabled, String messagemap, String sql, String sqltype, String sqlsuccess, String sqlreject, AdditionalDataObject[] additional, String[] engines) {
        this.name = name;
        this.enabled = enabled;
        this.messagemap = messagemap;
        this.sql = sql;
        this.sqltype = sqltype;
        this.sqlsuccess = sqlsuccess;
        this.sqlreject = sqlreject;
        this.additional = additional;
        this.engines = engines;
    }

    public final String getName() {
        return name;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getMessageMap() {
        return messagemap;
    }

    public final String getSQLStatement() {
        return sql;
    }

    public final String getSQLStatementType() {
        return sqltype;
    }

    public final String getSQLActionSuccess() {
        return sqlsuccess;
    }

    public final String getSQLActionReject() {
        return sqlreject;
    }

    public final AdditionalDataObject[] getAdditionalData() {
        return additional;
    }

    public final String[] getAllowedEngines() {
        return engines;
    }

}
