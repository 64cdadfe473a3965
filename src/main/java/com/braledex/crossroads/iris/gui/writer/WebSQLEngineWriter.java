/*
 * Builds the web SQL engine configuration XML, validates it against the schema for the
 * configuration's environment and returns it as an OutputObject. writeEngineConfiguration creates
 * an Iris root with one WebSQLEngines wrapper and fills it with the WebSQLEngine elements made by
 * writeWebEnginesGroup, one per engine. Each element holds the engine's path, response, database
 * connection settings and compression threshold as child elements. The document is indented,
 * serialized, round-tripped through StringTools and validated before it is returned. main runs the
 * same path for one environment and passes the result to OutputToFile.
 */
package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.gui.loader.WebSQLEngineLoader;
import com.braledex.crossroads.iris.gui.objects.OutputObject;
import com.braledex.crossroads.iris.gui.objects.WebSQLEngine;
import com.braledex.crossroads.iris.gui.objects.WebSQLEngineConfiguration;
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

public class WebSQLEngineWriter {

    /**
     * This creates the XML file.
     * 
     * @param config
     * @return
     * @throws Exception
     */

    public static final OutputObject writeEngineConfiguration(WebSQLEngineConfiguration config)
            throws Exception {
        // Start of the timing reported in the OutputObject.
        long start = System.currentTimeMillis();
        Element[] eEngines;
        Element eIris;
        Element eWebEngines;

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document doc = builder.newDocument();

        eIris = doc.createElement("Iris");
        // The wrapper is named WebSQLEngines and is written even when there are no engines.
        eWebEngines = doc.createElement("WebSQLEngines");

        eEngines = writeWebEnginesGroup(doc, config.getEngines());
        for (Element eWeb : eEngines) {
            eWebEngines.appendChild(eWeb);
        }

        eIris.appendChild(eWebEngines);
        doc.appendChild(eIris);
        doc.setXmlStandalone(true);

        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream stream = new ByteArrayOutputStream(12 * 1024);
        StreamResult output = new StreamResult(stream);
        // Serializes with three-space indentation into a buffer whose 12 KB size is only the
        // starting capacity.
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
            // The schema path comes from WebSQLEngineLoader for the configuration's environment.
            SchemaTools.validateXML(WebSQLEngineLoader.getSchemaPath(config.getEnvironment()), data);
        } catch (Exception ex) {
            // Any failure in the lookup or the validation becomes a generic exception that keeps
            // the caught one as its cause, so no OutputObject is produced.
            throw new Exception("Invalid file format.", ex);
        }

        return new OutputObject(config.getEnvironment(), config.getPath(), data, System.currentTimeMillis()
                - start);
    }

    /**
     * Then we write all engines
     * 
     * @param doc
     * @param engines
     * @return
     * @throws Exception
     */

    private static final Element[] writeWebEnginesGroup(Document doc, WebSQLEngine[] engines)
            throws Exception {
        ArrayList<Element> elements = new ArrayList<Element>();
        Element eEngine;
        Element ePhoenixPath;
        Element ePreferredResponse;

        Element eURL;
        Element eDriver;
        Element eJarFilePath;
        Element eUser;
        Element ePassword;
        Element eConnections;

        Element eCompression;
        Element eMinimumSize;

        // One WebSQLEngine element per engine, in array order.
        for (WebSQLEngine engine : engines) {
            eEngine = doc.createElement("WebSQLEngine");
            eEngine.setAttribute("Name", engine.getName());
            eEngine.setAttribute("Type", engine.getType());
            // Only Name, Type and Enabled are written as attributes, with Enabled as "true" or
            // "false".
            eEngine.setAttribute("Enabled", Boolean.toString(engine.isEnabled()));

            // Children follow a fixed order: PhoenixPath, PreferredResponse, URL, Driver,
            // JarFilePath, User, Password, Connections, Compression. The schema check runs on this
            // structure, so reordering can fail validation.
            ePhoenixPath = doc.createElement("PhoenixPath");
            ePhoenixPath.setTextContent(engine.getPhoenixPath());
            eEngine.appendChild(ePhoenixPath);

            ePreferredResponse = doc.createElement("PreferredResponse");
            ePreferredResponse.setTextContent(engine.getPreferredResponse());
            eEngine.appendChild(ePreferredResponse);

            // The database connection settings go into text content exactly as the engine's
            // getters return them.
            eURL = doc.createElement("URL");
            eURL.setTextContent(engine.getDatabaseConnectionURL());
            eEngine.appendChild(eURL);

            eDriver = doc.createElement("Driver");
            eDriver.setTextContent(engine.getDatabaseConnectionDriver());
            eEngine.appendChild(eDriver);

            eJarFilePath = doc.createElement("JarFilePath");
            eJarFilePath.setTextContent(engine.getDatabaseDriverJARs());
            eEngine.appendChild(eJarFilePath);

            eUser = doc.createElement("User");
            eUser.setTextContent(engine.getDatabaseUser());
            eEngine.appendChild(eUser);

            ePassword = doc.createElement("Password");
            ePassword.setTextContent(engine.getDatabasePassword());
            eEngine.appendChild(ePassword);

            eConnections = doc.createElement("Connections");
            // The connection count is an int written in decimal, so 10 becomes "10".
            eConnections.setTextContent(Integer.toString(engine.getNumberOfConnections()));
            eEngine.appendChild(eConnections);

            eCompression = doc.createElement("Compression");
            eMinimumSize = doc.createElement("MinimumSize");
            // The compression threshold is written in decimal inside Compression/MinimumSize.
            eMinimumSize.setTextContent(Integer.toString(engine.getMinimumSizeForCompression()));
            eCompression.appendChild(eMinimumSize);
            eEngine.appendChild(eCompression);

            elements.add(eEngine);
        }

        // Copied into a typed array for the caller's loop.
        Element[] array = new Element[elements.size()];
        elements.toArray(array);
        return array;
    }

    public static void main(String[] args) {
        try {
            // The first argument selects the environment, and "rhb" is used when none is given.
            WebSQLEngineConfiguration config = WebSQLEngineLoader.loadEngineConfiguration(args.length > 0 ? args[0] : "rhb");

            OutputObject out = writeEngineConfiguration(config);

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
