/*
 * Runs a web-service workflow step by step, pausing at each REST call and resuming from the saved
 * position when that call's response returns. executeWorkFlow walks the step list, handing each
 * step to flow, which dispatches on the step's class to the WorkFlowEngine helpers, to the
 * reversal queue, or to conditional blocks run by subFlow. In-progress states live in wfstate
 * under the message's reference-and-count key; a state is stored when a REST step pauses the run
 * and removed once the run ends. Reversal requests are handed off to q_ws_reversal.
 */
package com.braledex.crossroads.iris.servers.core.webservices.workflow;

import com.braledex.crossroads.iris.foundation.WorkflowReversalObject;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.workflow.FlowAbstractObject;
import com.braledex.crossroads.iris.workflow.FlowDeclareObject;
import com.braledex.crossroads.iris.workflow.FlowLeaveObject;
import com.braledex.crossroads.iris.workflow.FlowLeaveOnObject;
import com.braledex.crossroads.iris.workflow.FlowMapObject;
import com.braledex.crossroads.iris.workflow.FlowOnRejectObject;
import com.braledex.crossroads.iris.workflow.FlowOnSuccessObject;
import com.braledex.crossroads.iris.workflow.FlowOnTimeoutObject;
import com.braledex.crossroads.iris.workflow.FlowRestObject;
import com.braledex.crossroads.iris.workflow.FlowReverseRestObject;
import com.braledex.crossroads.iris.workflow.FlowRuleObject;
import com.braledex.crossroads.iris.workflow.WorkFlowEngine;
import com.braledex.crossroads.iris.workflow.WorkFlowObject;
import com.braledex.crossroads.iris.workflow.WorkFlowState;
import com.braledex.crossroads.phoenix.common.CommonRequestResponseInterface;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ServerWSWorkflowAbstractHandler {

    protected String threadName;
    protected String threadFullName;
    protected String wstype;
    
    protected String prefer;
    /**
     * Shared store of paused workflow states, keyed by the message's reference-and-count value.
     */
    protected ServerWSWorkflowState wfstate;
    protected WebServiceTableImpl wt;
    protected MIMETableImpl mt;
    protected int gzipsize;
    protected boolean gzip;

    /**
     * Passed with wt to WorkFlowEngine.mapVariable on every map step.
     */
    protected HashMap<String, ServerWSImpl> wsrequest;
    /**
     * Receives one reversal object per matched reverse-REST step.
     */
    protected WorkflowReversalQueueImpl q_ws_reversal;
    protected TransformLogQueueImpl q_transform_logger;

    /**
     * Stores every argument as given, without copying.
     */
    public ServerWSWorkflowAbstractHandler(String threadName, String threadFullName,
        String wstype, String prefer, ServerWSWorkflowState wfstate, WebServiceTableImpl wt, MIMETableImpl mt,
            int gzipsize, boolean gzip, HashMap<String, ServerWSImpl> wsrequest, 
            WorkflowReversalQueueImpl q_ws_reversal, TransformLogQueueImpl q_transform_logger) {
        this.threadName = threadName;
        this.threadFullName = threadFullName;
        this.wstype = wstype;
        
        this.prefer = prefer;
        this.wfstate = wfstate;
        this.wt = wt;
        this.mt = mt;
        this.gzipsize = gzipsize;
        this.gzip = gzip;
        this.wsrequest = wsrequest;
        this.q_ws_reversal = q_ws_reversal;
        this.q_transform_logger = q_transform_logger;
    }

    /**
     * Returns the state after running from its last index up to the next REST or LEAVE step. A
     * null wfs starts a new run, which needs ro to be an HTTPMessage or the cast fails. The prefer
     * parameter, not the field, goes into the new state.
     */
    protected final WorkFlowState executeWorkFlow(boolean isResponse, 
        String compcode, 
        int node, 
        WorkFlowState wfs, 
        WebWorkflowObject wo,
        CommonRequestResponseInterface ro, 
        HashMap<String, String> hmap, 
        String prefer) throws Exception {
        
        WorkFlowState wfs_ = null;
        if (wfs != null) { wfs_ = wfs; } 
        else { wfs_ = new WorkFlowState((HTTPMessage)ro, wo, hmap, prefer); }

        WorkFlowObject wfo = wo.getWorkflowObject();                
        ArrayList<FlowAbstractObject> afaos = wfo.getWorkflow();
        // A missing step list counts as empty, so the loop is skipped, type stays -1 and the run
        // ends at once.
        if (afaos == null) { afaos = new ArrayList<>(); }

        int idx = wfs_.getLastIndex();
        int max = afaos.size();
        int type = -1;
        
        //If Response, skip to next step
        if (isResponse) { idx++; }
                
        // Example with steps [Declare, Map, Rest, Rule, Leave] and lastIndex 0: steps 0 to 2 run,
        // REST breaks with idx 3 and lastIndex is saved as 2. On the response, idx starts at 3,
        // Rule and Leave run, LEAVE breaks with idx 5 and the run ends with lastIndex 4.
        while (idx < afaos.size()) {
            FlowAbstractObject fao = afaos.get(idx);
            type = this.flow(compcode, wfs_, afaos, fao, idx);
            idx++;
            // Only REST and LEAVE types stop the loop; every other step type falls through to the
            // next step.
            if (type == FlowAbstractObject.FLOW_OBJECT_TYPE_REST||type == FlowAbstractObject.FLOW_OBJECT_TYPE_LEAVE) { break; }
        }
        
        boolean isContinue = true;
        // Only a REST stop keeps the run alive; a LEAVE stop, or running off the end with type
        // still -1 or another type, ends it.
        if (type != FlowAbstractObject.FLOW_OBJECT_TYPE_REST) { isContinue = false; }
        else { if (idx>max) { isContinue = false; }} 
        
        if (isContinue) {
            ro.setNode(node);         
            // idx was incremented past the breaking step, so idx-1 is the REST step's index, the
            // point a later response resumes from.
            wfs_.setLastIndex(idx-1); 
            wfstate.setWorkflowState(ro.getReferenceAndCount(), wfs_);
        }
        else {
            wfs_.setIsEnd(true);
            wfs_.setLastIndex(idx-1);            
            // Removing the state on end keeps a finished run from being resumed by a later
            // response with the same key.
            wfstate.removeWorkflowState(ro.getReferenceAndCount());
        }
        return wfs_;
    }

    /**
     * Returns the step's own type unless a leave step or a conditional block changes it; the
     * caller uses this to decide whether to stop.
     */
    private final int flow(String compcode, WorkFlowState wfs, 
        ArrayList<FlowAbstractObject> afaos, FlowAbstractObject fao, int curIdx) throws Exception {
        
        FlowAbstractObject fao_;
        int type = fao.getType();

        if (fao instanceof FlowDeclareObject) {
            WorkFlowEngine.declareVariable((FlowDeclareObject) fao, wfs);
        }
        else if (fao instanceof FlowMapObject) {
            WorkFlowEngine.mapVariable((FlowMapObject) fao, wfs, wt, wsrequest);
        }
        else if (fao instanceof FlowRestObject) {            
            // Records the REST id; the step's REST type then makes the caller pause the run.
            wfs.setLastId(((FlowRestObject) fao).getId());
        }
        
        else if (fao instanceof FlowReverseRestObject) {
            FlowReverseRestObject frv = (FlowReverseRestObject) fao;
            String restId = frv.getId();
            FlowRestObject fro_ = null;
            // Scans backwards over earlier steps; each match overwrites the last, so the
            // lowest-index REST step whose id matches, ignoring case, wins. If none matches,
            // nothing is enqueued.
            for (int i=curIdx-1;i>=0;i--) {
                fao_ = afaos.get(i);
                if (fao_ instanceof FlowRestObject) {
                    FlowRestObject fro__ = (FlowRestObject) fao_;
                    if (fro__.getId().equalsIgnoreCase(restId)) { fro_ = fro__; }
                }
            }
            if (fro_!=null) {
                // The reversal carries the saved Input and Output contexts of that REST call plus
                // its URI.
                HashMap<String, String> hm_reqs = wfs.getContext("Input." + fro_.getId());
                HashMap<String, String> hm_resp = wfs.getContext("Output." + fro_.getId());              
                String uri = fro_.getURI();
                WorkflowReversalObject rv = new WorkflowReversalObject(
                        wfs.getHTTPMessage(), hm_reqs, hm_resp, uri);                                
                q_ws_reversal.enqueue(rv);
            }            
        }
        
        else if (fao instanceof FlowRuleObject) {
            WorkFlowEngine.checkRule((FlowRuleObject)fao, wfs);
        }
        
        else if (fao instanceof FlowOnTimeoutObject) {
            // Timeout block runs only for completion code T; compcode must be non-null here or
            // equals throws.
            if (compcode.equals("T")) {
                FlowOnTimeoutObject fto = (FlowOnTimeoutObject)fao;
                ArrayList<FlowAbstractObject> afaos_ = fto.getFlows();                
                for (FlowAbstractObject fao__: afaos_) {
                    // Sub-steps get the block's index as curIdx, so reversals inside it search the
                    // steps before the block.
                    int subType = subFlow(compcode, wfs, afaos, fao__, curIdx);
                    // A LEAVE_ON sub-step skips the remaining sub-steps and returns the block's
                    // own type, so the main loop continues.
                    if (subType==FlowAbstractObject.FLOW_OBJECT_TYPE_LEAVE_ON) { return type; }
                    // A LEAVE sub-step does not stop the other sub-steps, but the LEAVE type is
                    // returned afterwards and ends the run.
                    if (subType==FlowAbstractObject.FLOW_OBJECT_TYPE_LEAVE) { type=subType; }
                }
            }
        }
        
        else if (fao instanceof FlowOnRejectObject) {
            // Reject block runs only for completion code R.
            if (compcode.equals("R")) {
                FlowOnRejectObject fro = (FlowOnRejectObject)fao;                
                ArrayList<FlowAbstractObject> afaos_ = fro.getFlows();                
                for (FlowAbstractObject fao__: afaos_) {
                    int subType = subFlow(compcode, wfs, afaos, fao__, curIdx);
                    if (subType==FlowAbstractObject.FLOW_OBJECT_TYPE_LEAVE_ON) { return type; }
                    if (subType==FlowAbstractObject.FLOW_OBJECT_TYPE_LEAVE) { type=subType; }
                }
            }       
        }
                        
        else if (fao instanceof FlowOnSuccessObject) {
            // Success block runs for completion code C or A.
            if (compcode.equals("C")||compcode.equals("A")) {
                FlowOnSuccessObject fso = (FlowOnSuccessObject)fao;                
                ArrayList<FlowAbstractObject> afaos_ = fso.getFlows();                
                for (FlowAbstractObject fao__: afaos_) {
                    int subType = subFlow(compcode, wfs, afaos, fao__, curIdx);
                    if (subType==FlowAbstractObject.FLOW_OBJECT_TYPE_LEAVE_ON) { return type; }
                    if (subType==FlowAbstractObject.FLOW_OBJECT_TYPE_LEAVE) { type=subType; }               }
            }   
        }
                
        else if (fao instanceof FlowLeaveOnObject) {           
            // Leave steps return their type directly, before the final return.
            return fao.getType();
        }
        
        else if (fao instanceof FlowLeaveObject) {            
            return fao.getType();
        }
        
        return type;
    }

    /**
     * Handles the steps allowed inside a conditional block: declare, map, reverse-REST and leave
     * steps act as in flow. Any other step, including REST, rule or a nested block, does nothing
     * and just returns its type, and the caller acts only on LEAVE_ON and LEAVE.
     */
    private final int subFlow(String compcode, WorkFlowState wfs, 
        ArrayList<FlowAbstractObject> afaos, FlowAbstractObject fao, int curIdx) throws Exception {                
        FlowAbstractObject fao_;
        int type = fao.getType();

        if (fao instanceof FlowDeclareObject) {
            WorkFlowEngine.declareVariable((FlowDeclareObject) fao, wfs);
        }
        else if (fao instanceof FlowMapObject) {
            WorkFlowEngine.mapVariable((FlowMapObject) fao, wfs, wt, wsrequest);
        }
        
        else if (fao instanceof FlowReverseRestObject) {
            FlowReverseRestObject frv = (FlowReverseRestObject) fao;
            String restId = frv.getId();
            FlowRestObject fro_ = null;
            // Same backward search as in flow, starting below the enclosing block's index.
            for (int i=curIdx-1;i>=0;i--) {
                fao_ = afaos.get(i);
                if (fao_ instanceof FlowRestObject) {
                    FlowRestObject fro__ = (FlowRestObject) fao_;
                    if (fro__.getId().equalsIgnoreCase(restId)) { fro_ = fro__; }
                }
            }
            if (fro_!=null) {
                HashMap<String, String> hm_reqs = wfs.getContext("Input." + fro_.getId());
                HashMap<String, String> hm_resp = wfs.getContext("Output." + fro_.getId());              
                String uri = fro_.getURI();
                WorkflowReversalObject rv = new WorkflowReversalObject(
                        wfs.getHTTPMessage(), hm_reqs, hm_resp, uri);                                
                q_ws_reversal.enqueue(rv);
            }            
        }              
    
        else if (fao instanceof FlowLeaveOnObject) {           
            return fao.getType();
        }
        
        else if (fao instanceof FlowLeaveObject) {            
            return fao.getType();
        }
        
        return type;
    }    
}
