/*
 * Picks a new builder for a message type name, compared without regard to case, and builds it from
 * a format definition and a map of mapped values. Only the HttpPost, JSON, KVP and XML builders
 * receive both the empty and alias flags, MT receives only empty, and the rest receive neither.
 */
package com.braledex.crossroads.phoenix.common;

import com.braledex.crossroads.phoenix.builder.BuilderInterface;
import com.braledex.crossroads.phoenix.builder.CSVBuilder;
import com.braledex.crossroads.phoenix.builder.DatasetBuilder;
import com.braledex.crossroads.phoenix.builder.FixedLengthBuilder;
import com.braledex.crossroads.phoenix.builder.HTTPPostBuilder;
import com.braledex.crossroads.phoenix.builder.HashMapBuilder;
import com.braledex.crossroads.phoenix.builder.ISOBuilder;
import com.braledex.crossroads.phoenix.builder.JSONBuilder;
import com.braledex.crossroads.phoenix.builder.KeyValuePairBuilder;
import com.braledex.crossroads.phoenix.builder.MTBuilder;
import com.braledex.crossroads.phoenix.builder.RecordsetBuilder;
import com.braledex.crossroads.phoenix.builder.XMLBuilder;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;

import java.util.HashMap;

public class BuilderTools {

	public static final BuilderInterface getBuilder(String type, FormatDefinition fmt_def, HashMap<String, MappedDefinition> hvalues, boolean empty, boolean alias) throws Exception {
		BuilderInterface bdi = null;
		// CSV, TXT and TEXT all select the same CSVBuilder. A null type throws
		// NullPointerException here, because equalsIgnoreCase is called on it.
		if (type.equalsIgnoreCase("CSV") || type.equalsIgnoreCase("TXT") || type.equalsIgnoreCase("TEXT")) {
			bdi = new CSVBuilder(fmt_def, hvalues);
		} else if (type.equalsIgnoreCase("Dataset")) {
			bdi = new DatasetBuilder(fmt_def, hvalues);
		} else if (type.equalsIgnoreCase("Fixed")) {
			bdi = new FixedLengthBuilder(fmt_def, hvalues);
		} else if (type.equalsIgnoreCase("HttpPost")) {
			bdi = new HTTPPostBuilder(fmt_def, hvalues, empty, alias);
		} else if (type.equalsIgnoreCase("HashMap")) {
			// HashMap is the only type that checks fmt_def: with no format definition, the builder
			// is built from the values alone.
			bdi = fmt_def == null ? new HashMapBuilder(hvalues) : new HashMapBuilder(fmt_def, hvalues);
		} else if (type.equalsIgnoreCase("ISO")) {
			bdi = new ISOBuilder(fmt_def, hvalues);
		} else if (type.equalsIgnoreCase("JSON")) {
			bdi = new JSONBuilder(fmt_def, hvalues, empty, alias);
		} else if (type.equalsIgnoreCase("KVP")) {
			bdi = new KeyValuePairBuilder(fmt_def, hvalues, empty, alias);
		} else if (type.equalsIgnoreCase("MT")) {
			bdi = new MTBuilder(fmt_def, hvalues, empty);
		} else if (type.equalsIgnoreCase("Recordset")) {
			bdi = new RecordsetBuilder(fmt_def, hvalues);
		} else if (type.equalsIgnoreCase("XML")) {
			bdi = new XMLBuilder(fmt_def, hvalues, empty, alias);
		}
		// bdi stays null for any name not matched above, such as "HTTP" or "Binary", and no
		// exception is thrown for an unknown type.
		return bdi;
	}

}
