/*
 * Wraps one bean event, tagged by requestType. A trigger holds an incoming HTTP message; a web
 * service response holds a parsed log, a transform log object and a log wrapper. The constructor
 * used sets the tag, and the getters for the other kind return null.
 */
package com.braledex.crossroads.iris.foundation.beans;

import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.TransformationLogWrapper;

public class BeanEventMessage {
    private HTTPMessage ohttp;
    private BeanEventsParsedLog lo;
    private TransformLogObject to;
    private TransformationLogWrapper rw;
    private int requestType;

    /**
     * These are the two values of requestType. Each constructor sets exactly one, and only the
     * getters matching that value return the fields it stored.
     */
    public static final int REQUEST_TYPE_TRIGGER = 0;
    public static final int REQUEST_TYPE_WSRESPONSE = 1;

    public BeanEventMessage(HTTPMessage ohttp) {
        this.ohttp = ohttp;
        this.requestType = REQUEST_TYPE_TRIGGER;
    }

    public BeanEventMessage(BeanEventsParsedLog lo, TransformLogObject to, TransformationLogWrapper rw) {
        this.lo = lo;
        this.to = to;
        this.rw = rw;
        this.requestType = REQUEST_TYPE_WSRESPONSE;
    }

    public final int getRequestType() {
        return this.requestType;
    }

    public final HTTPMessage getHTTPMessage() {
        return this.ohttp;
    }

    public final BeanEventsParsedLog getParsedLogObject() {
        return this.lo;
    }

    public final TransformLogObject getTransformLogObject() {
        return this.to;
    }

    public final TransformationLogWrapper getTransformationLogWrapper() {
        return this.rw;
    }
}
