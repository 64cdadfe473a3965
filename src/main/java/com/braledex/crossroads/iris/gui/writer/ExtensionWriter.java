/*
 * Serializes an ExtensionConfiguration into XML bytes. Each Extension becomes a MIME element with
 * Extension and Type attributes, placed inside Iris/MIMES. The document goes through the same
 * indentation, String round trip, schema check and OutputObject wrapping as the other writers,
 * using the schema ExtensionLoader gives for the environment.
 */
package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.gui.loader.ExtensionLoader;
import com.braledex.crossroads.iris.gui.objects.Extension;
import com.braledex.crossroads.iris.gui.objects.ExtensionConfiguration;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtensionWriter {
	public ExtensionWriter() {
	}

	public static final OutputObject writeExtensionConfiguration(ExtensionConfiguration config) throws Exception {
		long start = System.currentTimeMillis();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Element eIris = doc.createElement("Iris");

		// The MIMES wrapper is always written, even when there are no extensions to put in it.
		Element eExtensions = doc.createElement("MIMES");
		Element[] extensionElements = writeExtensionGroup(doc, config.getExtensions());
		for (Element eExt : extensionElements)
			eExtensions.appendChild(eExt);
		eIris.appendChild(eExtensions);

		doc.appendChild(eIris);
		doc.setXmlStandalone(true);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

		DOMSource dom = new DOMSource(doc);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(12 * 1024);

		StreamResult outp = new StreamResult(baos);
		t.transform(dom, outp);

		byte[] bdata = baos.toByteArray();
		baos = null;
		outp = null;
		doc = null;
		dom = null;
		t = null;
		tf = null;

		String sdata = StringTools.toString(bdata);
		bdata = StringTools.toByteArray(sdata);

		try {
			// A validation error is rethrown as "Invalid file format." with its cause, so invalid
			// data never reaches an OutputObject.
			SchemaTools.validateXML(ExtensionLoader.getSchemaPath(config.getEnvironment()), bdata);
		} catch (Exception ex) {
			throw new Exception("Invalid file format.", ex);
		}

		// The last argument is the elapsed milliseconds since start.
		return new OutputObject(config.getEnvironment(), config.getPath(), bdata, System.currentTimeMillis() -
				start);
	}

	/**
	 * Input order is kept, and duplicate extensions are written as given; nothing here checks or
	 * merges them.
	 */
	private static final Element[] writeExtensionGroup(Document doc, Extension[] extensions) throws Exception {
		ArrayList<Element> elements = new ArrayList<Element>();
		for (Extension extension : extensions) {
			Element eExtension = doc.createElement("MIME");
			eExtension.setAttribute("Extension", extension.getExtension());
			eExtension.setAttribute("Type", extension.getType());

			elements.add(eExtension);
		}

		Element[] elementArray = new Element[elements.size()];
		elements.toArray(elementArray);
		return elementArray;
	}

	public static void main(String[] args) {
		try {
			// Uses "dev" when no environment argument is given, then prints the data and path and
			// writes the file; exceptions are printed only.
			ExtensionConfiguration config = ExtensionLoader.loadExtensionConfiguration(args.length > 0 ? args[0] : "dev");
			OutputObject out = writeExtensionConfiguration(config);
			System.out.println(new String(out.getData()));
			System.out.println(out.getPath());
			OutputToFile.writeConfiguration(out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
