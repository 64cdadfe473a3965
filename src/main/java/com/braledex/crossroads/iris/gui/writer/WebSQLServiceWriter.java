/*
 * Serializes a WebSQLServiceConfiguration into an indented XML document rooted at
 * Iris/WebSQLServices, checks it against the schema the loader gives for the configuration's
 * environment, and wraps the bytes in an OutputObject. writeServiceConfiguration owns the document
 * and serialization, and it asks writeWebServicesGroup for one WebSQLService element per service.
 * Validation runs only after the whole document is serialized, so a schema failure yields an
 * exception and no output. main loads one environment's configuration, writes it, prints the XML
 * and the path, and passes the result to OutputToFile.
 */
package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.gui.loader.WebSQLServiceLoader;
import com.braledex.crossroads.iris.gui.objects.OutputObject;
import com.braledex.crossroads.iris.gui.objects.WebSQLService;
import com.braledex.crossroads.iris.gui.objects.WebSQLServiceConfiguration;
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

public class WebSQLServiceWriter {
   

    /**
     * The time captured in start spans building, serializing and validating, and the difference
     * becomes the elapsed milliseconds stored in the returned OutputObject.
     */
    public static final OutputObject writeServiceConfiguration(WebSQLServiceConfiguration config) throws Exception {
        long start = System.currentTimeMillis();
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.newDocument();

        Element eIris = doc.createElement("Iris");
            Element eWebServices = doc.createElement("WebSQLServices");
                // Elements are appended in the order of the services array, so the output keeps
                // the configuration's order.
                Element[] webServiceElements = writeWebServicesGroup(doc, config.getWebServices());
                for (Element eWeb : webServiceElements) {
                    eWebServices.appendChild(eWeb);
                }
            eIris.appendChild(eWebServices);
        doc.appendChild(eIris);
        doc.setXmlStandalone(true);
        
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = tf.newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // This output property is read by the Apache-derived transformer in the JDK and sets three
        // spaces per nesting level alongside INDENT.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
        DOMSource dom = new DOMSource(doc);
        // 12288 is only the starting capacity, and the stream grows as needed, so larger documents
        // are still written in full.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(12288);
        StreamResult outp = new StreamResult(baos);
        t.transform(dom, outp);
        byte[] bdata = baos.toByteArray();
        // Clearing these references lets the DOM and transformer objects become unreachable before
        // validation, which needs only bdata.
        baos = null;
        outp = null;
        doc = null;
        dom = null;
        t = null;
        tf = null;

        // The bytes go through StringTools to a String and back, and the result of that round trip
        // is what gets validated and returned.
        String sdata = StringTools.toString(bdata);
        bdata = StringTools.toByteArray(sdata);

        //validate formatting
        try {
            // The schema path comes from the loader by environment, so writer and loader use the
            // same schema for a given environment.
            SchemaTools.validateXML(WebSQLServiceLoader.getSchemaPath(config.getEnvironment()), bdata);
        } catch (Exception ex) {
            // The schema error is kept as the cause, so its detail is still available to callers.
            throw new Exception("Invalid file format.", ex);
        }

        return new OutputObject(config.getEnvironment(), config.getPath(), bdata, System.currentTimeMillis() - start);
    }

    /**
     * Returns detached elements created from doc for the caller to append, with children in the
     * order MessageMapName, Statement, AdditionalData, WebSQLEngines, and the later validation
     * checks this layout.
     */
    private static final Element[] writeWebServicesGroup(Document doc, WebSQLService[] services) throws Exception {
        ArrayList<Element> elements = new ArrayList<Element>();
        for (WebSQLService service : services) {
            Element eService = doc.createElement("WebSQLService");
                eService.setAttribute("Name", service.getName());
                eService.setAttribute("Enabled", Boolean.toString(service.isEnabled()));
                Element eMessageMapName = doc.createElement("MessageMapName");
                    eMessageMapName.setTextContent(service.getMessageMap());
                eService.appendChild(eMessageMapName);
                Element eStatement = doc.createElement("Statement");
                    eStatement.setTextContent(service.getSQLStatement());
                    // The SQL text becomes the element's content, while its type is stored as an
                    // attribute.
                    eStatement.setAttribute("Type", service.getSQLStatementType());
                eService.appendChild(eStatement);
                Element eAdditionalData = doc.createElement("AdditionalData");
                    for (AdditionalDataObject ado : service.getAdditionalData()) {
                        Element eField = doc.createElement("Field");
                            eField.setAttribute("Id", ado.getName());
                            // A Field gets either Source or Value, never both: a non-blank source
                            // wins, but a source of "  " trims to length 0, so Value is written
                            // instead.
                            if (ado.getSource() != null && ado.getSource().trim().length() > 0) {
                                eField.setAttribute("Source", ado.getSource());
                            } else {
                                eField.setAttribute("Value", ado.getValue());
                            }
                        eAdditionalData.appendChild(eField);
                    }
                eService.appendChild(eAdditionalData);
                Element eWebEngines = doc.createElement("WebSQLEngines");
                    // An empty engines array still produces an empty WebSQLEngines element.
                    for (String engine : service.getAllowedEngines()) {
                        Element eWebEngine = doc.createElement("WebSQLEngine");
                            eWebEngine.setAttribute("Name", engine);
                        eWebEngines.appendChild(eWebEngine);
                    }
                eService.appendChild(eWebEngines);
            elements.add(eService);
        }

        Element[] elementArray = new Element[elements.size()];
        elements.toArray(elementArray);
        return elementArray;
    }

    public static void main(String[] args) {
        try {
            // When no argument is given, the environment defaults to "rhb".
            WebSQLServiceConfiguration config = WebSQLServiceLoader.loadServiceConfiguration(args.length > 0 ? args[0] : "rhb");
            OutputObject out = WebSQLServiceWriter.writeServiceConfiguration(config);
            // new String decodes with the platform default charset, so the printed text can differ
            // from the bytes that are written.
            System.out.println(new String(out.getData()));
            System.out.println(out.getPath());
            OutputToFile.writeConfiguration(out);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
   
}
