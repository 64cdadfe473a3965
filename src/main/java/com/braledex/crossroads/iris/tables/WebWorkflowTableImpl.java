package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

/**
 * Table of web workflows.
 */
public interface WebWorkflowTableImpl {
    /**
     * Get a WebWorkflow object.
     *
     * @param uri   The uri that invoked this web workflow.
     * @param name  The workflow name.
     * 
     * @return a flow object.
     */
    public WebWorkflowObject getWorkflows(String uri, String name);

    /**
     * Update the hashmap
     * 
     * @param wt WebWorkflowTableImpl
     */
    public void updateWorkflows(WebWorkflowTableImpl wt);

    /**
     * Get the hashmap
     * 
     * @return a hashmap
     */
    public HashMap<String, WebWorkflowObject> getWorkflows();
}
