/*
 * Loads the host service list from webtransactions.xml under an environment directory. The file is
 * validated against webtransactions.xsd before parsing. Each HostService element inside
 * HostServices then becomes a HostService holding its Name and Description attributes. The array
 * is wrapped with the environment and path in a HostServiceConfiguration.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.HostService;
import com.braledex.crossroads.iris.gui.objects.HostServiceConfiguration;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class HostServiceLoader {

    public static final HostServiceConfiguration loadHostServiceConfiguration(String env)
        throws
        Exception {

        XMLElement eIris = loadHostServiceConfigurationFile(env);

        HostServiceConfiguration config =
            new HostServiceConfiguration(env, getPath(env), loadHostServices(eIris));

        return config;
    }

    /**
     * Order follows the document, and entries that share a Name are all kept. A HostServices
     * element with no children yields an empty array.
     */
    public static final HostService[] loadHostServices(XMLElement eIris)
        throws
        Exception {

        ArrayList<HostService> services = new ArrayList<HostService>();

        XMLElement eHostServices = eIris.getChild("HostServices");
        ArrayList<XMLElement> eServices = eHostServices.getChildren("HostService");

        for (XMLElement eSrv : eServices) {
            HostService hservs = new HostService(eSrv.getAttribute("Name"), eSrv.getAttribute("Description"));
            services.add(hservs);
        }

        HostService[] serviceArray = new HostService[services.size()];
        services.toArray(serviceArray);

        return serviceArray;
    }



    public static final XMLElement loadHostServiceConfigurationFile(String env)
        throws
        Exception {

        String path = getPath(env);
        byte[] bdata = FileTools.readFromTextFile(path);

        try {
            // The schema check comes before parsing, so a structurally invalid file is rejected as
            // "Invalid file format." and never reaches XMLParser.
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

        // Trims env and appends the separator only when it is absent, so "dir" and "dir/" both map
        // to "dir/iris_cfg/webtransactions.xml" on a "/" system.
        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/webtransactions.xml";

        return path;
    }

    public static final String getSchemaPath(String env) {
        String sep = System.getProperty("file.separator");

        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/schemas/webtransactions.xsd";

        return path;
    }


    /**
     * Command-line check that prints each service's name and description for the directory given
     * as the first argument.
     */
    public static void main(String[] args) {

        try {
            HostServiceConfiguration config = loadHostServiceConfiguration(args.length > 0 ? args[0] : "/Users/user/Desktop/clientx");
            HostService[] configServices = config.getServices();
            for (HostService srv: configServices) {
                    System.out.println(srv.getName());
                    System.out.println(srv.getDescription());
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
