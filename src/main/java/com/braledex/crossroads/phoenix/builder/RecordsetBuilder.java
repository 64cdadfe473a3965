package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;

import java.util.HashMap;

/**
 * Builder of "Recordset" documents: the &lt;NewDataSet&gt; rows that DatasetBuilder lays out.
 */
public class RecordsetBuilder extends DatasetBuilder {

	/**
	 * Adds nothing to DatasetBuilder; the format and mapped values go straight to its constructor.
	 */
	public RecordsetBuilder(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {
		super(fmtdef, hmapped);
	}
}
