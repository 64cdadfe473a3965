/*
 * Builds indented JSON text line by line: callers open and close object and array groups and
 * append name/value pairs in order. A depth counter sets indentation at three spaces per level,
 * and lines end in "\r\n". Every open must be matched by a close, and the final entry of a group
 * must pass last=true, since each entry writes its own comma. Pairs given to appendPairBeforeData
 * are held apart, and getString emits them first inside an outer object that wraps the buffered
 * text.
 */
package com.braledex.crossroads.phoenix.common;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class JSONTools
{
	private StringBuilder sb;
	private LinkedHashMap<String, Object> map;
	private int groupdepth = 0;
	
	public JSONTools()
	{
		reset();
	}
	
	/**
	 * Depth is set after reset because reset puts it back to 0; a starting depth of 2 indents the
	 * first line by six spaces.
	 */
	public JSONTools(int groupdepth)
	{
		reset();
		this.groupdepth = groupdepth;
	}	
	
	public final void reset()
	{
		this.sb = new StringBuilder(4096);
		this.map = new LinkedHashMap<String, Object>();
		this.groupdepth = 0;
	}	
	
	/**
	 * Names are keys kept in insertion order; adding an existing name again replaces its value but
	 * keeps its original position.
	 */
	public final void appendPairBeforeData(String nam, String val)
	{
		this.map.put(nam, val);
	}
	
	public final void appendPairBeforeData(String nam, int val)
	{
		this.map.put(nam, val);
	}
	
	public final void openDataGroup()
	{
		append(this.groupdepth);
		this.sb.append("\"data\": [");
		appendNewLine();		
		this.groupdepth++;
	}	
	
	public final void openDataGroup(String kwd)
	{
		append(this.groupdepth);
		this.sb.append("\"" + kwd + "\": [");
		appendNewLine();		
		this.groupdepth++;
	}	
	
	public final void closeDataGroup(boolean last)
	{
		// Depth drops before indenting so the closing bracket lines up with the line that opened
		// the group.
		this.groupdepth--;	
		append(this.groupdepth);
		this.sb.append("]");
		
		if(!last) {
			this.sb.append(",");
		}		
		
		appendNewLine();
	}	
	
	public final void openGroup()
	{
		// Post-increment indents the opening brace at the current depth and its contents one level
		// deeper.
		append(this.groupdepth++);
		this.sb.append("{");
		appendNewLine();
	}	
	
	public final void openGroup(String kwd)
	{
		append(this.groupdepth++);
		this.sb.append("\"" + kwd + "\": {");
		appendNewLine();
	}
	
	public final void closeGroup(boolean last)
	{
		this.groupdepth--;
		append(this.groupdepth);
		this.sb.append("}");
		
		if(!last) {
			this.sb.append(",");
		}
		appendNewLine();
	}
	
	public final void appendPair(String nam, String val, boolean last)
	{
		appendPair(nam, val, last, false);
	}
	
	/**
	 * With numeric false the value is wrapped in double quotes as given; with numeric true it is
	 * written as raw text, so appendPair("n", "5", true, true) gives "n": 5.
	 */
	public final void appendPair(String nam, String val, boolean last, boolean numeric)
	{
		append(this.groupdepth);
		this.sb.append("\"" + nam + "\"");
		this.sb.append(": ");
		
		if(!numeric) {
			this.sb.append("\"" + val + "\"");
		} else {
			this.sb.append(val);
		}
				
		if(!last){
			this.sb.append(",");
		}		
		appendNewLine();
	}
	
	public final void appendPair(String nam, int val, boolean last)
	{
		append(this.groupdepth);
		this.sb.append("\"" + nam + "\"");
		this.sb.append(": ");
		this.sb.append(Integer.toString(val));
		
		if(!last){
			this.sb.append(",");
		}		
		appendNewLine();		
	}
	
	public final void appendPair(String nam, double val, boolean last)
	{
		append(this.groupdepth);
		this.sb.append("\"" + nam + "\"");
		this.sb.append(": ");
		this.sb.append(Double.toString(val));
		
		if(!last){
			this.sb.append(",");
		}		
		appendNewLine();		
	}
	
	public final void appendPairDecimal(String nam, String val, boolean last)
	{
		append(this.groupdepth);
		this.sb.append("\"" + nam + "\"");
		this.sb.append(": ");
		this.sb.append(val);
		
		if(!last){
			this.sb.append(",");
		}		
		appendNewLine();		
	}	
	
	/**
	 * Used only by getString to re-add each buffered line, putting the current indentation in
	 * front of the line's own leading spaces.
	 */
	private final void append(String val)
	{
		append(this.groupdepth);
		this.sb.append(val);
		appendNewLine();
	}
	
	private final void append(int depth)
	{
		for(int i=0; i < depth; i++)
		{
			this.sb.append("   ");
		}
	}
	
	private final void appendNewLine()
	{
		this.sb.append("\r\n");
	}	
	
	/**
	 * With no pre-data pairs the buffer is returned as is. Otherwise the result is "{", each pair
	 * with a trailing comma, the buffered lines one level deeper, then "}". For example, a count
	 * of 2 followed by a data group gives "{", "   \"count\": 2,", "   \"data\": [" and so on.
	 */
	public final String getString() throws Exception
	{
		String outp = null;
		if(this.map.size() > 0)
		{
			// wrap the pairs added before data and the buffered content in an outer group
			JSONTools json = new JSONTools();
			json.openGroup();
			
			Iterator<String> ikeys = this.map.keySet().iterator();
			String key;
			Object val;
			
			while(ikeys.hasNext())
			{
				key = ikeys.next();
				val = this.map.get(key);
				if(val instanceof String)
				{
					json.appendPair(key, (String)val, false);
				}
				else if(val instanceof Integer)
				{
					// The two appendPairBeforeData overloads store only String and Integer values,
					// so these two branches cover every entry.
					json.appendPair(key, ((Integer)val).intValue(), false);
				}				
			}
			
			BufferedReader br = new BufferedReader(new StringReader(this.sb.toString()));
			
			String line = null;
			
			while((line=br.readLine()) != null)
			{
				json.append(line);
			}
			
			json.closeGroup(true);
			
			outp = json.getString();
		}
		else
		{
			outp = this.sb.toString();
		}
		
		return outp;
	}
	
	/**
	 * Back to the starting depth once every opened group has been closed.
	 */
	public int getDepth()
	{
		return this.groupdepth;
	}
}
