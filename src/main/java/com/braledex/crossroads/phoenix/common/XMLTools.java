/*
 * Builds a SOAP envelope tree: soap:Envelope holds soap:Body, which holds an ns2-prefixed response
 * element with one child per map entry, its name and value passed through Sanitizer first.
 */
package com.braledex.crossroads.phoenix.common;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class XMLTools {

	public static XMLElement getSOAPResponse(String name, String namespace, LinkedHashMap<String, String> hvalues) {
		// SOAP response root
		XMLElement eRoot = new XMLElement("soap:Envelope");
		eRoot.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");

		XMLElement eBody = new XMLElement("soap:Body");
		XMLElement eResp = new XMLElement("ns2:" + name);
		eResp.setAttribute("xmlns:ns2", namespace);

		// LinkedHashMap iterates in insertion order, so the child elements keep the caller's entry
		// order.
		Iterator<String> ikeys = hvalues.keySet().iterator();
		while (ikeys.hasNext()) {
			String key = ikeys.next();
			String val = hvalues.get(key);

			XMLElement eData = new XMLElement(Sanitizer.sanitizeNode(key), Sanitizer.sanitizeXMLValue(val));
			eResp.setChild(eData);
		}

		eBody.setChild(eResp);
		eRoot.setChild(eBody);

		return eRoot;
	}
}
