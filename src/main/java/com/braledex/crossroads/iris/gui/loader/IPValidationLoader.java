/*
 * Builds IP allow and deny lists from webipvalidation.xml under an environment directory. After
 * schema validation and parsing, each IPValidation element becomes an IPValidationList with an id,
 * an enabled flag, and separate IPv4 and IPv6 rule arrays. loadIPs turns the Allow and Deny
 * children of one address-family element into IPValidationObjects. The lists and the file path are
 * then wrapped in an IPValidationConfiguration.
 */
package com.braledex.crossroads.iris.gui.loader;

import com.braledex.crossroads.iris.gui.objects.IPValidationConfiguration;
import com.braledex.crossroads.iris.gui.objects.IPValidationList;
import com.braledex.crossroads.iris.gui.objects.IPValidationObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class IPValidationLoader {

    public static final IPValidationConfiguration loadIPValidationConfiguration(String env)
        throws
        Exception {

        XMLElement eIris = loadValidationConfiguration(env);

        IPValidationConfiguration config =
            new IPValidationConfiguration(env, getPath(env), loadIPValidation(eIris));

        return config;
    }

    public static final IPValidationList[] loadIPValidation(XMLElement eIris)
        throws
        Exception {

        ArrayList<IPValidationList> ips = new ArrayList<IPValidationList>();

        // IPValidation elements are taken straight from the root, not from a wrapping section
        // element as in the other loaders.
        ArrayList<XMLElement> eIPValidations = eIris.getChildren("IPValidation");

        // Enabled reads as true only for the text "true" in any case, and lists keep document
        // order.
        for (XMLElement eIPValid : eIPValidations)
            ips.add(
                new IPValidationList(
                    eIPValid.getAttribute("Id"),
                    Boolean.parseBoolean(eIPValid.getAttribute("Enabled")),
                    loadIPs("IPv4", eIPValid.getChild("IPv4")),
                    loadIPs("IPv6", eIPValid.getChild("IPv6"))
                )
            );

        IPValidationList[] ipValidationArray = new IPValidationList[ips.size()];
        ips.toArray(ipValidationArray);

        return ipValidationArray;
    }

    /**
     * The type string, "IPv4" or "IPv6" as passed by the caller, is stored in every object built
     * here, so each rule records the family it came from.
     */
    public static final IPValidationObject[] loadIPs(String type, XMLElement eIPs)
    {
        ArrayList<IPValidationObject> aipvos = new ArrayList<IPValidationObject>();

        // Every child is fetched and then filtered by element name, instead of asking the parser
        // for a single tag.
        ArrayList<XMLElement> eValids = eIPs.getChildren();

        for (XMLElement eIP: eValids) {

            String mode = eIP.getName();

            // Names are matched without regard to case, so "allow" and "ALLOW" both count, and any
            // other child element is skipped silently. The boolean passed next is true for Allow
            // and false for Deny; for example, a Deny element with Start and End gives false.
            if (mode.equalsIgnoreCase("Allow") || mode.equalsIgnoreCase("Deny")) {

                IPValidationObject ipvo =
                    new IPValidationObject(type,
                                           mode.equalsIgnoreCase("Allow"),
                                           eIP.getAttribute("Start"),
                                           eIP.getAttribute("End")
                                           );

                aipvos.add(ipvo);
            }
        }

        IPValidationObject[] ipObjectArray = new IPValidationObject[aipvos.size()];
        aipvos.toArray(ipObjectArray);

        return ipObjectArray;
    }


    public static final XMLElement loadValidationConfiguration(String env)
        throws
        Exception {

        String path = getPath(env);
        byte[] bdata = FileTools.readFromTextFile(path);

        try {
            // A schema failure becomes "Invalid file format." with the original exception as its
            // cause; read errors are not wrapped.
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

        // For "/data/x" and separator "/", the result is "/data/x/iris_cfg/webipvalidation.xml".
        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/webipvalidation.xml";

        return path;
    }

    public static final String getSchemaPath(String env) {
        String sep = System.getProperty("file.separator");

        String prefix =
            (env.trim().endsWith(sep)) ? env.trim() : env.trim() + sep;
        String path = prefix + "iris_cfg/schemas/webipvalidation.xsd";

        return path;
    }

    /**
     * Command-line check that prints each list's name and then the start and end range of every
     * IPv4 rule, for the directory given as the first argument.
     */
    public static void main(String[] args) {

        try {
            IPValidationConfiguration config =
                loadIPValidationConfiguration(args.length > 0 ? args[0] : "/users/user/desktop/clientxdemo/clientx");

            IPValidationList[] configValids = config.getIPValidationList();

            for (IPValidationList valid: configValids) {

                System.out.println(valid.getName());

                IPValidationObject[] ipObjects = valid.getIPv4ValidationList();

                for (IPValidationObject ipo: ipObjects)
                    System.out.println(ipo.getIPStartRange() + " " + ipo.getIPEndRange());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
