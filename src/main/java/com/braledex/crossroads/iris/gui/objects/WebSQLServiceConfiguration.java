/*
 * Groups an environment label, a path and an array of WebSQLService entries, set once in the
 * constructor and returned as stored.
 */
package com.braledex.crossroads.iris.gui.objects;

public class WebSQLServiceConfiguration {

    private String env;
    private String path;
    private WebSQLService[] services;

    public WebSQLServiceConfiguration(String env, String path, WebSQLService[] services) {
        this.env = env;
        this.path = path;
        this.services = services;
    }

    public final String getEnvironment() {
        return env;
    }

    public final String getPath() {
        return path;
    }

    /**
     * Returns the WebSQLService array under the name getWebServices, the same getter name
     * WebServiceConfiguration uses.
     */
    public final WebSQLService[] getWebServices() {
        return services;
    }

}
