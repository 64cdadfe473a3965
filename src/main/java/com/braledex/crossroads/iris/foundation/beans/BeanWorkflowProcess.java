/*
 * Wraps either an HTTP request message or a response object in one value, tagged by the
 * constructor that built it. Callers check getType first and then use the matching getter. The
 * other getter returns null because its field is never assigned.
 */
package com.braledex.crossroads.iris.foundation.beans;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

public class BeanWorkflowProcess {
    private int type;
    private HTTPMessage oreqs;
    private ResponseObject oresp;

    /**
     * Values held in type: 0 when built from a request message, 1 when built from a response
     * object.
     */
    public static final int TYPE_REQUEST = 0;
    public static final int TYPE_RESPONSE = 1;

    public BeanWorkflowProcess(HTTPMessage oreqs) {
        super();
        type = TYPE_REQUEST;
        this.oreqs = oreqs;
    }

    public BeanWorkflowProcess(ResponseObject oresp) {
        super();
        type = TYPE_RESPONSE;
        this.oresp = oresp;
    }

    /**
     * @return Returns the type.
     */
    public final int getType() {
        return type;
    }
    /**
     * @return Returns the oreqs.
     */
    public final HTTPMessage getRequestObject() {
        return oreqs;
    }
    /**
     * @return Returns the oresp.
     */
    public final ResponseObject getResponseObject() {
        return oresp;
    }

}
