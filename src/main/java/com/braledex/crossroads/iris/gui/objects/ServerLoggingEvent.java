/*
 * Holds one logging event's name, console flag and path, set once in the constructor and only read
 * afterwards, since there are no setters.
 */
package com.braledex.crossroads.iris.gui.objects;

public class ServerLoggingEvent {

    private String name;
    private boolean console;
    private String path;

    public ServerLoggingEvent(String name, boolean console, String path) {
        this.name = name;
        this.console = console;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public boolean isLogToConsole() {
        return console;
    }

    public String getPath() {
        return path;
    }
}
