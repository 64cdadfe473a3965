/*
 * Groups an environment label, a path and an array of WebSQLEngine entries; the array is returned
 * as stored, and getEngines is the only getter that is not final.
 */
package com.braledex.crossroads.iris.gui.objects;

public class WebSQLEngineConfiguration {

    private String env;
    private String path;
    private WebSQLEngine[] engines;

    public WebSQLEngineConfiguration(String env, String path, WebSQLEngine[] engines) {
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

    public WebSQLEngine[] getEngines() {
        return engines;
    }

}
