/*
 * Reads the Logging section of webconfig.xml into a ServerLogging. It works either from an env
 * directory through ConfigurationLoader or from a root that is already parsed.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.ServerLogging;
import com.braledex.crossroads.phoenix.common.XMLElement;

public class LoggingLoader {
    
    public static final ServerLogging loadLoggingSettings(String env)
        throws
        Exception {
        
        XMLElement eIris = ConfigurationLoader.loadWebConfigurationFile(env);
        
        return loadLoggingSettings(eIris);
        
    }
    
    public static final ServerLogging loadLoggingSettings(XMLElement eIris)
        throws
        Exception {
    
        XMLElement eLogging = eIris.getChild("Logging");
                
        ServerLogging logging = new ServerLogging();
        // Exactly three categories are registered, in this order: Events, Transaction and Error.
        // Each takes its Console attribute as a boolean, which is true only for "true" in any
        // case, and its Path attribute as text.
        logging.addLoggingEvent("Events", Boolean.parseBoolean(eLogging.getChild("Events").getAttribute("Console")), eLogging.getChild("Events").getAttribute("Path"));
        logging.addLoggingEvent("Transaction", Boolean.parseBoolean(eLogging.getChild("Transaction").getAttribute("Console")), eLogging.getChild("Transaction").getAttribute("Path"));
        logging.addLoggingEvent("Error", Boolean.parseBoolean(eLogging.getChild("Error").getAttribute("Console")), eLogging.getChild("Error").getAttribute("Path"));
        
        return logging;
    }
    
}
