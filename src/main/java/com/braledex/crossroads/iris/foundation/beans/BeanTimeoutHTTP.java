/*
 * Describes an HTTP exchange for timeout tracking in one of two modes, set by the constructor. RQ
 * is a request and holds the timeout, start time, remote address and port, URI and method. RS is a
 * response and holds the response text and a do-not-forward flag. Both modes carry a key.
 * Requested-with, correlation and message ids, message sequence, user agent and return queue are
 * set afterwards through setters in either mode.
 */
package com.braledex.crossroads.iris.foundation.beans;

public class BeanTimeoutHTTP {
    private String mode;

    /**
     * Set only in RQ mode; an RS instance leaves both timeout and started at 0.
     */
    private long timeout;
    private String key;
    private long started;
    private String remoteip;
    private String remoteport;
    private String uri;
    private String method;
    private String resp;
    private boolean isDoNotForward;
    private String requestedWith;
    private String correlationId;
    private String messageId;
    private String messageSequence;
    private String userAgent;
    private String returnQueue;

    /**
     * These are the mode tags that getMode returns; each constructor assigns one of them.
     */
    public static final String RQ = "RQ";
    public static final String RS = "RS";

    public BeanTimeoutHTTP(long timeout, String key, long started, String remoteip, String remoteport, String uri, String method) {
        this.mode = RQ;
        this.timeout = timeout;
        this.key = key;
        this.started = started;
        this.remoteip = remoteip;
        this.remoteport = remoteport;
        this.uri = uri;
        this.method = method;
    }

    /**
     * Response-mode constructor. Timeout and started stay 0 and the request fields stay null, so
     * their getters give meaningful values only on an RQ instance.
     */
    public BeanTimeoutHTTP(String key, String resp, boolean isDoNotForward) {
        this.mode = RS;
        this.key = key;
        this.resp = resp;
        this.isDoNotForward = isDoNotForward;
    }

    public final String getMode() {
        return mode;
    }

    public final String getKey() {
        return key;
    }

    public final long getTimeout() {
        return timeout;
    }

    public final long getStarted() {
        return started;
    }

    public final String getRemoteIP() {
        return remoteip;
    }

    public final String getRemotePort() {
        return remoteport;
    }

    public final String getURI() {
        return uri;
    }

    public final String getMethod() {
        return method;
    }

    public final String getHTTPResponse() {
        return resp;
    }

    public String getRequestedWith() {
        return requestedWith;
    }

    public void setRequestedWith(String requestedWith) {
        this.requestedWith = requestedWith;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageSequence() {
        return messageSequence;
    }

    public void setMessageSequence(String messageSequence) {
        this.messageSequence = messageSequence;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReturnQueue() {
        return returnQueue;
    }

    public void setReturnQueue(String returnQueue) {
        this.returnQueue = returnQueue;
    }

    /**
     * Can be changed after construction in either mode. An RQ instance starts with false because
     * the request constructor never sets it.
     */
    public void setDoNotForward(boolean isDoNotForward) {
        this.isDoNotForward = isDoNotForward;
    }

    public boolean isDoNotForward() {
        return isDoNotForward;
    }
}
