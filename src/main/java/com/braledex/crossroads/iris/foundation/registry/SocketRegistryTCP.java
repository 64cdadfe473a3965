/*
 * Keeps TCP client descriptors keyed by reference, alongside a per-IP tally of how many are open.
 * putSocket records a descriptor and increments its IP. removeSocket takes it out, decrements the
 * IP and destroys the descriptor unless told otherwise. getClients maps the current descriptors to
 * ClientInfoTCP snapshots. The synchronized methods update both maps as one step.
 */
package com.braledex.crossroads.iris.foundation.registry;

import com.braledex.crossroads.iris.foundation.ClientDescriptorTCP;
import com.braledex.crossroads.iris.foundation.ClientInfoTCP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class SocketRegistryTCP implements SocketRegistryTCPImpl {

    private volatile ConcurrentHashMap<String, ClientDescriptorTCP> hdescriptor;
    /**
     * Open-descriptor tally per remote IP. An absent key means zero, and an entry that would fall
     * to zero is deleted.
     */
    private volatile ConcurrentHashMap<String, Integer>  hcount;
    private static SocketRegistryTCP instance;

    public SocketRegistryTCP() {
        super();
        hdescriptor = new ConcurrentHashMap<String, ClientDescriptorTCP>(300);
        hcount = new ConcurrentHashMap<String, Integer>(300);
    }

    public void putSocket(ClientDescriptorTCP cd) {
        putSocket(cd, cd.getReference(), cd.getRemoteIp());
    }
    
    /**
     * Counting uses the ip argument, while removal decrements cd.getRemoteIp(), so the two must
     * match. Re-using a ref overwrites the stored descriptor and still increments the tally.
     */
    public synchronized void putSocket(ClientDescriptorTCP cd, String ref, String ip) {
        hdescriptor.put(ref, cd);
        Integer icnt = hcount.get(ip);
        if (icnt == null) icnt = new Integer(0);
        int ii = icnt.intValue();
        ii++;
        hcount.put(ip, new Integer(ii));
    }

    /**
     * Reads without the lock, so the result can trail an update in progress.
     */
    public int getConcurrentCount(ClientDescriptorTCP cd) {
        Integer icnt = hcount.get(cd.getRemoteIp());
        if (icnt == null) icnt = new Integer(0);
        return icnt.intValue();
    }

    public ClientDescriptorTCP getSocket(String ref) {
        return hdescriptor.get(ref);
    }
    public ClientDescriptorTCP removeSocket(String ref) {
        return removeSocket(ref, true);
    }
    public synchronized ClientDescriptorTCP removeSocket(String ref, boolean destroy) {
        ClientDescriptorTCP cd = hdescriptor.remove(ref);
        if (cd != null) {
            Integer icnt = hcount.get(cd.getRemoteIp());
            if (icnt == null) icnt = new Integer(0);
            int ii = icnt.intValue();
            ii--;
            // Example: 2 drops to 1 and is stored again. 1, or an absent entry treated as 0, ends
            // with the IP key removed.
            if (ii <= 0)
                hcount.remove(cd.getRemoteIp());
            else
                hcount.put(cd.getRemoteIp(), new Integer(ii));
        }
        // When destroy is true the descriptor is destroyed and the method returns null. Only
        // destroy false hands the object back.
        if (cd != null && destroy) {
            cd.destroy();
            cd = null;            
        }
        return cd;
    }
    /**
     * The lock blocks puts and removals during the walk. Each ClientInfoTCP is filled from the
     * descriptor's getters at that time.
     */
    public synchronized ArrayList<ClientInfoTCP> getClients() {
        ArrayList<ClientInfoTCP> aclients = new java.util.ArrayList<ClientInfoTCP>();
        Iterator<String> ikeys = hdescriptor.keySet().iterator();
        while(ikeys.hasNext()) {
            String k = ikeys.next();
            ClientDescriptorTCP tcp = hdescriptor.get(k);
            ClientInfoTCP info = new ClientInfoTCP(tcp.getRemoteIp(), 
                    tcp.getRemotePort(), tcp.getReference(),
                    tcp.getFirstActive(), tcp.getLastActive(),
                    tcp.getTransmissionCount(), tcp.getLoopCount()); 
            aclients.add(info);
        }
        return aclients;
    }
    
    /**
     * Lazily created once and then returned on every call. Other instances remain possible through
     * the public constructor.
     */
    public final static SocketRegistryTCP getInstance() {
        if (instance == null) {
            instance = new SocketRegistryTCP();
        }
        return instance;
    }    
}
