/*
 * Chooses a parser for a format type name, matched case-insensitively, and builds it from the raw
 * bytes and the format definition. The "HashMap" type deserializes the bytes into a string map and
 * hands it to the map overloads, which wrap it in a HashMapParser; this branch ignores the format
 * definition. An unmatched type gives null rather than an exception, so callers must check the
 * result.
 */
package com.braledex.crossroads.phoenix.common;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.parser.CSVParser;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.parser.HashMapParser;
import com.braledex.crossroads.phoenix.parser.ISOParser;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.ParserInterface;
import com.braledex.crossroads.phoenix.parser.SOAPParser;
import com.braledex.crossroads.phoenix.parser.XLSXParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.HashMap;

public class ParserTools {

	/**
	 * Parser of the given format type (the input side of BuilderTools.getBuilder).
	 * @param type format type: CSV/TXT/TEXT, Fixed, HTTP/HttpPost, HashMap (data is a serialized HashMap), ISO, JSON, SOAP, XLSX, XML
	 * @return the parser, null for an unknown type
	 */
	@SuppressWarnings("unchecked")
	public static final ParserInterface getParser(String type, byte[] data, FormatDefinition fmt_def) throws Exception {
		ParserInterface psi = null;
		// CSV, TXT and TEXT all select the same delimited parser. A null type throws
		// NullPointerException here, before any branch is tried.
		if (type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") || type.equalsIgnoreCase("TEXT")) {
			psi = new CSVParser(data, fmt_def);
		} else if (type.equalsIgnoreCase("Fixed")) {
			psi = new FixedLengthParser(data, fmt_def);
		} else if (type.equalsIgnoreCase("HTTP") || type.equalsIgnoreCase("HttpPost")) {
			psi = new HTTPParser(data, fmt_def);
		} else if (type.equalsIgnoreCase("HashMap")) {
			// The cast is unchecked, which is why the annotation is there. Bytes that deserialize
			// to something other than a HashMap fail here with ClassCastException.
			psi = getParser((HashMap<String, String>) SerializeTools.getObject(data));
		} else if (type.equalsIgnoreCase("ISO")) {
			psi = new ISOParser(data, fmt_def);
		} else if (type.equalsIgnoreCase("JSON")) {
			psi = new JSONParser(data, fmt_def);
		} else if (type.equalsIgnoreCase("SOAP")) {
			psi = new SOAPParser(data, fmt_def);
		} else if (type.equalsIgnoreCase("XLSX")) {
			psi = new XLSXParser(data, fmt_def);
		} else if (type.equalsIgnoreCase("XML")) {
			psi = new XMLParser(data, fmt_def);
		}
		// Stays null when no branch matched.
		return psi;
	}

	public static final ParserInterface getParser(HashMap<String, String> hvalues, HashMap<String, FieldDefinition> hfields, boolean mapalias) throws Exception {
		return new HashMapParser(hvalues, hfields, mapalias);
	}

	public static final ParserInterface getParser(HashMap<String, String> hvalues) throws Exception {
		// Shortcut with no field definitions and alias mapping off.
		return new HashMapParser(hvalues, null, false);
	}
}
