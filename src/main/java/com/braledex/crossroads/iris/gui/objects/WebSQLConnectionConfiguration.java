/*
 * Groups an environment label, a path and an array of WebSQLConnection entries, all set once in
 * the constructor and returned as stored.
 */
package com.braledex.crossroads.iris.gui.objects;

public class WebSQLConnectionConfiguration {

    private String env;
    private String path;
    private WebSQLConnection[] connections;

    public WebSQLConnectionConfiguration(String env, String path, WebSQLConnection[] connections) {
        this.env = env;
        this.path = path;
        this.connections = connections;
    }

    public final String getEnvironment() {
        return env;
    }

    public final String getPath() {
        return path;
    }

    /**
     * Returns the array itself, so changes to its elements are seen by every holder.
     */
    public final WebSQLConnection[] getConnections() {
        return connections;
    }

}
