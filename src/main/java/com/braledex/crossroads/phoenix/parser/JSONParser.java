/*
 * Decodes a byte, string or char payload into text and walks it with one recursive character
 * scanner that builds a tree of JSONElement nodes. Each opening brace or bracket starts a nested
 * call, which returns the index of its closing character so the caller resumes after it. Values
 * come from quoted spans, from runs of digits, '-' and '.', or from null/true/false literals. The
 * tree is kept in one field that the constructors fill before any lookup. getValue and
 * getOccurrenceCount override the base map-based versions and resolve names with an optional "_@n"
 * occurrence suffix against that tree.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.ArrayList;
import java.util.Iterator;

public class JSONParser extends ParserAbstract
{
	/**
	 * Holds the result of parseRoot. getRootElement reads its first child, so the top-level object
	 * or array sits one level below this node.
	 */
	private JSONElement json = null;

	/**
	 * Constructor
	 * @param bdata byte[]
	 */
	public JSONParser(byte[] bdata) throws Exception
	{
		// A null format definition means the byte payload is decoded as UTF-8.
		this(bdata, null);
	}

	/**
	 * Constructor
	 * @param bdata byte[]
	 * @param fmt_def FormatDefinition
	 */
	public JSONParser(byte[] bdata, FormatDefinition fmt_def) throws Exception
	{
		super("JSON", fmt_def);

		/*
		 * Parse the JSON fields
		 */
		parseElements(bdata, fmt_def, null);
	}

	/**
	 * Constructor
	 * @param sdata String
	 */
	public JSONParser(String sdata) throws Exception
	{
		super("JSON", null);

		/*
		 * Parse the JSON fields
		 */
		parseElements(sdata);
	}

	/**
	 * Constructor
	 * @param cdata char[]
	 */
	public JSONParser(char[] cdata) throws Exception
	{
		super("JSON", null);

		/*
		 * Parse the JSON fields
		 */
		parseElements(cdata);
	}

	/**
	 * Parses the JSON payload
	 */
	private final void parseElements(byte[] bdata, FormatDefinition fmt_def, String cp) throws Exception
	{
		// The encoding is chosen in this order: the explicit cp argument, then the format
		// definition's encoding, then UTF-8. The only shown call passes null for cp.
		String localized_cp = cp;

		if(localized_cp == null && fmt_def != null)
			localized_cp = fmt_def.getEncoding();
		
		if(localized_cp == null)
			localized_cp = "UTF-8";

		String data = null;

		// UTF-8 and Cp037 go through StringTools helpers. Any other name goes to the String
		// charset constructor, which throws UnsupportedEncodingException for unknown names, and
		// that exception leaves the constructor.
		if(localized_cp.equalsIgnoreCase("UTF-8"))
			data = StringTools.toString(bdata);
		else if(localized_cp.equalsIgnoreCase("Cp037"))
			data = StringTools.fromCp037ByteArray(bdata);
		else
			data = new String(bdata, localized_cp);

		char[] cdata = data.toCharArray();

		json = parseRoot(cdata);
	}

	/**
	 * Parses the JSON payload
	 */
	private final void parseElements(String sdata) throws Exception
	{
		char[] cdata = sdata.toCharArray();

		parseElements(cdata);
	}

	/**
	 * Parses the JSON payload
	 */
	private final void parseElements(char[] cdata) throws Exception
	{
		json = parseRoot(cdata);
	}

	/**
	 * Parses the JSON payload from its first character
	 */
	private final JSONElement parseRoot(char[] cdata) throws Exception
	{
		try
		{
			// Scanning starts at index 0 with an empty path and node, outside any group or array,
			// and with both indexes at -1.
			return parseElements("", "", cdata, 0, false, -1, false, -1);
		}
		catch(StackOverflowError e)
		{
			// Each nested brace or bracket adds a recursive call. Deep input therefore surfaces as
			// a checked Exception rather than an Error.
			throw new Exception("JSON nesting exceeds the available stack depth");
		}
	}

	/**
	 * Parses the JSON element
	 */
	private final JSONElement parseElements(String path, String node, char[] cdata, int pos, boolean isGroup, int groupIndex, boolean isArray, int arrayIndex)
	{
		boolean quote = false;
		int quote_str = -1;
		int quote_end = -1;
		boolean colon = false;

		int group_idx = groupIndex;
		boolean array = isArray;
		int array_str = isArray ? pos-1 : -1;
		int array_idx = -1;

		boolean last_node_was_group = false;
		boolean last_node_was_array = false;

		int elem_depth = -1;
		int curly_depth = -1;
		int square_depth = -1;

		// Set after ':' and after ',' inside arrays, so the next numeric character starts a new
		// value instead of extending the previous one.
		boolean last_valid = false;
		// Start is inclusive and end is exclusive. For quoted text the start is just past the
		// opening quote.
		int last_valid_char_str = -1;
		int last_valid_char_end = -1;

		String current_entity = "";
		String current_value = "";
		String current_value_array = "";

		JSONElement jsonp = null;
		JSONElement jsone = null;

		ArrayList<JSONElement> ajsone = new ArrayList<JSONElement>();

		if(array)
		{
			last_valid = true;
		}

		for(int i=pos; i<cdata.length; i++)
		{
			// Inside quotes every character is skipped until an unescaped quote. Braces, commas
			// and colons within strings therefore never change the structure.
			if(quote)
			{
				boolean isQuote = isQuote(cdata, i);
				if(isQuote)
				{
					quote = false;
					quote_end = i;

					// The length excludes both quotes. For example, quote_str 10 and quote_end 13
					// give 2 characters copied from index 11.
					char[] cquote = new char[quote_end - quote_str - 1];

					/*
					 * Extract the quoted entity or value
					 */
					System.arraycopy(cdata, quote_str+1, cquote, 0, cquote.length);

					// A quote after a colon closes a value. Outside arrays it closes a key. Inside
					// arrays only the end is recorded, and the following ',' or ']' copies the
					// text.
					if(colon)
					{
						colon = false;

						current_value = new String(cquote);

						String current_path = getCurrentPath(path, current_entity, group_idx);

						jsone = new JSONElement(current_path, current_entity, current_value, elem_depth, curly_depth, square_depth, last_valid_char_end, isQuote);

						ajsone.add(jsone);
					}
					else if(!array)
					{
						current_entity = new String(cquote);
					}
					else if(array)
					{
						last_valid_char_end = i;
					}
				}
			}
			else if(cdata[i] == '{')
			{
				colon = false;

				curly_depth++;

				// Tests the parameter, so only objects directly inside an array get successive
				// group indexes from 0. These appear as "_@n" in child paths.
				if(isArray)
					group_idx++;

				jsone = parseElements(getCurrentPath(path, current_entity, group_idx), current_entity, cdata, i+1, true, group_idx, false, array_idx);
				ajsone.add(jsone);
				// The loop increment then moves past the child's closing character.
				i = jsone.getEscapeIndex();

				last_node_was_group = true;
			}
			else if(cdata[i] == '}') // end of group or branch
			{
				curly_depth--;

				// An unquoted value before '}' has no comma to end it, so it is emitted here. A
				// quoted value has already cleared colon.
				if(colon)
				{
					colon = false;

					char[] cquote = new char[last_valid_char_end - last_valid_char_str];

					System.arraycopy(cdata, last_valid_char_str, cquote, 0, cquote.length);

					current_value = new String(cquote);

					String current_path = getCurrentPath(path, current_entity, group_idx);

					jsone = new JSONElement(current_path, current_entity, current_value, elem_depth, curly_depth, square_depth, last_valid_char_end, false);
					ajsone.add(jsone);
				}

				jsonp = new JSONElement(path, node, elem_depth, curly_depth, square_depth, i);
				jsonp.setChildren(ajsone);

				break;
			}
			else if(cdata[i] == '[') // search for array
			{
				colon = false;
				square_depth++;

				array_str = i;

				if(isArray)
					array_idx++;

				jsone = parseElements(getCurrentPath(path, current_entity, group_idx), current_entity, cdata, i+1, false, group_idx, true, array_idx);

				ajsone.add(jsone);

				i = jsone.getEscapeIndex();

				last_node_was_array = true;
			}
			else if(cdata[i] == ']') // end of array
			{
				square_depth--;
				array = false;

				// After a nested array or object the children are already collected, so ']' only
				// closes this level.
				if(last_node_was_array || last_node_was_group) // nested arrays or groups
				{
					if(last_node_was_array)
					{
						last_node_was_array = false;

						jsonp = new JSONElement(path, node, elem_depth, curly_depth, square_depth, i);
						jsonp.setChildren(ajsone);

						break;
					}
					else if(last_node_was_group)
					{
						last_node_was_group = false;

						jsonp = new JSONElement(path, node, elem_depth, curly_depth, square_depth, i);
						jsonp.setChildren(ajsone);

						break;
					}
				}
				else
				{
					// With no scalar recorded, as in "[]", start and end are both -1. That yields
					// one element with an empty value.
					char[] cquote = new char[last_valid_char_end - last_valid_char_str];

					if(cquote.length > 0)
						System.arraycopy(cdata, last_valid_char_str, cquote, 0, cquote.length);

					current_value_array = new String(cquote);

					String current_array_path = getCurrentArrayPath(path, current_entity, group_idx, arrayIndex);

					jsone = new JSONElement(current_array_path, current_entity, current_value_array, elem_depth, curly_depth, square_depth, last_valid_char_end, false);
					ajsone.add(jsone);
				}

				jsonp = new JSONElement(path, node, elem_depth, curly_depth, square_depth, i);
				jsonp.setChildren(ajsone);

				break;
			}
			else if(isQuote(cdata, i))
			{
				// The value start is set one past the opening quote, matching the copy at 177.
				quote = true;
				quote_str = i;
				last_valid_char_str = i+1;
			}
			else if(cdata[i] == ',')
			{
				// Only unquoted values reach this point, because quoted ones were emitted at their
				// closing quote.
				if(colon) // terminate the value
				{
					colon = false;

					char[] cquote = new char[last_valid_char_end - last_valid_char_str];

					System.arraycopy(cdata, last_valid_char_str, cquote, 0, cquote.length);

					current_value = new String(cquote);

					String current_path = getCurrentPath(path, current_entity, group_idx);

					jsone = new JSONElement(current_path, current_entity, current_value, elem_depth, curly_depth, square_depth, last_valid_char_end, false);
					ajsone.add(jsone);
				}
				else if(array && !last_node_was_array && !last_node_was_group) // build array from comma-separated values
				{
					// The first unquoted array element may have no recorded start, so it begins
					// just after '['.
					if(last_valid_char_str < 0)
						last_valid_char_str = array_str + 1;

					char[] cquote = new char[last_valid_char_end - last_valid_char_str];

					System.arraycopy(cdata, last_valid_char_str, cquote, 0, cquote.length);

					current_value_array = new String(cquote);

					String current_array_path = getCurrentArrayPath(path, current_entity, group_idx, arrayIndex);

					jsone = new JSONElement(current_array_path, current_entity, current_value_array, elem_depth, curly_depth, square_depth, last_valid_char_end, false);
					ajsone.add(jsone);
				}
				else
				{
					// A comma after a nested array or group clears the flag, so later scalar
					// elements are emitted by their own commas.
					if(last_node_was_array)
					{
						last_node_was_array = false;
					}
					else if(last_node_was_group)
					{
						last_node_was_group = false;
					}
				}

				if(array)
					last_valid = true;
			}
			else if(cdata[i] == ':')
			{
				colon = true;

				last_valid = true;
			}
			else
			{
				if(colon || array)
				{
					// The first matching character after last_valid sets the start; later ones
					// extend the end. For ": -12," this captures "-12".
					if(cdata[i] >= 48 && cdata[i] <= 57 || cdata[i] == '-' || cdata[i] == '.')
					// if >= '0' and <= '9'
					{
						if(last_valid)
						{
							last_valid_char_str = i;
							last_valid_char_end = i+1;

							last_valid = false;
						}
						else
						{
							last_valid_char_end = i+1;
						}
					}
					else if(cdata[i] == 'N' && (i+4) < cdata.length && cdata[i+1] == 'U' && cdata[i+2] == 'L' && cdata[i+3] == 'L')
					{
						last_valid_char_str = i;
						last_valid_char_end = i+4;
					}
					else if(cdata[i] == 'n' && (i+4) < cdata.length && cdata[i+1] == 'u' && cdata[i+2] == 'l' && cdata[i+3] == 'l')
					{
						last_valid_char_str = i;
						last_valid_char_end = i+4;
					}
					else if(cdata[i] == 'T' && (i+4) < cdata.length && cdata[i+1] == 'R' && cdata[i+2] == 'U' && cdata[i+3] == 'E')
					{
						last_valid_char_str = i;
						last_valid_char_end = i+4;
					}
					else if(cdata[i] == 't' && (i+4) < cdata.length && cdata[i+1] == 'r' && cdata[i+2] == 'u' && cdata[i+3] == 'e')
					{
						last_valid_char_str = i;
						last_valid_char_end = i+4;
					}
					else if(cdata[i] == 'F' && (i+5) < cdata.length && cdata[i+1] == 'A' && cdata[i+2] == 'L' && cdata[i+3] == 'S' && cdata[i+4] == 'E')
					{
						last_valid_char_str = i;
						last_valid_char_end = i+5;
					}
					else if(cdata[i] == 'f' && (i+5) < cdata.length && cdata[i+1] == 'a' && cdata[i+2] == 'l' && cdata[i+3] == 's' && cdata[i+4] == 'e')
					{
						last_valid_char_str = i;
						last_valid_char_end = i+5;
					}
				}
			}

		} // end for i

		// Input ended before this level closed. The escape index becomes cdata.length, which also
		// ends every caller's loop.
		if(jsonp == null) // no closing bracket reached before end of content
		{
			jsonp = new JSONElement(path, node, elem_depth, curly_depth, square_depth, cdata.length);
			jsonp.setChildren(ajsone);
		}

		return jsonp;
	} // end parseElements(String, String, char[], int, boolean, int, boolean, int)

	/**
	 * Determines if a character is an unescaped quote
	 * @return boolean
	 */
	private final boolean isQuote(char[] cdata, int i)
	{
		boolean isQuote = false;
		
		// A quote counts only when preceded by an even number of backslashes. In \\" the
		// backslashes escape each other, so it is a real quote; \" is escaped.
		if(i == 0 && cdata[i] == '"')
		{
			isQuote = true;
		}
		else if(i > 0 && cdata[i] == '"')
		{
			int backslashes = 0;

			for(int j = i-1; j >= 0 && cdata[j] == '\\'; j--)
				backslashes++;

			isQuote = (backslashes % 2) == 0;
		}

		return isQuote;
	} // end isQuote(char[], int)

	/**
	 * Builds a path for an array
	 * @return String
	 */
	private final String getCurrentArrayPath(String path, String current_entity, int group_idx, int array_idx)
	{
		// For example, path "a", entity "b", group -1 and index 0 give "a/b" + "/" + "a_@0" =
		// "a/b/a_@0".
		return getCurrentPath(path, current_entity, group_idx) + "/" + path + "_@" + Integer.toString(array_idx);
	}

	/**
	 * Builds a path for a group
	 * @return String
	 */
	private final String getCurrentPath(String path, String current_entity, int group_idx)
	{
		String current_path = null;

		// For example, path "root", group 2 and entity "id" give "root_@2/id". With an empty
		// entity the parent path is returned unchanged.
		if(group_idx >= 0 && path.length() > 0 && current_entity.length() > 0)
			current_path = path + "_@" + Integer.toString(group_idx) + "/" + current_entity;
		else if(path.length() > 0 && current_entity.length() > 0)
			current_path = path + "/" + current_entity;
		else if(current_entity.length() > 0)
			current_path = current_entity;
		else
			current_path = path;

		return current_path;
	}

	/**
	 * Find an element recursively by name
	 */
	public final static JSONElement findElement(String node, JSONElement parent, ArrayList<JSONElement> children)
	{
		// Takes the first '/' segment and strips an optional "_@n" suffix. It then picks the n-th
		// child with that name, ignoring case and counting from 0, and recurses on the rest. An
		// unparsable n falls back to 0. Returns null when nothing matches.
		int x = node.indexOf("/");

		String node_ = node.substring(0, x > 0 ? x : node.length());
		String next_node = x > 0 ? node.substring(x+1) : "";
		int y, occurs_ = 0, count = 0;

		if((y = node_.indexOf("_@")) > 0)
		{
			String occurs = node_.substring(y + 2);

			try { occurs_ = Integer.parseInt(occurs); } catch(Exception e) {}

			node_ = node_.substring(0, y);
		}
		
		for(JSONElement je : children)
		{
			if(je.getName().equalsIgnoreCase(node_))
			{
				if(count == occurs_)
				{
					if(x > 0)
						return findElement(next_node, je, je.getChildren());
					else
						return je;
				}

				count++;
			}
		}

		return null;
	} // end findElement(String, JSONElement, ArrayList<>)

	/**
	 * Find element(s) recursively by name
	 */
	public final static ArrayList<JSONElement> findElements(String node, ArrayList<JSONElement> children)
	{
		// Returns the children of the first match for the last segment, not the matches
		// themselves. Returns null as soon as a segment is not found.
		int n = node.indexOf("/");

		String node_ = node.substring(0, n > 0 ? n : node.length());

		Iterator<JSONElement> iterator = children.iterator();

		while(iterator.hasNext())
		{
			JSONElement je = iterator.next();

			if(je.getName().equalsIgnoreCase(node_))
			{
				if(n > 0) // drill down further
					return findElements(node.substring(n+1), je.getChildren());

				return je.getChildren();
			}
		}

		return null;
	} // end findElements(String, ArrayList<>)

	/**
	 * Gets the root element
	 */
	public final JSONElement getRootElement()
	{
		return json.getChild(0);
	}

	/**
	 * Gets a value by path
	 */
	@Override
	public String getValue(String path)
	{
		JSONElement rje = getRootElement();
		String name = rje.getName();

		JSONElement je = null;

		// Only a case-insensitive prefix of the path is compared to the root name. substring
		// throws StringIndexOutOfBoundsException when the path is shorter than the name.
		if(name.equalsIgnoreCase(path.substring(0, name.length())))
		{
			if(path.indexOf("/") >= 0)
				je = findElement(path.substring(path.indexOf("/")+1), getRootElement(), getRootElement().getChildren());
			else
				je = rje;
		}

		if(je != null) // got a match
			return je.getValue();

		return null;
	} // end getValue(String)

	/*
	 * (non-Javadoc)
	 * @see com.braledex.crossroads.phoenix.parser.ParserInterface#getOccurrenceCount(java.lang.String)
	 */
	@Override
	public int getOccurrenceCount(String node)
	{
		// A non-empty value at the node is parsed as the count, and an unparsable one leaves 1.
		// Otherwise the code counts matching paths under the parent.
		int occurs = 1;

		String val = getValue(node);

		if(val != null && val.length() > 0)
		{
			try { occurs = Integer.parseInt(val); } catch(Exception e) {}
		}
		else // count the elements with the given path under its parent
		{
			String path = null;

			// Any "(...)" suffix is dropped before matching paths.
			int x = node.indexOf("(");

			if(x > 0)
				path = node.substring(0, x);
			else
				path = node;

			JSONElement rje = getRootElement();
			String name = rje.getName();

			ArrayList<JSONElement> ajsone = null;

			String given_path = new String(path);
			// The path must contain '/'; otherwise substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			path = path.substring(0, path.lastIndexOf("/"));

			if(name.equalsIgnoreCase(path))
				ajsone = rje.getChildren();
			else
				ajsone = findElements(path.substring(path.indexOf("/")+1), getRootElement().getChildren());

			int count = 0;

			if(ajsone != null)
			{
				for(JSONElement je : ajsone)
				{
					if(je.getPath().equalsIgnoreCase(given_path))
						count++;
				}
			}

			// Zero matches are reported as 1, the same floor the base implementation applies.
			if(count <= 0)
				count = 1;
			
			occurs = count;
		}
		
		return occurs;
	} // end getOccurrenceCount(String)
}
