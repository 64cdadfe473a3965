package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

/**
 * Table of web sql services.
 */
public interface WebSQLServiceTableImpl {
    /**
     * Get a SQLService object
     * 
     * @param uri   The uri that invoked this web workflow.
     * @param name  The SQL service name.
     * 
     * @return a SQL service object.
     */
    public WebSQLServiceObject getWebSQLService(String uri, String name);

    /**
     * Update the hashmap
     * 
     * @param wt WebSQLServiceTableImpl
     */
    public void updateSQLServices(WebSQLServiceTableImpl wt);

    /**
     * Get the hashmap
     * 
     * @return a hashmap
     */
    public HashMap<String, WebSQLServiceObject> getSQLServices();
}
