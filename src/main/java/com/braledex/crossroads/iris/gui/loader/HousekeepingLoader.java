/*
 * Reads the Housekeeping section of webconfig.xml into a ServerHousekeeping. It works either from
 * an env directory, which loads and validates the file through ConfigurationLoader, or from a root
 * that is already parsed.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.ServerHousekeeping;
import com.braledex.crossroads.phoenix.common.XMLElement;

public class HousekeepingLoader {
    
    public static final ServerHousekeeping loadHousekeepingSettings(String env)
        throws
        Exception {
        
        // Each call re-reads and re-validates the file; a caller that already holds the root
        // avoids this by using the XMLElement overload.
        XMLElement eIris = ConfigurationLoader.loadWebConfigurationFile(env);
        
        return loadHousekeepingSettings(eIris);
        
    }
    
    public static final ServerHousekeeping loadHousekeepingSettings(XMLElement eIris)
        throws
        Exception {
    
        XMLElement eHousekeeping = eIris.getChild("Housekeeping");
        
        // Continue is true only for the text "true" in any case. MaximumSize and MaximumLog throw
        // NumberFormatException when they are not integers.
        ServerHousekeeping housekeep = new ServerHousekeeping(Boolean.parseBoolean(eHousekeeping.getChild("Continue").getValue()), 
                                                              Integer.parseInt(eHousekeeping.getChild("MaximumSize").getValue()), 
                                                              Integer.parseInt(eHousekeeping.getChild("MaximumLog").getValue()));
        
        return housekeep;
    }
    
    
    
}
