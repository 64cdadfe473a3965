package com.braledex.crossroads.iris.tables;

/**
 * Web Sevice Reversal Object
 */
public class WebServiceReversalObject {
    /**
     * Set only by the constructor. Mode and the reversal service name may be null.
     */
    private boolean enabled = false;
    private String mode = null;
    private String webservice = null;

    /**
     * Constructor
     */
    public WebServiceReversalObject(boolean enabled, String mode, String webservice) {
        this.enabled = enabled;
        this.mode = mode;
        this.webservice = webservice;
    }

    /**
     * Is reversal enabled.
     * 
     * @return true when enabled.
     */
    public final boolean isEnabled() { return enabled; }

    /**
     * The reversal mode
     * 
     * @return the reversal mode.
     */
    public final String getMode() { return mode; }

    /**
     * A reversal web service name.
     * 
     * @return the reversal web service name.
     */
    public final String getServiceName() { return webservice; }
}
