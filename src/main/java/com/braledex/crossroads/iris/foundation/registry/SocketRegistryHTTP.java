/*
 * Tracks open HTTP client descriptors by reference and counts how many are open per remote IP.
 * putSocket stores a descriptor and raises its IP's count. removeSocket drops it, lowers that
 * count and, by default, calls destroy on it. getClients turns the stored descriptors into
 * ClientInfoHTTP snapshots. Methods that change both maps are synchronized so the maps move
 * together.
 */
package com.braledex.crossroads.iris.foundation.registry;

import com.braledex.crossroads.iris.foundation.ClientDescriptorHTTP;
import com.braledex.crossroads.iris.foundation.ClientInfoHTTP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class SocketRegistryHTTP implements SocketRegistryHTTPImpl {

    private volatile ConcurrentHashMap<String, ClientDescriptorHTTP> hdescriptor;
    /**
     * Count of open descriptors per remote IP. A missing entry reads as zero, and removal deletes
     * the entry rather than storing zero.
     */
    private volatile ConcurrentHashMap<String, Integer>  hcount;
    private static SocketRegistryHTTP instance;

    public SocketRegistryHTTP() {
        super();
        hdescriptor = new ConcurrentHashMap<String, ClientDescriptorHTTP>(300);
        hcount = new ConcurrentHashMap<String, Integer>(300);
    }

    public void putSocket(ClientDescriptorHTTP cd) {
        putSocket(cd, cd.getReference(), cd.getRemoteIp());
    }
    
    /**
     * The ip passed here is the one counted, but removal decrements cd.getRemoteIp(). Callers must
     * pass the descriptor's own IP. Storing under an existing ref replaces the old descriptor yet
     * still adds one to the count.
     */
    public synchronized void putSocket(ClientDescriptorHTTP cd, String ref, String ip) {
        hdescriptor.put(ref, cd);
        Integer icnt = hcount.get(ip);
        if (icnt == null) icnt = new Integer(0);
        int ii = icnt.intValue();
        ii++;
        hcount.put(ip, new Integer(ii));
    }

    /**
     * Unsynchronized read, so the value may lag behind a put or remove running at the same moment.
     */
    public int getConcurrentCount(ClientDescriptorHTTP cd) {
        Integer icnt = hcount.get(cd.getRemoteIp());
        if (icnt == null) icnt = new Integer(0);
        return icnt.intValue();
    }

    public ClientDescriptorHTTP getSocket(String ref) {
        return hdescriptor.get(ref);
    }
    public ClientDescriptorHTTP removeSocket(String ref) {
        return removeSocket(ref, true);
    }
    public synchronized ClientDescriptorHTTP removeSocket(String ref, boolean destroy) {
        ClientDescriptorHTTP cd = hdescriptor.remove(ref);
        if (cd != null) {
            Integer icnt = hcount.get(cd.getRemoteIp());
            if (icnt == null) icnt = new Integer(0);
            int ii = icnt.intValue();
            ii--;
            // Example: a count of 3 becomes 2 and is stored. A count of 1, or a missing entry read
            // as 0, removes the IP entry instead of going to zero or negative.
            if (ii <= 0)
                hcount.remove(cd.getRemoteIp());
            else
                hcount.put(cd.getRemoteIp(), new Integer(ii));
        }
        // With destroy true the descriptor is destroyed and null is returned, so callers get the
        // object back only when destroy is false.
        if (cd != null && destroy) {
            cd.destroy();
            cd = null;            
        }
        return cd;
    }
    /**
     * Holding the lock keeps puts and removals out while the list is built. Each ClientInfoHTTP
     * takes the descriptor's getter values at that moment.
     */
    public synchronized ArrayList<ClientInfoHTTP> getClients() {
        ArrayList<ClientInfoHTTP> aclients = new java.util.ArrayList<ClientInfoHTTP>();
        Iterator<String> ikeys = hdescriptor.keySet().iterator();
        while(ikeys.hasNext()) {
            String k = ikeys.next();
            ClientDescriptorHTTP http = hdescriptor.get(k);
            ClientInfoHTTP info = new ClientInfoHTTP(http.getRemoteIp(), 
                    http.getRemotePort(), http.getReference(),
                    http.getFirstActive(), http.getLastActive(),
                    http.getTransmissionCount(), http.getLoopCount());
            aclients.add(info);
        }
        return aclients;
    }
    
    /**
     * Created on the first call and reused afterwards. The public constructor can still build
     * separate registries.
     */
    public final static SocketRegistryHTTP getInstance() {
        if (instance == null) {
            instance = new SocketRegistryHTTP();
        }
        return instance;
    }
}
