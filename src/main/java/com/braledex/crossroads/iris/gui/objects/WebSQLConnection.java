/*
 * Holds one named database connection's URL, driver, JAR, user and password; all six fields are
 * final and have no setters, so an instance never changes once built.
 */
package com.braledex.crossroads.iris.gui.objects;

public class WebSQLConnection {

    private final String nam;
    private final String url;
    private final String drv;
    private final String jar;
    private final String usr;
    private final String pwd;

    /**
     * The order is name, url, driver, jar, user, password, all Strings, so a misordered call still
     * compiles.
     */
    public WebSQLConnection(String nam, String url, String drv, String jar, String usr, String pwd) {
        this.nam = nam;
        this.url = url;
        this.drv = drv;
        this.jar = jar;
        this.usr = usr;
        this.pwd = pwd;
    }

    public final String getName() {
        return nam;
    }

    public final String getURL() {
        return url;
    }

    public final String getDriver() {
        return drv;
    }

    public final String getJAR() {
        return jar;
    }

    public final String getUser() {
        return usr;
    }

    public final String getPassword() {
        return pwd;
    }

}
