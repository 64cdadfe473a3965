package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

/**
 * Table of web services.
 */
public interface WebServiceTableImpl {
    /**
     * Get a WebService object
     * 
     * @param uri   The uri that invoked this web workflow.
     * @param name  The service name.
     * 
     * @return a web service object.
     */
    public WebServiceObject getWebService(String uri, String name);

    /**
     * Update the hashmap
     * 
     * @param wt WebServiceTableImpl
     */
    public void updateServices(WebServiceTableImpl wt);

    /**
     * Get the hashmap
     * 
     * @return a hashmap
     */
    public HashMap<String, WebServiceObject> getServices();

    /**
     * Get the hashmap of transactions codes
     * 
     * @return a hashmap[transaction code, service name]
     */
    public HashMap<String, String> getTransactionCodes();
}
