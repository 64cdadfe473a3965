/*
 * Groups an environment label, a path and an array of WebEngine entries; the array is returned as
 * stored, and getEngines is the only getter that is not final.
 */
package com.braledex.crossroads.iris.gui.objects;

public class WebEngineConfiguration {

    private String env;
    private String path;
    private WebEngine[] engines;

    public WebEngineConfiguration(String env, String path, WebEngine[] engines) {
        this.env = env;
        this.path = path;
        this.engines = engines;
    }

    public final String getEnvironment() {
        return env;
    }

    public final String getPath() {
        return path;
    }

    public WebEngine[] getEngines() {
        return engines;
    }
}
