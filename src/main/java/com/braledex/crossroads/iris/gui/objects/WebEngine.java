/*
 * Describes one web engine's settings as a plain value holder: the constructor stores ten values
 * as given, and final getters return them, some under different names.
 */
package com.braledex.crossroads.iris.gui.objects;

import com.braledex.crossroads.iris.foundation.PhoenixPropertiesObject;

public class WebEngine {

    private String name;
    private String type;
    private String subtype;
    private boolean enabled;
    private String endpoint;
    private String response;
    private String phoenixPath;
    private String dftAppCode;
    /**
     * Kept as the object passed in and returned by getPhoenixProperties with no copy or null
     * check.
     */
    private PhoenixPropertiesObject phoenixProperties;
    /**
     * Read through getMinimumSizeForCompression; no unit or lower bound is enforced here, so zero
     * or negative values are kept as given.
     */
    private int minimumSize;

    /**
     * Seven String parameters sit among the ten, so swapping two of them compiles and silently
     * exchanges those settings.
     */
    public WebEngine(String name, String type, String subtype, boolean enabled, String endpoint, String response, String phoenixPath, String dftAppCode, PhoenixPropertiesObject phoenixProperties, int minimumSize) {
        this.name = name;
        this.type = type;
        this.subtype = subtype;
        this.enabled = enabled;
        this.endpoint = endpoint;
        this.response = response;
        this.phoenixPath = phoenixPath;
        this.dftAppCode = dftAppCode;
        this.phoenixProperties = phoenixProperties;
        this.minimumSize = minimumSize;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final String getSubType() {
        return subtype;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns the response field passed to the constructor.
     */
    public final String getPreferredResponse() {
        return response;
    }

    public final String getPhoenixPath() {
        return phoenixPath;
    }

    /**
     * Returns dftAppCode under a longer getter name.
     */
    public final String getDefaultApplicationCode() {
        return dftAppCode;
    }

    public final PhoenixPropertiesObject getPhoenixProperties() {
        return phoenixProperties;
    }

    public final int getMinimumSizeForCompression() {
        return minimumSize;
    }
}
