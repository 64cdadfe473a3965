/*
 * Extends the HTTP timeout record for web service calls, adding a queue name, an EPObject and a
 * WebServiceObject in request mode.
 */
package com.braledex.crossroads.iris.foundation.beans;

import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.tables.WebServiceObject;

public class BeanTimeoutWS extends BeanTimeoutHTTP {
    private String qname;
    private EPObject epobj;
    private WebServiceObject wso;

    /**
     * Passes the shared request fields to the parent, which sets mode RQ, then stores the three
     * web service values.
     */
    public BeanTimeoutWS(long timeout, String key, long started, String remoteip, String remoteport, String uri, String method, String qname, EPObject epobj, WebServiceObject wso) {
        super(timeout, key, started, remoteip, remoteport, uri, method);

        this.qname = qname;
        this.epobj = epobj;
        this.wso = wso;
    }

    /**
     * Response-mode constructor. The queue name, EPObject and WebServiceObject stay null.
     */
    public BeanTimeoutWS(String key, String resp, boolean isDoNotForward) {
        super(key, resp, isDoNotForward);
    }

    public final String getQueueName() {
        return qname;
    }

    public final EPObject getTCPObject() {
        return epobj;
    }

    public final WebServiceObject getWebServiceObject() {
        return wso;
    }
}
