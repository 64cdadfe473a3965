package com.braledex.fenghuang.core;

import java.util.ArrayList;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

/**
 * Common type of the host protocol parsers (MBASE, GE, AAMS, ABCS).
 * Node getters return the keys (paths) under which the values are found in the value maps.
 */
public interface ProprietaryInterface {

	/** independent copy of the parser (each worker thread takes its own). */
	public ProprietaryInterface clone();

	/** bare root element name, e.g. "message". */
	public String getRootNode() throws Exception;

	/** header path, e.g. "message/header". */
	public String getRootHeaderNode() throws Exception;

	/** body path, e.g. "message/body". */
	public String getRootBodyNode() throws Exception;

	/** repeating sub-body path, e.g. "message/body/subBody". */
	public String getRootBodySubNode() throws Exception;

	/** key of the occurrence (record) count field. */
	public String getOccursNode() throws Exception;

	/** key of the paging search-key field. */
	public String getSearchKey() throws Exception;

	/** bare header field name of the record count, used when merging paged responses. */
	public String getMergeOccursNode() throws Exception;

	/** alias of the record count field, used when merging paged responses. */
	public String getMergeOccursNodeAlias() throws Exception;

	/** header message definition of the host protocol. */
	public MessageDefinition getHeaderDefinitions() throws Exception;

	/** fields of the application message map, null when the map does not exist. */
	public ArrayList<FieldDefinition> getApplicationMessageMap(String name) throws Exception;
}
