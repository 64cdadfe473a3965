package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.workflow.FlowAbstractObject;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * WebWorkflowTable will store all the web workflows.
 */
public class WebWorkflowTable implements WebWorkflowTableImpl {
    private volatile HashMap<String, WebWorkflowObject> hmap_service = new HashMap<String, WebWorkflowObject>();

    /**
     * @g.override
     */
    @Override
    public final synchronized WebWorkflowObject getWorkflows(String uri, String name) {
        // The uri is not used. Lookup is by name only, and the result is null when the name is
        // missing.
        return hmap_service.get(name);
    }

    /**
     * Set a WebWorkflow object to the table.
     * 
     * @param aengines   The forwarding engines as a string array.
     * @param name  The name of the web service.
     * @param aflows The Flow array list.
     * @param mdin  The input message definitions
     * @param mdou  The output message definitions
     * @param aadds  The additional array list.
     * @param timeout  The timeout in ms
     * @param oreverse  The reversal object
     */
    public final synchronized void setWorkflows(ArrayList<String> aengines, String name, ArrayList<FlowAbstractObject> aflows, ArrayList<MessageDefinition> mdin, ArrayList<MessageDefinition> mdou, ArrayList<AdditionalDataObject> aadds, int timeout, WebServiceReversalObject oreverse, WebServiceNotificationObject onotify, boolean isEnabled) {
        // Builds a new WebWorkflowObject, and with it a WorkFlowObject, while holding the table
        // lock. Any earlier entry with the same name is replaced.
        hmap_service.put(name, new WebWorkflowObject(aengines, name, aflows, mdin, mdou, aadds, timeout, oreverse, onotify, isEnabled));
    }

    /**
     * @g.override
     */
    @Override
    public final synchronized void updateWorkflows(WebWorkflowTableImpl wt) {
        // Takes the other table's map by reference, so both tables share one map afterwards.
        hmap_service = wt.getWorkflows();
    }

    /**
     * @g.override
     */
    @Override
    public final synchronized HashMap<String, WebWorkflowObject> getWorkflows() {
        // Returns the live map, not a copy.
        return hmap_service;
    }
}
