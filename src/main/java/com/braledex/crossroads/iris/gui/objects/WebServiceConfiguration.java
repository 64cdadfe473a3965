/*
 * Groups an environment label, a path and an array of WebService entries, all set once by the
 * constructor; getWebServices returns the stored array itself.
 */
package com.braledex.crossroads.iris.gui.objects;

public class WebServiceConfiguration {

    private String env;
    private String path;
    private WebService[] services;

    public WebServiceConfiguration(String env, String path, WebService[] services) {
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

    public final WebService[] getWebServices() {
        return services;
    }

}
