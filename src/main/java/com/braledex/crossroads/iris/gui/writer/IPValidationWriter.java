/*
 * Builds the XML text for an IP validation configuration, checks it against the schema for the
 * configuration's environment and returns it wrapped in an OutputObject.
 * writeIPValidationConfiguration creates a document with an Iris root and asks
 * writeIPValidationList for one IPValidation element per list. It then indents and serializes the
 * document to bytes, passes those bytes through a StringTools text round trip and validates them.
 * The OutputObject is built only after validation succeeds. main drives the same path from the
 * command line and hands the result to OutputToFile.
 */
package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.gui.loader.IPValidationLoader;
import com.braledex.crossroads.iris.gui.objects.IPValidationConfiguration;
import com.braledex.crossroads.iris.gui.objects.IPValidationList;
import com.braledex.crossroads.iris.gui.objects.IPValidationObject;
import com.braledex.crossroads.iris.gui.objects.OutputObject;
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

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IPValidationWriter {
    /**
     * This creates the XML file.
     * 
     * @param config
     * @return
     * @throws Exception
     */

    public static final OutputObject writeIPValidationConfiguration(IPValidationConfiguration config)
            throws Exception {
        // Taken first so the elapsed time stored in the OutputObject covers building, serializing
        // and validating.
        long start = System.currentTimeMillis();
        Element[] eValids;
        Element eIris;

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document doc = builder.newDocument();

        eIris = doc.createElement("Iris");

        // The IPValidation elements go directly under Iris, with no wrapper element between them.
        eValids = writeIPValidationList(doc, config.getIPValidationList());
        for (Element eValid : eValids) {
            eIris.appendChild(eValid);
        }

        Comment cValids = doc.createComment("Parameters restricting TCP/IP clients");
        // Places the comment ahead of the first IPValidation. With no lists the reference node is
        // null, so insertBefore appends the comment and it becomes the only child of Iris.
        eIris.insertBefore(cValids, eValids.length > 0 ? eValids[0] : null);
        doc.appendChild(eIris);
        doc.setXmlStandalone(true);

        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets three spaces per nesting level; the INDENT flag on the line above is what turns
        // indenting on.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

        DOMSource source = new DOMSource(doc);
        // 12 KB is only the starting capacity; the buffer grows when the document is larger.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(12 * 1024);
        StreamResult output = new StreamResult(stream);
        transformer.transform(source, output);
        byte[] data = stream.toByteArray();

        stream = null;
        output = null;
        doc = null;
        source = null;
        transformer = null;
        factory = null;

        // The serialized bytes are converted to text and back through StringTools, and the
        // converted bytes, not the transformer's, are the ones validated and returned.
        String text = StringTools.toString(data);
        data = StringTools.toByteArray(text);

        // finally we are going to test the file to see if it conforms with the XSD
        try {
            // The schema path comes from IPValidationLoader for the configuration's environment.
            SchemaTools.validateXML(IPValidationLoader.getSchemaPath(config.getEnvironment()), data);
        } catch (Exception ex) {
            // Anything thrown while getting the schema path or validating is rethrown as one
            // generic exception, with the caught exception kept as its cause. No OutputObject is
            // built in that case.
            throw new Exception("Invalid file format.", ex);
        }

        return new OutputObject(config.getEnvironment(), config.getPath(), data, System.currentTimeMillis()
                - start);
    }

    /**
     * This creates all the IPValidationLists.
     * 
     * @param doc
     * @param validations
     * @return
     */

    public static final Element[] writeIPValidationList(Document doc, IPValidationList[] validations)
            throws Exception {
        ArrayList<Element> elements = new ArrayList<Element>();
        Element eIPValidation;

        // Each list becomes one IPValidation element, in array order. An empty array gives an
        // empty result, and the caller then writes only the comment under Iris.
        for (IPValidationList valid : validations) {
            eIPValidation = doc.createElement("IPValidation");
            eIPValidation.setAttribute("Id", valid.getName());
            // Boolean.toString writes "true" or "false".
            eIPValidation.setAttribute("Enabled", Boolean.toString(valid.isEnabled()));

            // IPv4 and IPv6 children are always created, even for a list with no rules, so every
            // IPValidation carries both, in that order.
            Element eIPv4 = doc.createElement("IPv4");

            IPValidationObject[] ipv4s = valid.getIPv4ValidationList();
            for (IPValidationObject ipv4 : ipv4s) {
                Element e = null;
                // Allowed rules become Allow and the rest Deny. Both carry Start and End exactly
                // as the object returns them, and rule order follows the array.
                if (ipv4.isAllowed()) {
                    e = doc.createElement("Allow");
                } else {
                    e = doc.createElement("Deny");
                }
                e.setAttribute("Start", ipv4.getIPStartRange());
                e.setAttribute("End", ipv4.getIPEndRange());
                eIPv4.appendChild(e);
            }

            eIPValidation.appendChild(eIPv4);

            Element eIPv6 = doc.createElement("IPv6");

            IPValidationObject[] ipv6s = valid.getIPv6ValidationList();
            for (IPValidationObject ipv6 : ipv6s) {
                Element e = null;
                if (ipv6.isAllowed()) {
                    e = doc.createElement("Allow");
                } else {
                    e = doc.createElement("Deny");
                }
                e.setAttribute("Start", ipv6.getIPStartRange());
                e.setAttribute("End", ipv6.getIPEndRange());
                eIPv6.appendChild(e);
            }

            eIPValidation.appendChild(eIPv6);

            elements.add(eIPValidation);
        }

        // Copied into a typed array for the caller's for-each loop.
        Element[] array = new Element[elements.size()];
        elements.toArray(array);
        return array;
    }

    public static void main(String[] args) {
        try {
            // The first argument selects the environment, and "rhb" is used when none is given.
            IPValidationConfiguration config = IPValidationLoader.loadIPValidationConfiguration(args.length > 0 ? args[0] : "rhb");

            OutputObject out = writeIPValidationConfiguration(config);

            System.out.println(new String(out.getData()));
            System.out.println(out.getPath());

            // Reached only when validation succeeded, because writeIPValidationConfiguration
            // throws otherwise.
            OutputToFile.writeConfiguration(out);

        } catch (Exception ex) {
            // Errors are printed rather than rethrown, so main returns normally after a failure.
            ex.printStackTrace();
        }
    }

}
