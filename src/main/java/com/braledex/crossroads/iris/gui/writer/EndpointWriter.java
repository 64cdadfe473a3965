/*
 * Serializes an EndpointsConfiguration into XML bytes. writeEndpointGroup builds one Endpoint
 * element per configured endpoint, and these are placed under Iris/Endpoints. The tree is indented
 * by three spaces and round-tripped through a String with StringTools. It is then validated
 * against the schema EndpointLoader gives for the environment, and returned with its path and
 * build time in an OutputObject. No XML comments or extra line breaks are added.
 */
package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.gui.loader.EndpointLoader;
import com.braledex.crossroads.iris.gui.objects.Endpoint;
import com.braledex.crossroads.iris.gui.objects.EndpointsConfiguration;
import com.braledex.crossroads.iris.gui.objects.OutputObject;
import com.braledex.crossroads.iris.gui.objects.Remote;
import com.braledex.crossroads.iris.gui.objects.RetrievalKey;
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

public class EndpointWriter {
	public EndpointWriter() {
	}

	public static final OutputObject writeEndpointConfiguration(EndpointsConfiguration config) throws Exception {
		long start = System.currentTimeMillis();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Element eIris = doc.createElement("Iris");

		// The Endpoints wrapper is always written; with an empty endpoints array it simply has no
		// children.
		Element eEndpoints = doc.createElement("Endpoints");
		Element[] endpointElements = writeEndpointGroup(doc, config.getEndpoints());
		for (Element eEndp : endpointElements)
			eEndpoints.appendChild(eEndp);
		eIris.appendChild(eEndpoints);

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
		// Only a conversion to String and back; the text is not otherwise changed, and these bytes
		// are what is validated and returned.
		bdata = StringTools.toByteArray(sdata);

		try {
			// Any validation error is rethrown as "Invalid file format." with the original as its
			// cause, so no OutputObject is returned for data that fails.
			SchemaTools.validateXML(EndpointLoader.getSchemaPath(config.getEnvironment()), bdata);
		} catch (Exception ex) {
			throw new Exception("Invalid file format.", ex);
		}

		// The final argument is elapsed milliseconds from start, including validation.
		return new OutputObject(config.getEnvironment(), config.getPath(), bdata, System.currentTimeMillis()
				- start);
	}

	/**
	 * Children are written in a fixed sequence: all Remote elements first, then LocalIp,
	 * LocalPort, FailFast, SSL, InitialType, InitialLength, AllowZeroEcho and Retrieval.
	 * Reordering these appends changes the document that the schema check sees.
	 */
	private static final Element[] writeEndpointGroup(Document doc, Endpoint[] endpoints) throws Exception {
		ArrayList<Element> elements = new ArrayList<Element>();
		for (Endpoint endpoint : endpoints) {
			Element eEndpoint = doc.createElement("Endpoint");
			eEndpoint.setAttribute("Name", endpoint.getName());
			eEndpoint.setAttribute("Type", endpoint.getType());
			eEndpoint.setAttribute("Enabled", Boolean.toString(endpoint.isEnabled()));

			// Each remote target yields one Remote element with RemoteIp and RemotePort children;
			// an empty array writes none.
			for (Remote remote : endpoint.getRemote()) {
				Element eRemote = doc.createElement("Remote");

				Element eRemoteIp = doc.createElement("RemoteIp");
				eRemoteIp.setTextContent(remote.getRemoteIP());
				eRemote.appendChild(eRemoteIp);

				Element eRemotePort = doc.createElement("RemotePort");
				eRemotePort.setTextContent(Integer.toString(remote.getRemotePort()));
				eRemote.appendChild(eRemotePort);

				eEndpoint.appendChild(eRemote);
			}

			Element eLocalIp = doc.createElement("LocalIp");
			eLocalIp.setTextContent(endpoint.getLocalIP());
			eEndpoint.appendChild(eLocalIp);

			Element eLocalPort = doc.createElement("LocalPort");
			eLocalPort.setTextContent(Integer.toString(endpoint.getLocalPort()));
			eEndpoint.appendChild(eLocalPort);

			Element eFailFast = doc.createElement("FailFast");
			eFailFast.setTextContent(Boolean.toString(endpoint.isFailFast()));
			eEndpoint.appendChild(eFailFast);

			Element eSSL = doc.createElement("SSL");
			// Here SSL is a single "true" or "false" text value, unlike the nested SSL block in
			// the server configuration.
			eSSL.setTextContent(Boolean.toString(endpoint.isSSL()));
			eEndpoint.appendChild(eSSL);

			Element eInitialType = doc.createElement("InitialType");
			eInitialType.setTextContent(Integer.toString(endpoint.getInitialType()));
			eEndpoint.appendChild(eInitialType);

			Element eInitialLength = doc.createElement("InitialLength");
			eInitialLength.setTextContent(Integer.toString(endpoint.getInitialLength()));
			eEndpoint.appendChild(eInitialLength);

			Element eAllowZeroEcho = doc.createElement("AllowZeroEcho");
			eAllowZeroEcho.setTextContent(Boolean.toString(endpoint.isAllowZeroLengthEcho()));
			eEndpoint.appendChild(eAllowZeroEcho);

			RetrievalKey retrievalKey = endpoint.getRetrievalKey();
			Element eRetrievalKey = doc.createElement("Retrieval");
			// The retrieval key is dereferenced directly, so every endpoint must supply one; its
			// position and codepage become attributes.
			eRetrievalKey.setAttribute("Position", Integer.toString(retrievalKey.getPosition()));
			eRetrievalKey.setAttribute("Codepage", retrievalKey.getCodepage());
			eEndpoint.appendChild(eRetrievalKey);

			elements.add(eEndpoint);
		}
		Element[] elementArray = new Element[elements.size()];
		elements.toArray(elementArray);
		return elementArray;
	}

	/**
	 * Defaults to the environment "rhb" when no argument is given. It prints the data and path,
	 * writes the file through OutputToFile, and prints any exception without rethrowing.
	 */
	public static void main(String[] args) {
		try {
			EndpointsConfiguration config = EndpointLoader.loadEndpointConfiguration(args.length > 0 ? args[0] : "rhb");
			OutputObject out = writeEndpointConfiguration(config);
			System.out.println(new String(out.getData()));
			System.out.println(out.getPath());
			OutputToFile.writeConfiguration(out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
