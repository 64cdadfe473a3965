/*
 * Holds six integer counts passed to the constructor and returned unchanged by the getters; no
 * range check is made, so zero or negative values pass straight through.
 */
package com.braledex.crossroads.iris.gui.objects;

public class ServerPerformance {

    private int accept;
    private int reader;
    private int writer;
    private int parser;
    private int service;
    private int endpoint;

    /**
     * All six parameters are int and positional, so swapping two arguments still compiles and
     * silently swaps the two counts.
     */
    public ServerPerformance(int accept, int reader, int writer, int parser, int service, int endpoint) {
        this.accept = accept;
        this.reader = reader;
        this.writer = writer;
        this.parser = parser;
        this.service = service;
        this.endpoint = endpoint;
    }

    public int getAcceptCount() {
        return accept;
    }

    public int getReaderCount() {
        return reader;
    }

    public int getWriterCount() {
        return writer;
    }

    public int getParserCount() {
        return parser;
    }

    public int getServiceCount() {
        return service;
    }

    public int getEndpointCount() {
        return endpoint;
    }
}
