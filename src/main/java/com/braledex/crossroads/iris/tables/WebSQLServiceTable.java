package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.gui.objects.WebSQLService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * WebSQLServiceTable will store all the web sql services.
 */
public class WebSQLServiceTable implements WebSQLServiceTableImpl {
    private volatile HashMap<String, WebSQLServiceObject> hmap_service = new HashMap<String, WebSQLServiceObject>();

    /**
     * @g.override
     */
    @Override
    public final synchronized WebSQLServiceObject getWebSQLService(String uri, String name) {
        // The uri is not used. Lookup is by name only, and the result is null when no service has
        // that name.
        return hmap_service.get(name);
    }

    /**
     * Set a WebSQLSerive object to the table.
     * 
     * @param ws  The web sql service definition.
     */
    public final synchronized void setWebSQLService(WebSQLService ws) {
        // Engines and additional data are copied into new lists, so the stored object does not
        // hold the definition's own lists.
        ArrayList<String> aengines = new ArrayList<String>();
        for (String engine : ws.getAllowedEngines()) {
            aengines.add(engine);
        }
        ArrayList<WebSQLServiceStatementObject> astmt = new ArrayList<WebSQLServiceStatementObject>();
        
        // A definition yields exactly one statement. Its type, actions and SQL text come straight
        // from the definition.
        astmt.add(new WebSQLServiceStatementObject(ws.getSQLStatementType(), ws.getSQLActionSuccess(), ws.getSQLActionReject(), ws.getSQLStatement()));
        
        ArrayList<AdditionalDataObject> adatas = new ArrayList<AdditionalDataObject>();
        for (AdditionalDataObject data : ws.getAdditionalData()) {
            adatas.add(data);
        }
        // Services set from a definition always have null request and response ID trees.
        setWebSQLService(aengines, ws.getName(), ws.getMessageMap(), astmt, adatas, null, null);
    }

    /**
     * Set a WebSQLService object to the table.
     * 
     * @param aengines   The forwarding engines as a string array.
     * @param name   The name of the web service.
     * @param mmap  The message map name.
     * @param astmt The sql statements
     * @param aadds  The additional array list.
     * @param reqsIdTree  The request message ID tree
     * @param respIdTree  The response message ID tree
     */
    public final synchronized void setWebSQLService(ArrayList<String> aengines, String name, String mmap, ArrayList<WebSQLServiceStatementObject> astmt, ArrayList<AdditionalDataObject> aadds, String reqsIdTree, String respIdTree) {
        // A later call with the same name replaces the earlier entry.
        hmap_service.put(name, new WebSQLServiceObject(aengines, name, mmap, astmt, aadds, reqsIdTree, respIdTree));
    }

    /**
     * @g.override
     */
    @Override
    public final synchronized void updateSQLServices(WebSQLServiceTableImpl wt) {
        // Takes the other table's map by reference rather than copying it, so both tables share
        // one map afterwards.
        hmap_service = wt.getSQLServices();
    }

    /**
     * @g.override
     */
    @Override
    public final synchronized HashMap<String, WebSQLServiceObject> getSQLServices() {
        // Returns the live map itself, not a copy.
        return hmap_service;
    }
}
