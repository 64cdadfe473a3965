/*
 * Describes one SQL engine's settings: output options, database connection details, a pool size
 * and a compression threshold, all stored once by the constructor and returned by final getters.
 */
package com.braledex.crossroads.iris.gui.objects;

import com.braledex.crossroads.iris.foundation.PhoenixPropertiesObject;

public class WebSQLEngine {

    private String name;
    private String type;
    private boolean enabled;
    private String response;
    private String phoenixPath;
    private PhoenixPropertiesObject phoenixProperties;
    /**
     * These five fields are returned by the getDatabase* getters and match the connection fields
     * of WebSQLConnection, but are kept here as separate copies of the values.
     */
    private String url;
    private String drv;
    private String jar;
    private String usr;
    private String pwd;
    /**
     * Returned by getNumberOfConnections; zero or negative values are kept as given, since no
     * check is made.
     */
    private int pool;
    /**
     * Returned by getMinimumSizeForCompression with no unit or bound enforced here.
     */
    private int minimumSize;

    /**
     * Thirteen positional parameters, with runs of adjacent Strings such as url through pwd, so a
     * misordered call compiles and silently mixes the connection details.
     */
    public WebSQLEngine(String name, String type, boolean enabled, String response, String phoenixPath, PhoenixPropertiesObject phoenixProperties, String url, String drv, String jar, String usr, String pwd, int pool, int minimumSize) {
        this.name = name;
        this.type = type;
        this.enabled = enabled;
        this.response = response;
        this.phoenixPath = phoenixPath;
        this.phoenixProperties = phoenixProperties;
        this.url = url;
        this.drv = drv;
        this.jar = jar;
        this.usr = usr;
        this.pwd = pwd;
        this.pool = pool;
        this.minimumSize = minimumSize;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the response field under the name getPreferredResponse.
     */
    public final String getPreferredResponse() {
        return response;
    }

    public final String getPhoenixPath() {
        return phoenixPath;
    }

    public final PhoenixPropertiesObject getPhoenixProperties() {
        return phoenixProperties;
    }

    public final String getDatabaseConnectionURL() {
        return url;
    }

    public final String getDatabaseConnectionDriver() {
        return drv;
    }

    public final String getDatabaseDriverJARs() {
        return jar;
    }

    public final String getDatabaseUser() {
        return usr;
    }

    public final String getDatabasePassword() {
        return pwd;
    }

    public final int getNumberOfConnections() {
        return pool;
    }

    public final int getMinimumSizeForCompression() {
        return minimumSize;
    }

}
