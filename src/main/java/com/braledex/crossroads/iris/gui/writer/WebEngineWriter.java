/*
 * Builds the web engine configuration XML, validates it against the schema for the configuration's
 * environment and returns it as an OutputObject. writeEngineConfiguration creates an Iris root
 * with one WebEngines wrapper and fills the wrapper with the WebEngine elements that
 * writeWebEnginesGroup makes, one per engine. Each engine element carries its settings as
 * attributes and child elements, including its Phoenix properties and additional data fields. The
 * document is then indented, serialized, round-tripped through StringTools and validated. main
 * runs this path for one environment and passes the result to OutputToFile.
 */
package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.PhoenixDataObject;
import com.braledex.crossroads.iris.foundation.PhoenixPropertiesObject;
import com.braledex.crossroads.iris.gui.loader.WebEngineLoader;
import com.braledex.crossroads.iris.gui.objects.OutputObject;
import com.braledex.crossroads.iris.gui.objects.WebEngine;
import com.braledex.crossroads.iris.gui.objects.WebEngineConfiguration;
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

public class WebEngineWriter {

    /**
     * This creates the XML file.
     * 
     * @param config
     * @return
     * @throws Exception
     */

    public static final OutputObject writeEngineConfiguration(WebEngineConfiguration config)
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
        // The WebEngines wrapper is written even when the configuration has no engines.
        eWebEngines = doc.createElement("WebEngines");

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
            // The schema path comes from WebEngineLoader for the configuration's environment.
            SchemaTools.validateXML(WebEngineLoader.getSchemaPath(config.getEnvironment()), data);
        } catch (Exception ex) {
            // Any failure in the lookup or the validation is rethrown as a generic exception that
            // keeps the caught one as its cause, so no OutputObject is produced.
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

    private static final Element[] writeWebEnginesGroup(Document doc, WebEngine[] engines) throws Exception {
        ArrayList<Element> elements = new ArrayList<Element>();
        Element eEngine;
        Element ePhoenixPath;
        Element eEndpoint;
        Element ePreferredResponse;
        PhoenixPropertiesObject properties;
        Element ePhoenixProperties;
        Element eProperty;
        PhoenixDataObject[] phoenixData;
        PhoenixDataObject pdo;

        Element eAdditionalData;
        AdditionalDataObject[] additionalData;
        AdditionalDataObject ado;
        Element eField;

        Element eCompression;
        Element eMinimumSize;

        // One WebEngine element per engine, in array order.
        for (WebEngine engine : engines) {
            eEngine = doc.createElement("WebEngine");
            eEngine.setAttribute("Name", engine.getName());
            eEngine.setAttribute("Type", engine.getType());
            eEngine.setAttribute("SubType", engine.getSubType());
            // Enabled is written as "true" or "false".
            eEngine.setAttribute("Enabled", Boolean.toString(engine.isEnabled()));

            // Children are appended in a fixed order: PhoenixPath, Endpoint, PreferredResponse,
            // PhoenixProperties, Compression. The schema check runs on this structure, so
            // reordering these steps can fail validation.
            ePhoenixPath = doc.createElement("PhoenixPath");
            ePhoenixPath.setTextContent(engine.getPhoenixPath());
            eEngine.appendChild(ePhoenixPath);

            eEndpoint = doc.createElement("Endpoint");
            eEndpoint.setTextContent(engine.getEndpoint());
            eEngine.appendChild(eEndpoint);

            ePreferredResponse = doc.createElement("PreferredResponse");
            ePreferredResponse.setTextContent(engine.getPreferredResponse());
            eEngine.appendChild(ePreferredResponse);

            // Both the Property list and the AdditionalData fields are read from this one
            // properties object.
            properties = engine.getPhoenixProperties();

            ePhoenixProperties = doc.createElement("PhoenixProperties");

            phoenixData = properties.getPhoenixData();
            // Each name/value pair becomes one Property element, in array order.
            for (PhoenixDataObject phoenixDataItems : phoenixData) {
                pdo = phoenixDataItems;
                eProperty = doc.createElement("Property");
                eProperty.setAttribute("Name", pdo.getName());
                eProperty.setAttribute("Value", pdo.getValue());
                ePhoenixProperties.appendChild(eProperty);
            }

            // AdditionalData is created even with no fields. It is appended after the loop, so it
            // always follows every Property element.
            eAdditionalData = doc.createElement("AdditionalData");
            additionalData = properties.getAdditionalData();
            for (AdditionalDataObject additionalDataItems : additionalData) {
                ado = additionalDataItems;
                eField = doc.createElement("Field");

                String src = ado.getSource();
                String val = ado.getValue();

                // Id is always set; at most one of Source or Value follows.
                eField.setAttribute("Id", ado.getName());

                // A non-blank source wins over the value, and blank means empty after trim. Source
                // "a" with value "b" gives Source="a" only, source "  " with value "b" gives
                // Value="b", and both blank gives a Field with Id alone.
                if (src != null && src.trim().length() > 0) {
                    eField.setAttribute("Source", src);
                } else if (val != null && val.trim().length() > 0) {
                    eField.setAttribute("Value", val);
                }

                // The Field is appended in every case, even when it carries only Id.
                eAdditionalData.appendChild(eField);
            }
            ePhoenixProperties.appendChild(eAdditionalData);
            eEngine.appendChild(ePhoenixProperties);

            eCompression = doc.createElement("Compression");
            eMinimumSize = doc.createElement("MinimumSize");
            // The minimum size is written in decimal inside Compression/MinimumSize, so 1024
            // becomes "1024".
            eMinimumSize.setTextContent(Integer.toString(engine.getMinimumSizeForCompression()));
            eCompression.appendChild(eMinimumSize);
            eEngine.appendChild(eCompression);

            elements.add(eEngine);
        }

        Element[] array = new Element[elements.size()];
        elements.toArray(array);
        return array;
    }

    public static void main(String[] args) {
        try {
            // The first argument selects the environment, and "rhb" is used when none is given.
            WebEngineConfiguration config = WebEngineLoader.loadEngineConfiguration(args.length > 0 ? args[0] : "rhb");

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
