/*
 * Converts an XML message map into JSON bytes. The root element becomes a named object holding its
 * Id and a Fields array with one object per Field child. Output is built by calling open, pair and
 * close methods on a JSONTools builder in nesting order.
 */
package com.braledex.crossroads.phoenix.common;

import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class ConvertMessageMapXMLToJSON {

	public static final byte[] getJSON(byte[] xml) throws Exception {
		XMLParser xmlp = new XMLParser(xml);
		
		JSONTools jsonb = new JSONTools();
		// This unnamed outer object wraps the root-named object, so three closes are needed at the
		// end.
		jsonb.openGroup();
		XMLElement eRoot = xmlp.getRootElement();
		jsonb.openGroup(eRoot.getName());
		
		String id = null;
		id = eRoot.getAttribute("Id");
		jsonb.appendPair("Id", id, false);

		ArrayList<XMLElement> eFields = eRoot.getChildren("Field");
		jsonb.openDataGroup("Fields");
		for (int i = 0; i < eFields.size(); i++) {
			XMLElement eField = eFields.get(i);
			jsonb.openGroup();
			id = eField.getAttribute("Id");
			// A missing attribute defaults to empty text, or to 0 for Length and Decimal and false
			// for Secure.
			id = id != null ? id :  "";
			String type = eField.getAttribute("Type");
			type = type != null ? type :  "";
			String length = eField.getAttribute("Length");
			length = length != null ? length :  "0";
			String decimal = eField.getAttribute("Decimal");
			decimal = decimal != null ? decimal :  "0";
			String alias = eField.getAttribute("Alias");
			alias = alias != null ? alias :  "";
			String description = eField.getAttribute("Description");
			description = description != null ? description :  "";
			String usage = eField.getAttribute("Usage");
			usage = usage != null ? usage :  "";
			String secure = eField.getAttribute("Secure");
			secure = secure != null ? secure :  "false";
			
			jsonb.appendPair("Id", id, false);
			jsonb.appendPair("Type", type, false);
			// A non-numeric Length or Decimal makes parseInt throw NumberFormatException, which
			// ends the method.
			jsonb.appendPair("Length", Integer.parseInt(length), false);
			jsonb.appendPair("Decimal", Integer.parseInt(decimal), false);
			jsonb.appendPair("Alias", Sanitizer.sanitizeJSONValue(alias), false);
			jsonb.appendPair("Description", Sanitizer.sanitizeJSONValue(description), false);
			jsonb.appendPair("Usage", Sanitizer.sanitizeJSONValue(usage), false);
			jsonb.appendPair("Secure", secure, true);
			
			// The argument is true only for the last field: with 3 fields, only at i=2.
			jsonb.closeGroup(i+1 == eFields.size());
		}
		// Closes run in reverse of opening order: Fields array, root-named object, then outer
		// object.
		jsonb.closeDataGroup(true);
		jsonb.closeGroup(true);
		jsonb.closeGroup(true);
		return StringTools.toByteArray(jsonb.getString());
	}
}
