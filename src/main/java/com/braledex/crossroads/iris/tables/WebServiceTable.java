package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * WebServiceTable will store all the web services.
 */
public class WebServiceTable implements WebServiceTableImpl {
    private volatile HashMap<String, WebServiceObject> hmap_service = new HashMap<String, WebServiceObject>();
    private volatile HashMap<String, String> hmap_transactioncode = new HashMap<String, String>();

    /**
     * @g.override
     */
    @Override
    public final synchronized WebServiceObject getWebService(String uri, String name) {
        // The uri is not used. Lookup is by name only, and the result is null when the name is
        // missing.
        return hmap_service.get(name);
    }

    /**
     * Check whether the given service exists or not.
     * 
     * @param name A name of a service.
     * @return true if the service exists.
     */      
    public final synchronized boolean isExists(String name) {
        return hmap_service.containsKey(name);
    }
    
    /**
     * Set a WebService object to the table.
     * 
     * @param aengines   The forwarding engines as a string array.
     * @param name   The name of the web service.
     * @param mmap  The message map name.
     * @param aadds  The additional array list.
     * @param timeout  The timeout in ms
     * @param oreverse  The reversal object
     */
    public final synchronized void setWebService(ArrayList<String> aengines, String name, String mmap, ArrayList<AdditionalDataObject> aadds, int timeout, WebServiceReversalObject oreverse, WebServiceNotificationObject onotify, boolean isMappable, boolean isEnabled) {
        // Replaces any entry with the same name. A transaction code left by an earlier
        // registration under another message map is not removed.
        hmap_service.put(name, new WebServiceObject(aengines, name, mmap, aadds, timeout, oreverse, onotify, isEnabled));
        if (isMappable) {
            // The transaction code is the message map name minus its first two characters, e.g.
            // "AB1234" gives "1234". A null or shorter map name throws; the exception is ignored,
            // so the service stays registered without a code. A reused code now points to this
            // name.
            try { hmap_transactioncode.put(mmap.substring(2), name); } catch (Exception e) { }
        }
    }

    /**
     * @g.override
     */
    @Override
    public final synchronized void updateServices(WebServiceTableImpl wt) {
        // Both maps are taken from the other table by reference, so the two tables share them
        // afterwards.
        hmap_service = wt.getServices();
        hmap_transactioncode = wt.getTransactionCodes();
    }

    /**
     * @g.override
     */
    @Override
    public final synchronized HashMap<String, WebServiceObject> getServices() {
        // Returns the live map, not a copy.
        return hmap_service;
    }

    /**
     * @g.override
     */
    @Override
    public final synchronized HashMap<String, String> getTransactionCodes() {
        return hmap_transactioncode;
    }
}
