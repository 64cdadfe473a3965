/*
 * Describes one web application's settings as a plain value holder: the constructor stores each
 * argument as given and each getter returns the stored value without checks or defaults.
 */
package com.braledex.crossroads.iris.gui.objects;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;

import java.util.HashMap;

public class WebApplication {

    private String name;
    private String context;
    private String contextPath;
    private String contextJARs;
    private String contextPhoenix;
    /**
     * Returned by getProperties as the same map reference, so changes made through any holder of
     * that map show up here too.
     */
    private HashMap<String,String> hmap;
    private boolean enabled;
    private String messagemap;
    private int timeout;
    /**
     * Both arrays are stored and returned by reference, with no null or length check, so callers
     * must handle a null array themselves.
     */
    private AdditionalDataObject[] additional;
    /**
     * Names returned by getAllowedEngines; nothing here checks them against any engine list.
     */
    private String[] engines;

    /**
     * Eleven positional parameters, five of them adjacent Strings, so a misordered call still
     * compiles.
     */
    public WebApplication(String name, String context, String contextPath, String contextJARs, String contextPhoenix, HashMap<String,String> hmap, boolean enabled, String messagemap, int timeout, AdditionalDataObject[] additional, String[] engines) {
        this.name = name;
        this.context = context;
        this.contextPath = contextPath;
        this.contextJARs = contextJARs;
        this.contextPhoenix = contextPhoenix;
        this.hmap = hmap;
        this.enabled = enabled;
        this.messagemap = messagemap;
        this.timeout = timeout;
        this.additional = additional;
        this.engines = engines;
    }

    /**
     * The getters are final, so a subclass cannot change what they return, although the class
     * itself can be extended.
     */
    public final String getName() {
        return name;
    }

    public final String getContext() {
        return context;
    }

    public final String getContextPath() {
        return contextPath;
    }

    public final String getContextJARs() {
        return contextJARs;
    }

    public final String getContextPhoenix() {
        return contextPhoenix;
    }

    public final HashMap<String,String> getProperties() {
        return hmap;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getMessageMap() {
        return messagemap;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final AdditionalDataObject[] getAdditionalData() {
        return additional;
    }

    public final String[] getAllowedEngines() {
        return engines;
    }

}
