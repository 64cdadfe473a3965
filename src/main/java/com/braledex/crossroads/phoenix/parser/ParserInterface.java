package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.HashMap;

/**
 * Read access to a parsed input: header values are kept apart from body values, each keyed by node
 * name with its own FieldDefinition lookup. Both getters return HashMap, so narrowing them to Map
 * would break callers.
 */
public interface ParserInterface 
{
	/**
	 * Gets the parser type
	 * @return type
	 */
	public String getType();

	/**
	 * Gets the Format Definition
	 * @return FormatDefinition
	 */
	public FormatDefinition getFormatDefinition();

	/**
	 * Gets the header values
	 * @return HashMap<String,String>
	 */
	public HashMap<String, String> getHeaders();

	/**
	 * Gets the values
	 * @return HashMap<String,String>
	 */
	public HashMap<String, String> getValues();

	/**
	 * Gets the header value
	 * @param node
	 * @return String
	 */
	public String getHeader(String node);

	/**
	 * Gets the value
	 * @param node
	 * @return String
	 */
	public String getValue(String node);

	/**
	 * Gets the FieldDefinition for a header node
	 * @return FieldDefinition
	 */
	public FieldDefinition getFieldDefinitionHeader(String node);

	/**
	 * Gets the FieldDefinition for a node
	 * @return FieldDefinition
	 */
	public FieldDefinition getFieldDefinition(String node);

	/**
	 * Gets the occurrence count of the node
	 * @param node String
	 * @return int
	 */
	public int getOccurrenceCount(String node);
}
