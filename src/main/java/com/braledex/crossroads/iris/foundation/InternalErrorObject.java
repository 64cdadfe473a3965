package com.braledex.crossroads.iris.foundation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carries the request details and exception of an internal error.
 */
public class InternalErrorObject {

    private String host;
    private long timeout;
    private String reference;
    private String count;
    private String node;
    private long request;
    private String ip;
    private String port;
    private String userAgent;
    private String uri;
    private String method;
    private String requestedWith;
    private String correlationId;
    private String messageId;
    private String messageSequence;
    private String returnqueue;
    private ArrayList<String> dspParams;
    private long timestamp;
    private HashMap<String, String> cookies;
    private final Exception ex;

    /**
     * Return a new InternalErrorObject
     * @param host Host
     * @param timeout Timeout
     * @param reference Reference
     * @param count Count
     * @param node Node
     * @param request Request
     * @param ip Ip address
     * @param port Port
     * @param userAgent user agent
     * @param uri uri
     * @param method method
     * @param requestedWith requested with
     * @param correlationId correlation id
     * @param messageId message id
     * @param messageSequence message sequence
     * @param returnqueue return queue
     * @param dspParams dsp parameters
     * @param timestamp timestamp
     * @param cookies cookies
     * @param ex exception
     */
    public InternalErrorObject(String host, long timeout, String reference, String count, String node, long request,
                               String ip, String port, String userAgent, String uri, String method,
                               String requestedWith, String correlationId, String messageId, String messageSequence,
                               String returnqueue, ArrayList<String> dspParams, long timestamp,
                               HashMap<String, String> cookies, Exception ex) {

        // No argument is checked, so nulls and any string values are stored as given; count and
        // port stay strings and are never parsed.
        this.host = host;
        this.timeout = timeout;
        this.reference = reference;
        this.count = count;
        this.node = node;
        this.request = request;
        this.ip = ip;
        this.port = port;
        this.userAgent = userAgent;
        this.uri = uri;
        this.method = method;
        this.requestedWith = requestedWith;
        this.correlationId = correlationId;
        this.messageId = messageId;
        this.messageSequence =  messageSequence;
        this.returnqueue = returnqueue;
        // dspParams and cookies keep the caller's references, not copies, so later changes to
        // those collections by either side show through the getters.
        this.dspParams = dspParams;
        this.timestamp = timestamp;
        this.cookies = cookies;
        // ex is the only final field; the others have no setters, so they keep their constructor
        // values unless this class itself reassigns them.
        this.ex = ex;
    }

    /**
     * Every getter is final, so subclasses cannot change what is reported.
     */
    public final String getHost() {
        return host;
    }
    public final long getTimeout() {
        return timeout;
    }
    public final String getReference() {
        return reference;
    }
    /**
     * Getter names differ from the fields: count is exposed as the transmission count, node as the
     * workflow node, and ip and port as the remote ip and port.
     */
    public final String getTransmissionCount() {
        return count;
    }
    public final String getWorkflowNode() {
        return node;
    }
    public final long getRequest() {
        return request;
    }
    public final String getRemoteIp() {
        return ip;
    }
    public final String getRemotePort() {
        return port;
    }
    public final String getUserAgent() {
        return userAgent;
    }
    public final String getURI() {
        return uri;
    }
    public final String getMethod() {
        return method;
    }
    public final String getRequestedWith() {
        return requestedWith;
    }
    public final String getCorrelationId() {
        return correlationId;
    }
    public final String getMessageId() {
        return messageId;
    }
    public final String getMessageSequence() {
        return messageSequence;
    }
    public final String getReturnQueue() {
        return returnqueue;
    }
    public final ArrayList<String> getDSPParameters() { return dspParams; }
    public final long getTimestamp() {
        return timestamp;
    }
    public final HashMap<String, String> getCookies() {
        return cookies;
    }
    public final Exception getException() {
        return ex;
    }
}
