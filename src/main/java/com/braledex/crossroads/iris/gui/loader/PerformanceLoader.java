/*
 * Reads the Performance section of webconfig.xml into a ServerPerformance. It either loads the
 * file by env directory through ConfigurationLoader or uses a root that is already parsed.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.ServerPerformance;
import com.braledex.crossroads.phoenix.common.XMLElement;

public class PerformanceLoader {

    public static final ServerPerformance loadPerformanceSettings(String env)
        throws
        Exception {

        XMLElement eIris = ConfigurationLoader.loadWebConfigurationFile(env);

        return loadPerformanceSettings(eIris);

    }

    public static final ServerPerformance loadPerformanceSettings(XMLElement eIris)
        throws
        Exception {

        XMLElement ePerformance = eIris.getChild("Performance");

        // Six ThreadCount attributes are read from the Accept, Reader, Writer, Parser, Service and
        // Endpoint children and passed positionally in that order. Because all six are ints,
        // swapping two of these lines swaps thread counts without any error. A non-integer value
        // throws NumberFormatException.
        ServerPerformance performance = new ServerPerformance(
                                                Integer.parseInt(ePerformance.getChild("Accept").getAttribute("ThreadCount")),
                                                Integer.parseInt(ePerformance.getChild("Reader").getAttribute("ThreadCount")),
                                                Integer.parseInt(ePerformance.getChild("Writer").getAttribute("ThreadCount")),
                                                Integer.parseInt(ePerformance.getChild("Parser").getAttribute("ThreadCount")),
                                                Integer.parseInt(ePerformance.getChild("Service").getAttribute("ThreadCount")),
                                                Integer.parseInt(ePerformance.getChild("Endpoint").getAttribute("ThreadCount")));

        return performance;
    }

}
