package com.braledex.crossroads.iris.tables;

/**
 * WebSevice Notification Object
 */
public class WebServiceNotificationObject {
    /**
     * These defaults are always overwritten by the constructor, so each flag holds exactly what
     * the caller passed.
     */
    private boolean onsuccess = true;
    private boolean onreject = true;
    private boolean ontimeout = true;
    private boolean onreversal = true;
    private boolean onlategoodresponse = true;
    private boolean onlatebadresponse = true;

    /**
     * Constructor
     */
    public WebServiceNotificationObject(boolean onsuccess, boolean onreject, boolean ontimeout, boolean onreversal, boolean onlategoodresponse, boolean onlatebadresponse) {
        this.onsuccess = onsuccess;
        this.onreject = onreject;
        this.ontimeout = ontimeout;
        this.onreversal = onreversal;
        this.onlategoodresponse = onlategoodresponse;
        this.onlatebadresponse = onlatebadresponse;
    }

    /**
     * On success
     * 
     * @return true if notification is expected.
     */
    public final boolean isOnSuccess() { return onsuccess; }

    /**
     * On reject
     * 
     * @return true if notification is expected.
     */
    public final boolean isOnReject() { return onreject; }

    /**
     * On timeout
     * 
     * @return true if notification is expected.
     */
    public final boolean isOnTimeout() { return ontimeout; }

    /**
     * On reversal
     * 
     * @return true if notification is expected.
     */
    public final boolean isOnReversal() { return onreversal; }

    /**
     * On good late response
     * 
     * @return true if notification is expected.
     */
    public final boolean isOnLateGoodResponse() { return onlategoodresponse; }

    /**
     * On bad late response
     * 
     * @return true if notification is expected.
     */
    public final boolean isOnLateBadResponse() { return onlatebadresponse; }
}
