/*
 * Bundles the inputs for one transform request, built by one of two constructors. The first serves
 * an HTTP request: message, parseable object, common web object, additional data, parser, engine
 * name, service type, hash-map flag and log queue. The second serves an EPObject-based call:
 * parser, service type, flag, search key, record count and log queue. Some getters read the HTTP
 * message and others the EPObject, so which getters work depends on the constructor used.
 */
package com.braledex.crossroads.iris.foundation.beans;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.tables.WebCommonObjectImpl;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.ProprietaryInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class BeanTransformRequest {
    private HTTPMessage ohttp;
    private ParseableObject po;
    private WebCommonObjectImpl wco;
    private ArrayList<AdditionalDataObject> aadds;
    private ProprietaryInterface parser;
    private String enginename;
    private String wstype;
    private boolean isHashMap;
    private TransformLogQueueImpl li;
    private EPObject epobj;
    private String searchKey;
    private int recordsCount;

    /**
     * Does not set epobj, searchKey or recordsCount, so the EPObject getters fall back to null or
     * 0.
     */
    public BeanTransformRequest(HTTPMessage ohttp, ParseableObject po, WebCommonObjectImpl wco, ArrayList<AdditionalDataObject> aadds, ProprietaryInterface parser, String enginename, String wstype, boolean isHashMap, TransformLogQueueImpl li) {
        this.ohttp = ohttp;
        this.po = po;
        this.wco = wco;
        this.aadds = aadds;
        this.parser = parser;
        this.enginename = enginename;
        this.wstype = wstype;
        this.isHashMap = isHashMap;
        this.li = li;
    }

    /**
     * Leaves ohttp, po, wco, aadds and enginename null.
     */
    public BeanTransformRequest(EPObject epobj, ProprietaryInterface parser, String wstype, boolean isHashMap, String searchKey, int recordsCount, TransformLogQueueImpl li) {
        this.epobj = epobj;
        this.parser = parser;
        this.wstype = wstype;
        this.isHashMap = isHashMap;
        this.searchKey = searchKey;
        this.recordsCount = recordsCount;
        this.li = li;
    }

    /**
     * Reads the message from the parseable object rather than the ohttp field. It requires the
     * first constructor: otherwise po is null and the call throws NullPointerException.
     */
    public final HTTPMessage getHttpMessage() {
        return po.getHttpMessage();
    }

    public final ParseableObject getParseableObject() {
        return po;
    }

    public final WebCommonObjectImpl getWebCommonObject() {
        return wco;
    }

    public final ArrayList<AdditionalDataObject> getAdditionalData() {
        return aadds;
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

    public final TransformLogQueueImpl getTransformLoggerQueue() {
        return li;
    }

    /**
     * This getter and the other pass-throughs down to getMessageSequence read ohttp, so they
     * require the first constructor. With the second, ohttp is null and each call throws
     * NullPointerException.
     */
    public final String getRemoteIP() {
        return ohttp.getRemoteIP();
    }

    public final String getRemotePort() {
        return ohttp.getRemotePort();
    }

    public final String getForwardedFor() {
        return ohttp.getForwardedFor();
    }

    public final String getURI() {
        return ohttp.getURI();
    }

    public final String getReference() {
        return ohttp.getReference();
    }

    public final String getCounter() {
        return ohttp.getCounter();
    }

    public final String getNode() {
        return ohttp.getNode();
    }

    public final String getRequestedWith() {
        return ohttp.getRequestedWith();
    }

    /**
     * Returns the message's getMaxAllowedPerRequest value under a different name.
     */
    public final String getMaxRequestAllowed() {
        return ohttp.getMaxAllowedPerRequest();
    }

    public final String getCorrelationId() {
        return ohttp.getCorrelationId();
    }

    public final String getMessageId() {
        return ohttp.getMessageId();
    }

    public final String getMessageSequence() {
        return ohttp.getMessageSequence();
    }

    /**
     * Only the second constructor sets the search key and count; with the first they are null and
     * 0.
     */
    public final String getSearchKey() {
        return searchKey;
    }

    public final int getSearchRecordsCount() {
        return recordsCount;
    }

    /**
     * The EPObject getters check for a missing EPObject. With the first constructor they return
     * null, or 0 in getRecordsCount's case, instead of throwing.
     */
    public final HashMap<String,String> getSystemValues() {
        if (epobj != null) {
            return epobj.getSystemValues();
        } else {
            return null;
        }
    }

    public final HashMap<String,String> getDataValues() {
        if (epobj != null) {
            return epobj.getDataValues();
        } else {
            return null;
        }
    }

    public final String getMessageMap() {
        if (epobj != null) {
            return epobj.getMessageMap();
        } else {
            return null;
        }
    }

    public final String getServiceName() {
        if (epobj != null) {
            return epobj.getServiceName();
        } else {
            return null;
        }
    }

    /**
     * Unlike getSearchRecordsCount, which returns the count passed to the constructor, this reads
     * the EPObject's own count.
     */
    public final int getRecordsCount() {
        if (epobj != null) {
            return epobj.getRecordsCount();
        } else {
            return 0;
        }
    }

    public final String getRequestIDTree() {
        if (epobj != null) {
            return epobj.getRequestIDTree();
        } else {
            return null;
        }
    }

    public final String getResponseIDTree() {
        if (epobj != null) {
            return epobj.getResponseIDTree();
        } else {
            return null;
        }
    }
}
