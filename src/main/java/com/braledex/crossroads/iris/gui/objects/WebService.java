/*
 * Describes one web service: a name, an enabled flag, a message map, extra data and the engine
 * names it may use, stored once and returned by final getters.
 */
package com.braledex.crossroads.iris.gui.objects;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;

public class WebService {

    private String name;
    private boolean enabled;
    private String messagemap;
    /**
     * Both arrays are kept and returned by reference, so a null passed in comes back as null.
     */
    private AdditionalDataObject[] additional;
    /**
     * Names only, returned by getAllowedEngines; nothing here checks that they exist.
     */
    private String[] engines;

    public WebService(String name, boolean enabled, String messagemap, AdditionalDataObject[] additional, String[] engines) {
        this.name = name;
        this.enabled = enabled;
        this.messagemap = messagemap;
        this.additional = additional;
        this.engines = engines;
    }

    public final String getName() {
        return name;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getMessageMap() {
        return messagemap;
    }

    public final AdditionalDataObject[] getAdditionalData() {
        return additional;
    }

    public final String[] getAllowedEngines() {
        return engines;
    }

}
