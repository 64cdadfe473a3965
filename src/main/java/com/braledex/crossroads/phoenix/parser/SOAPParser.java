/*
 * Turns a SOAP request held as bytes into the parser's key/value store, with XMLParser building
 * the element tree and parseElement walking root, Body, the first child of Body, and then request.
 * Client fields from requestControl go into a ControlObject read back through getControlObject.
 * Leaves of requestHeader go through setHeader. requestBody content goes through set, under
 * slash-joined keys built by the requestSubBody loop and by parseCustomElement. All of this runs
 * inside the constructor, so an instance is either fully populated or its construction throws.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.ControlObject;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.ArrayList;

public class SOAPParser extends ParserAbstract {
	
	/**
	 * Filled only from requestControl children during construction; it keeps its initial state
	 * when the request has no requestControl node.
	 */
	private ControlObject co = new ControlObject();

	public SOAPParser(byte[] bdata) throws Exception {
		this(bdata, null);
	}

	/**
	 * Parsing happens here, so a missing request element surfaces as an exception from the
	 * constructor; fmt_def goes both to the superclass and to the XML parser.
	 */
	public SOAPParser(byte[] bdata, FormatDefinition fmt_def) throws Exception {
		super("SOAP", fmt_def);

		XMLParser xml = new XMLParser(bdata, fmt_def);
		parseElement(xml.getRootElement());
	}
	
	private final void parseElement(XMLElement eRoot) throws Exception {
		String prefix_node_ns = null;
		String prefix_elem_ns = null;
		
		// The root's own prefix, e.g. soapenv from soapenv:Envelope, is used only to locate Body;
		// the nodes below Body use the prefix of Body's first child instead, since the two can
		// differ.
		String node_ns = eRoot.getName();
		int prefixIndex = node_ns.indexOf(":");
		if (prefixIndex >= 0) { prefix_node_ns = node_ns.substring(0,prefixIndex).trim(); }
		
		// Get 'Body' Node
		String body = (prefix_node_ns == null) ? "Body" : prefix_node_ns + ":" + "Body";
		XMLElement eBody = eRoot.getChild(body);
		
		// Get the first child of 'Body'
		XMLElement eChild = eBody.getChild(0);

		// Only the first child of Body is examined; its prefix, e.g. ns from ns:process, is the
		// one tried for request, requestControl, requestHeader, requestBody and requestSubBody.
		String elem_ns = eChild.getName();
		int elemIndex = elem_ns.indexOf(":");
		if (elemIndex >= 0) { prefix_elem_ns = elem_ns.substring(0,elemIndex).trim(); }
		
		// Common node names
		String node_request = (prefix_elem_ns == null) ? "request" : prefix_elem_ns + ":" + "request";
		String node_requestControl = (prefix_elem_ns == null) ? "requestControl" : prefix_elem_ns + ":" + "requestControl";
		// Lookup order for request with prefix abcde is abcde:request, then request, then
		// abc:request; the three-letter retry also rewrites prefix_elem_ns and
		// node_requestControl, so every later lookup and prefix strip uses the shortened prefix.
		XMLElement eRequest = eChild.getChild(node_request);
		// Fall back to the unprefixed name, then to the prefix truncated
		// to 3 letters.
		if (eRequest == null && prefix_elem_ns != null) {
			node_request = "request";
			eRequest = eChild.getChild(node_request);
			if (eRequest == null && prefix_elem_ns != null && prefix_elem_ns.length() > 3) {
				prefix_elem_ns = prefix_elem_ns.substring(0,3);
				node_request = (prefix_elem_ns == null) ? "request" : prefix_elem_ns + ":" + "request";
				node_requestControl = (prefix_elem_ns == null) ? "requestControl" : prefix_elem_ns + ":" + "requestControl";
				eRequest = eChild.getChild(node_request);
			}
		}
		// Without a request element the input is rejected, whichever prefix variants were tried.
		if (eRequest == null) {
			throw new Exception("Not a SOAP message.");
		}
		XMLElement eRequestControl = eRequest.getChild(node_requestControl);
		// requestControl falls back only to the bare name, never to a shortened prefix.
		if (eRequestControl == null && prefix_elem_ns != null) {
			node_requestControl = "requestControl";
			eRequestControl = eRequest.getChild(node_requestControl);
		}
		// Get Client details from 'requestControl' if existing.
		if (eRequestControl != null) {
			ArrayList<XMLElement> eValuesHead = eRequestControl.getChildren();
			for (XMLElement eValue: eValuesHead) {
				// Matching by suffix accepts both prefixed and bare names, e.g. ns:cl_ip and
				// cl_ip; children with any other name are ignored.
				if (eValue.getName().endsWith("cl_ip"))
					co.setClientIP(eValue.getValue());
				else if (eValue.getName().endsWith("cl_port"))
					co.setClientPort(eValue.getValue());
				else if (eValue.getName().endsWith("cl_ua"))
					co.setClientUserAgent(eValue.getValue());
				else if (eValue.getName().endsWith("cl_tz"))
					co.setClientTimeZone(eValue.getValue());
				else if (eValue.getName().endsWith("cl_gps"))
					co.setClientGPSCoordinate(eValue.getValue());
				else if (eValue.getName().endsWith("cl_uid"))
					co.setClientUniqueID(eValue.getValue());
				else if (eValue.getName().endsWith("cl_dev"))
					co.setClientDevice(eValue.getValue());
			}
		}
		// Retrieve parameters from 'requestHeader'.
		String node_requestHeader = (prefix_elem_ns == null) ? "requestHeader" : prefix_elem_ns + ":" + "requestHeader";
		XMLElement eRequestHead = eRequest.getChild(node_requestHeader);
		if (eRequestHead == null && prefix_elem_ns != null) {
			node_requestHeader = "requestHeader";
			eRequestHead = eRequest.getChild(node_requestHeader);
		}
		if (eRequestHead != null) {
			ArrayList<XMLElement> eValuesHead = eRequestHead.getChildren();
			for (XMLElement eValue: eValuesHead) {
				String key = eValue.getName();
				// Header keys drop the prefix by keeping the text after the first colon; a name
				// without a colon stays whole because indexOf returns -1, giving substring(0).
				if (prefix_elem_ns != null) {
					key = key.substring(key.indexOf(":")+1);
				}
				this.setHeader(key, eValue.getValue(), null);
			}
		}
		// Retrieve parameters from 'requestBody'.
		// Note that there may be multiple instances of 'requestSubBody' within
		// 'requestBody' node; when there is more than one, their field values
		// are differentiated by an occurrence index, like:
		// "<requestSubBody>/<field name>_@<index>"
		String node_requestBody = (prefix_elem_ns == null) ? "requestBody" : prefix_elem_ns + ":" + "requestBody";
		XMLElement eRequestBody = eRequest.getChild(node_requestBody);
		if (eRequestBody == null && prefix_elem_ns != null) {
			node_requestBody = "requestBody";
			eRequestBody = eRequest.getChild(node_requestBody);
		}
		if (eRequestBody != null) {
			// Generic fields in 'requestBody' node
			ArrayList<XMLElement> eValuesBody = eRequestBody.getChildren();
			for (XMLElement eValue: eValuesBody) {
				// Only leaf children are stored here, keyed by their bare name; children with
				// their own children are handled by the recursive pass further down.
				if (!eValue.hasChild()) {
					String key = eValue.getName();
					if (prefix_elem_ns != null) {
						key = key.substring(key.indexOf(":")+1);
					}
					this.set(key, eValue.getValue(), null);
				}
			}
			// Check for 'requestSubBody' instances...
			String node_requestSubBody = (prefix_elem_ns == null) ? "requestSubBody" : prefix_elem_ns + ":" + "requestSubBody";
			ArrayList<XMLElement> eRequestSubBodys = eRequestBody.getChildren(node_requestSubBody);
			// A null result from getChildren(name) triggers the same bare-name retry used for the
			// single nodes.
			if (eRequestSubBodys == null && prefix_elem_ns != null) {
				node_requestSubBody = "requestSubBody";
				eRequestSubBodys = eRequestBody.getChildren(node_requestSubBody);
			}
			if (eRequestSubBodys != null && eRequestSubBodys.size() > 0) {
				int occur = 0;
				for (XMLElement eRequestSubBody: eRequestSubBodys) {
					if (eRequestSubBody != null) {
						ArrayList<XMLElement> eValuesSubBody = eRequestSubBody.getChildren();
						for (XMLElement eValue: eValuesSubBody) {
							if (!eValue.hasChild()) {
								// As there can be multiple instances of 'requestSubBody',
								// we need to differentiate them with the occurrence ID.
								String key = null;
								String subName = eRequestSubBody.getName();
								String fieldName = eValue.getName();
								if (prefix_elem_ns != null) {
									subName = subName.substring(subName.indexOf(":")+1);
									fieldName = fieldName.substring(fieldName.indexOf(":")+1);
								}
								// The occurrence suffix is added only when two or more
								// requestSubBody nodes exist: with one, a field amount becomes
								// requestSubBody/amount; with two, requestSubBody/amount_@0 and
								// requestSubBody/amount_@1.
								if (eRequestSubBodys.size() > 1) {
									key = subName + "/" + fieldName + "_@" + Integer.toString(occur);
								} else {
									key = subName + "/" + fieldName;
								}
								this.set(key, eValue.getValue(), null);
							}
						}
					}
					// Counted for null entries too, so each index matches the node's position in
					// the list.
					occur ++;
				}
			}
			// Take care of the other fields, including nested ones
			ArrayList<XMLElement> eOthers = eRequestBody.getChildren();
			for (XMLElement eOther: eOthers) {
				// requestSubBody nodes were handled above and are skipped by name suffix; leaf
				// children pass through here again and are set under the same key as in the first
				// loop.
				if (eOther.getName().endsWith("requestSubBody")) continue;
				String key = eOther.getName();
				if (prefix_elem_ns != null) {
					key = key.substring(key.indexOf(":")+1);
				}
				parseCustomElement(prefix_elem_ns, key, eOther);
			}
		}
	}
	
	/**
	 * Descends depth first, appending each bare child name to the path, and stores only leaves:
	 * ns:addr containing ns:city with value X yields the key addr/city.
	 */
	private final void parseCustomElement(String prefix_elem_ns, String path, XMLElement eElem) throws Exception {
		if (eElem.hasChild()) {
			ArrayList<XMLElement> eChildren = eElem.getChildren();
			for (XMLElement eChild: eChildren) {
				String key = eChild.getName();
				if (prefix_elem_ns != null) {
					key = key.substring(key.indexOf(":")+1);
				}
				parseCustomElement(prefix_elem_ns, path + "/" + key,eChild);
			}
		} else
			this.set(path, eElem.getValue(), null);
	}
	
	/**
	 * Returns the instance filled during construction, not a copy, so every caller sees the same
	 * object.
	 */
	public final ControlObject getControlObject() {
		return co;
	}
	
}
