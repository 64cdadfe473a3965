/*
 * Contract for the TCP client registry: add, find and remove descriptors by reference, optionally
 * destroying them, read per-IP open counts, and list client snapshots.
 */
package com.braledex.crossroads.iris.foundation.registry;

import com.braledex.crossroads.iris.foundation.ClientDescriptorTCP;
import com.braledex.crossroads.iris.foundation.ClientInfoTCP;

import java.util.ArrayList;

public interface SocketRegistryTCPImpl {
    void putSocket(ClientDescriptorTCP cd);
    void putSocket(ClientDescriptorTCP cd, String ref, String ip);
    ClientDescriptorTCP getSocket(String ref);
    ClientDescriptorTCP removeSocket(String ref);
    ClientDescriptorTCP removeSocket(String ref, boolean destroy);
    int getConcurrentCount(ClientDescriptorTCP cd);
    ArrayList<ClientInfoTCP> getClients();
}
