/*
 * Carries one workflow reversal step in one of two shapes, chosen by the constructor. The request
 * shape holds an HTTP message, input and output maps and a URI. The response shape holds only a
 * ResponseObject. isRequest records which shape was built, and the getters for the other shape
 * return null.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.HashMap;

public class WorkflowReversalObject {
    private HTTPMessage ohttp;
    private ResponseObject oresp;
    private HashMap<String, String> hm_reqs;
    private HashMap<String, String> hm_resp;
    private String uri;
    private boolean isRequest;

    public WorkflowReversalObject(HTTPMessage ohttp, HashMap<String, String> hm_reqs, HashMap<String, String> hm_resp, String uri) {
        this.ohttp = ohttp;
        this.hm_reqs = hm_reqs;
        this.hm_resp = hm_resp;
        this.uri = uri;
        this.isRequest = true;
    }

    /**
     * Leaves the HTTP message, both maps and the URI null.
     */
    public WorkflowReversalObject(ResponseObject oresp) {
        this.oresp = oresp;
        this.isRequest = false;
    }

    public final HTTPMessage getHTTPMessage() {
        return ohttp;
    }

    public final ResponseObject getResponseObject() {
        return oresp;
    }

    public final HashMap<String, String> getInput() {
        return hm_reqs;
    }

    public final HashMap<String, String> getOutput() {
        return hm_resp;
    }

    public final String getURI() {
        return uri;
    }

    public final boolean isRequest() {
        return isRequest;
    }
}
