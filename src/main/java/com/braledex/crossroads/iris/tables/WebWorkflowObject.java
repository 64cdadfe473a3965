package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.workflow.FlowAbstractObject;
import com.braledex.crossroads.iris.workflow.WorkFlowObject;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;

/**
 * WebWorkflowObject
 */
public class WebWorkflowObject extends WebServiceObject {
    private ArrayList<FlowAbstractObject> aflows = null;
    private ArrayList<MessageDefinition> mdin = null;
    private ArrayList<MessageDefinition> mdou = null;
    private WorkFlowObject wfo = null;

    /**
     * Constructor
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
    public WebWorkflowObject(ArrayList<String> aengines, String name, ArrayList<FlowAbstractObject> aflows, ArrayList<MessageDefinition> mdin, ArrayList<MessageDefinition> mdou, ArrayList<AdditionalDataObject> aadds, int timeout, WebServiceReversalObject oreverse, WebServiceNotificationObject onotify, boolean isEnabled) {
        // No message map is passed, so getMessageMapName always returns null for workflows. The
        // request and response ID trees are null as well.
        super(aengines, name, null, aadds, timeout, oreverse, onotify, isEnabled);
        this.aflows = aflows;
        this.mdin = mdin;
        this.mdou = mdou;
        // Must run after aflows is assigned. Moved above it, the WorkFlowObject would get a null
        // flow list. It shares the same list reference as getFlows.
        this.wfo = new WorkFlowObject(name, this.aflows);
    }

    public final ArrayList<FlowAbstractObject> getFlows() { return aflows; }
    public final ArrayList<MessageDefinition> getInputMessageDefinitions() { return mdin; }
    public final ArrayList<MessageDefinition> getOutputMessageDefinitions() { return mdou; }
    public final WorkFlowObject getWorkflowObject() { return wfo; }
}
