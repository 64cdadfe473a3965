/*
 * Contract for the HTTP client registry: register descriptors by reference, look them up, remove
 * them with or without destroying them, read the open count for a descriptor's IP, and list client
 * snapshots.
 */
package com.braledex.crossroads.iris.foundation.registry;

import com.braledex.crossroads.iris.foundation.ClientDescriptorHTTP;
import com.braledex.crossroads.iris.foundation.ClientInfoHTTP;

import java.util.ArrayList;

public interface SocketRegistryHTTPImpl {
    void putSocket(ClientDescriptorHTTP cd);
    void putSocket(ClientDescriptorHTTP cd, String ref, String ip);
    int getConcurrentCount(ClientDescriptorHTTP cd);
    ClientDescriptorHTTP getSocket(String ref);
    ClientDescriptorHTTP removeSocket(String ref);
    ClientDescriptorHTTP removeSocket(String ref, boolean destroy);
    ArrayList<ClientInfoHTTP> getClients();
}
