package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;

import java.util.ArrayList;

/**
 * WebServiceObject will contain all the required information for a I/O to provide a web service.
 */
public class WebServiceObject implements WebCommonObjectImpl {
    /**
     * Fields are set only in the constructor and never reassigned. Lists are kept by reference, so
     * later changes the caller makes to them show through the getters.
     */
    private ArrayList<String> aengines = null;
    private String name = null;
    private String mmap = null;
    private ArrayList<AdditionalDataObject> aadds = null;
    /**
     * Timeout is in milliseconds and is stored without any range check.
     */
    private int timeout;
    private WebServiceReversalObject oreverse = null;
    private WebServiceNotificationObject onotify = null;
    private boolean isEnabled = false;
    private String reqsIdTree = null;
    private String respIdTree = null;

    /**
     * Constructor
     *
     * @param aengines  The forwarding engines as a string array.
     * @param name   The name of the web service.
     * @param mmap  The message map name.
     * @param aadds  The additional array list.
     * @param timeout  The timeout in ms
     * @param oreverse  The reversal object
     */
    public WebServiceObject(ArrayList<String> aengines, String name, String mmap, ArrayList<AdditionalDataObject> aadds, int timeout, WebServiceReversalObject oreverse, WebServiceNotificationObject onotify, boolean isEnabled) {
        // This form leaves both the request and response ID trees null.
        this(aengines, name, mmap, aadds, timeout, oreverse, onotify, isEnabled, null, null);
    }

    /**
     * Constructor
     *
     * @param aengines   The forwarding engines as a string array.
     * @param name   The name of the web service.
     * @param mmap  The message map name.
     * @param aadds  The additional array list.
     * @param timeout  The timeout in ms
     * @param oreverse  The reversal object
     * @param reqsIdTree  The request message ID tree
     * @param respIdTree  The response message ID tree
     */
    public WebServiceObject(ArrayList<String> aengines, String name, String mmap, ArrayList<AdditionalDataObject> aadds, int timeout, WebServiceReversalObject oreverse, WebServiceNotificationObject onotify, boolean isEnabled, String reqsIdTree, String respIdTree) {
        // No argument is checked here, so any of the objects and strings may be null.
        this.aengines = aengines;
        this.name = name;
        this.mmap = mmap;
        this.aadds = aadds;
        this.timeout = timeout;
        this.oreverse = oreverse;
        this.onotify = onotify;
        this.isEnabled = isEnabled;
        this.reqsIdTree = reqsIdTree;
        this.respIdTree = respIdTree;
    }

    /** @g.override */
    @Override
    public final ArrayList<String> getEngines() { return aengines; }

    /** @g.override */
    @Override
    public final String getName() { return name; }

    /** @g.override */
    @Override
    public final String getMessageMapName() { return mmap; }

    /** @g.override */
    @Override
    public final ArrayList<AdditionalDataObject> getAdditionalData() { return aadds; }

    /** @g.override */
    @Override
    public final int getTimeout() { return timeout; }

    /** @g.override */
    @Override
    public final WebServiceReversalObject getReversal() { return oreverse; }

    /** @g.override */
    @Override
    public final WebServiceNotificationObject getNotification() { return onotify; }

    /**
     * Return the current state of the service.
     *
     * @return true if the service is currently enabled.
     */
    public final boolean isEnabled() { return isEnabled; }
    
    /** @g.override */
    @Override
    public final String getRequestIDTree() { return reqsIdTree; }
    
    /** @g.override */
    @Override
    public final String getResponseIDTree() { return respIdTree; }
}
