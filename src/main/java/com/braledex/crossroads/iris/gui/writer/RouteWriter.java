/*
 * Builds the routing configuration XML, validates it against the schema for the configuration's
 * environment and returns it as an OutputObject. writeRouteConfiguration creates an Iris root
 * holding one Routing element and fills it with the Routes elements that writeRoutingGroup makes,
 * one per route group. It then indents and serializes the document, round-trips the bytes through
 * StringTools and validates them before returning. main loads a configuration by environment,
 * writes it and passes the result to OutputToFile.
 */
package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.gui.loader.RouteLoader;
import com.braledex.crossroads.iris.gui.objects.OutputObject;
import com.braledex.crossroads.iris.gui.objects.RouteConfiguration;
import com.braledex.crossroads.iris.gui.objects.RouteGroup;
import com.braledex.crossroads.iris.gui.objects.RouteURI;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RouteWriter {

    /**
     * This creates the XML file.
     * 
     * @param config
     * @return
     * @throws Exception
     */

    public static final OutputObject writeRouteConfiguration(RouteConfiguration config) throws Exception {
        // Start of the timing that ends up in the OutputObject's elapsed milliseconds.
        long start = System.currentTimeMillis();
        Element[] eRoutes;
        Element eIris;
        Element eRouting;

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document doc = builder.newDocument();

        eIris = doc.createElement("Iris");
        // All groups sit inside this single Routing wrapper, which is written even when there are
        // no groups.
        eRouting = doc.createElement("Routing");

        eRoutes = writeRoutingGroup(doc, config.getRoutingGroups());
        for (Element eRoute : eRoutes) {
            eRouting.appendChild(eRoute);
        }

        eIris.appendChild(eRouting);

        doc.appendChild(eIris);
        doc.setXmlStandalone(true);

        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream stream = new ByteArrayOutputStream(12 * 1024);
        StreamResult output = new StreamResult(stream);
        // Serializes with three-space indentation into an in-memory buffer whose 12 KB size is
        // only the starting capacity.
        transformer.transform(source, output);
        byte[] data = stream.toByteArray();

        stream = null;
        output = null;
        doc = null;
        source = null;
        transformer = null;
        factory = null;

        // The bytes validated and returned are the ones after this StringTools round trip.
        String text = StringTools.toString(data);
        data = StringTools.toByteArray(text);

        // finally we are going to test the file to see if it conforms with the XSD
        try {
            // The schema path comes from RouteLoader for the configuration's environment.
            SchemaTools.validateXML(RouteLoader.getSchemaPath(config.getEnvironment()), data);
        } catch (Exception ex) {
            // Any failure from the schema lookup or the validation becomes a generic exception
            // that keeps the caught one as its cause, so invalid output never reaches an
            // OutputObject.
            throw new Exception("Invalid file format.", ex);
        }

        return new OutputObject(config.getEnvironment(), config.getPath(), data, System.currentTimeMillis()
                - start);
    }

    /**
     * Then we write all routing groups.
     * 
     * @param doc
     * @param groups
     * @return
     * @throws Exception
     */

    private static final Element[] writeRoutingGroup(Document doc, RouteGroup[] groups) throws Exception {
        ArrayList<Element> elements = new ArrayList<Element>();
        Element eRoutes;
        ArrayList<RouteURI> uris;

        // One Routes element per group, in array order; an empty array leaves Routing empty.
        for (RouteGroup group : groups) {

            eRoutes = doc.createElement("Routes");
            eRoutes.setAttribute("Hostname", group.getHostname());
            // The int port is written in decimal, so 8080 becomes "8080".
            eRoutes.setAttribute("Port", Integer.toString(group.getPort()));

            // uris is reassigned for each group, and each RouteURI becomes one Route child in list
            // order.
            uris = group.getRoutes();
            for (RouteURI uri : uris) {
                Element eRoute = doc.createElement("Route");
                eRoute.setAttribute("URI", uri.getURI());
                eRoute.setAttribute("Type", uri.getType());
                eRoute.setAttribute("Subtype", uri.getSubType());
                // The Path attribute takes the route's resource. Every attribute name here must
                // match the schema used afterwards, or validation fails for the whole document.
                eRoute.setAttribute("Path", uri.getResource());

                eRoutes.appendChild(eRoute);
            }
            elements.add(eRoutes);
        }

        Element[] array = new Element[elements.size()];
        elements.toArray(array);
        return array;
    }

    public static void main(String[] args) {
        try {
            // The first argument selects the environment, and "dev" is used when none is given.
            RouteConfiguration config = RouteLoader.loadRouteConfiguration(args.length > 0 ? args[0] : "dev");

            OutputObject out = writeRouteConfiguration(config);

            System.out.println(new String(out.getData()));
            System.out.println(out.getPath());

            // Reached only after validation succeeded.
            OutputToFile.writeConfiguration(out);

        } catch (Exception ex) {
            // Errors are printed rather than rethrown, so main returns normally after a failure.
            ex.printStackTrace();
        }
    }

}
