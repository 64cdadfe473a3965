/*
 * Bundles the inputs for one transform response, built by one of two constructors. One takes a
 * WorkFlowState with engine name, service type, gzip size and gzip flag. The other takes an
 * EPObject with parser, engine name, service type, preferred format and hash-map flag. Both take a
 * log queue. Most accessors forward to the EPObject, and the two setters write through to it.
 */
package com.braledex.crossroads.iris.foundation.beans;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.workflow.WorkFlowState;
import com.braledex.fenghuang.core.ProprietaryInterface;

import java.util.HashMap;

public class BeanTransformResponse {
    private WorkFlowState wfs;
    private String enginename;
    private int gzipsize;
    private boolean isgzip;
    private EPObject epobj;
    private ProprietaryInterface parser;
    private String wstype;

    private String prefer;
    private boolean isHashMap;

    private TransformLogQueueImpl li;

    /**
     * Leaves epobj null. Every accessor from getMessageMap onward dereferences it without a check,
     * so on an instance built here those calls throw NullPointerException.
     */
    public BeanTransformResponse(WorkFlowState wfs, String enginename, String wstype, int gzipsize, boolean isgzip, TransformLogQueueImpl li) {
        this.wfs = wfs;
        this.enginename = enginename;
        this.wstype = wstype;
        this.gzipsize = gzipsize;
        this.isgzip = isgzip;
        this.li = li;
    }

    /**
     * Leaves wfs null, gzipsize 0 and isgzip false.
     */
    public BeanTransformResponse(EPObject epobj, ProprietaryInterface parser, String enginename, String wstype, String prefer, boolean isHashMap, TransformLogQueueImpl li) {
        this.epobj = epobj;
        this.parser = parser;
        this.enginename = enginename;
        this.wstype = wstype;
        this.prefer = prefer;
        this.isHashMap = isHashMap;
        this.li = li;
    }

    public final WorkFlowState getWorkflowState() {
        return wfs;
    }

    public final int getZIPSize() {
        return gzipsize;
    }

    public final boolean isGZIP() {
        return isgzip;
    }

    public final ProprietaryInterface getParser() {
        return parser;
    }

    public final String getEngineName() {
        return enginename;
    }

    public final String getWebServiceType() {
        return wstype;
    }

    public final boolean isHashMap() {
        return isHashMap;
    }

    public final String getPreferred() {
        return prefer;
    }

    public final TransformLogQueueImpl getTransformLoggerQueue() {
        return li;
    }

    public final String getMessageMap() {
        return epobj.getMessageMap();
    }

    public final String getServiceName() {
        return epobj.getServiceName();
    }

    public final HashMap<String,String> getSystemValues() {
        return epobj.getSystemValues();
    }

    /**
     * Remote address and port come from the EPObject's getIp and getPort, not from an HTTP message
     * as in the request bean.
     */
    public final String getRemoteIP() {
        return epobj.getIp();
    }

    public final String getRemotePort() {
        return epobj.getPort();
    }

    public final String getForwardedFor() {
        return epobj.getForwardedFor();
    }

    public final String getURI() {
        return epobj.getURI();
    }

    public final String getReference() {
        return epobj.getReference();
    }

    public final String getCounter() {
        return epobj.getCounter();
    }

    public final String getNode() {
        return epobj.getNode();
    }

    public final String getRequestedWith() {
        return epobj.getRequestedWith();
    }

    public final long getTCPWriteTime() {
        return epobj.getTCPWriteTime();
    }

    public final long getTCPReadTime() {
        return epobj.getTCPReadTime();
    }

    /**
     * Returns whatever the EPObject's getData returns; this getter adds no copy of its own.
     */
    public final byte[] getData() {
        return epobj.getData();
    }

    public final HashMap<String,String> getHashMap() {
        return epobj.getHashMap();
    }

    public final boolean isTimeout() {
        return epobj.isTimeout();
    }

    public final String getCompletionStatus() {
        return epobj.getCompletionStatus();
    }

    /**
     * Writes through to the shared EPObject, so every holder of that object sees the new status,
     * including getCompletionStatus here.
     */
    public final void setCompletionStatus(String status) {
        epobj.setCompletionStatus(status);
    }

    /**
     * Sets the flag on the EPObject, not on this bean, so it outlives this wrapper.
     */
    public final void setDSPTimeout(boolean status) {
        epobj.setDSPTimeout(status);
    }

    public final String getOverrideServiceObjectName() {
        return epobj.getOverrideServiceObjectName();
    }
}
