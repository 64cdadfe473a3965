/*
 * Keeps logging event settings in a map keyed by event name: addLoggingEvent builds and stores
 * each entry, and the three getters look up the fixed keys "Events", "Transaction" and "Error".
 */
package com.braledex.crossroads.iris.gui.objects;

import java.util.HashMap;

public class ServerLogging {

    private HashMap<String,ServerLoggingEvent> hloggers = new HashMap<String,ServerLoggingEvent>();

    public ServerLogging() {
    }

    public void addLoggingEvent(String name, boolean console, String path) {
        ServerLoggingEvent event = new ServerLoggingEvent(name, console, path);
        // A repeated name replaces the earlier entry, and a getter whose key was never added
        // returns null.
        hloggers.put(name, event);
    }

    public ServerLoggingEvent getEventsLogging() {
        return hloggers.get("Events");
    }

    public ServerLoggingEvent getTransactionLogging() {
        return hloggers.get("Transaction");
    }

    public ServerLoggingEvent getErrorLogging() {
        return hloggers.get("Error");
    }

}
