/*
 * Builds a ServerConfiguration from the webconfig.xml file under an environment directory. The
 * file is read as bytes, checked against its XSD, then parsed into one XMLElement root. That root
 * is handed to the server, performance, logging and housekeeping loaders, so the file is read once
 * per call. The path helpers join the trimmed directory to a fixed relative name.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.ServerConfiguration;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

public class ConfigurationLoader {

    public static final ServerConfiguration loadServerConfiguration(String env)
        throws
        Exception {

        // Each sub-loader below reads its own section from this one root, and if any of them
        // throws, the whole load is abandoned.
        XMLElement eIris = loadWebConfigurationFile(env);

        ServerConfiguration config =
            new ServerConfiguration(env, getPath(env), ServerLoader.loadServerList(eIris),
                                    PerformanceLoader.loadPerformanceSettings(eIris),
                                    LoggingLoader.loadLoggingSettings(eIris),
                                    HousekeepingLoader.loadHousekeepingSettings(eIris));

        return config;
    }

    public static final XMLElement loadWebConfigurationFile(String env)
        throws
        Exception {

        String path = getPath(env);
        byte[] bdata = FileTools.readFromTextFile(path);

        // Validation runs before parsing, so the parser only sees bytes that passed the schema. A
        // read failure above is not wrapped; only a schema failure becomes "Invalid file format."
        // with the original exception kept as its cause.
        try {
            SchemaTools.validateXML(getSchemaPath(env), bdata);
        } catch (Exception ex) {
            throw new Exception("Invalid file format.", ex);
        }

        XMLParser xmlp = new XMLParser(bdata);
        XMLElement eIris = xmlp.getRootElement();

        return eIris;
    }

    public static final String getPath(String env) {
        String sep = System.getProperty("file.separator");

        // A separator is added only when it is missing after trimming: on a "/" system, "/opt/app/
        // " and "/opt/app" both give "/opt/app/iris_cfg/webconfig.xml".
        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/webconfig.xml";

        return path;
    }

    public static final String getSchemaPath(String env) {
        String sep = System.getProperty("file.separator");

        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/schemas/webconfig.xsd";

        return path;
    }

    public static void main(String[] args) {

        try {
            ServerConfiguration config = loadServerConfiguration(args.length > 0 ? args[0] : "AAMS");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
