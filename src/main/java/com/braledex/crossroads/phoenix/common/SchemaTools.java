package com.braledex.crossroads.phoenix.common;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML Schema (XSD) validation of configuration files
 */
public final class SchemaTools {

	private SchemaTools() {
	}

	/**
	 * Validates an XML document against an XSD file
	 * @param xsdPath path of the XSD file
	 * @param xml the XML document
	 * @throws Exception listing every validation error (line, column, reason) when the document is invalid
	 */
	public static final void validateXML(String xsdPath, byte[] xml) throws Exception {
		final StringBuilder errors = new StringBuilder();
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(xsdPath)).newValidator();
		validator.setErrorHandler(new ErrorHandler() {
			// Warnings are ignored and never make a document invalid.
			public void warning(SAXParseException ex) {
			}

			// Schema violations are collected rather than thrown, so validation runs on and one
			// exception can list all of them.
			public void error(SAXParseException ex) {
				errors.append("\r\nline ").append(ex.getLineNumber()).append(", column ").append(ex.getColumnNumber()).append(": ").append(ex.getMessage());
			}

			// A fatal error (malformed XML) ends validation at once and propagates as the
			// SAXParseException itself, so none of the errors collected so far are reported.
			public void fatalError(SAXParseException ex) throws SAXException {
				throw ex;
			}
		});
		validator.validate(new StreamSource(new ByteArrayInputStream(xml)));
		// No exception at all means the document conforms; the collected text begins with a line
		// break for each error.
		if (errors.length() > 0) {
			throw new Exception("XML does not conform to " + xsdPath + ":" + errors);
		}
	}
}
