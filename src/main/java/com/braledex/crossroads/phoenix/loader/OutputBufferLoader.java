/*
 * Builds the output format for an operation from its OutputBuffer element. loadBuffer flattens
 * nested Buffer elements into parallel lists inside a BufferDefinition. getOutputBuffer then asks
 * the MessageLoader for one message definition per plain buffer. From the first repeating or
 * path-variable buffer onward, it repeats each buffer by a count taken from the parser or the
 * element. It also fills path variables from parsed values and rejects values that would climb out
 * of the relative path.
 */
package com.braledex.crossroads.phoenix.loader;

import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.BufferDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.OccurrenceDefinition;
import com.braledex.crossroads.phoenix.parser.ParserInterface;

import java.util.ArrayList;

public class OutputBufferLoader
{
	private MessageLoader mload;

	public OutputBufferLoader(MessageLoader mload)
	{
		this.mload = mload;
	}
	
	public final FormatDefinition getOutputBuffer(String id, ParserInterface psi, XMLElement xout)
	throws Exception
	{
		
		BufferDefinition bd = new BufferDefinition();
		
		String type = xout.getAttribute("Type");
		String fld_delim = xout.getAttribute("FieldDelimiter");
		String str_delim = xout.getAttribute("StringDelimiter");
		String rec_delim = xout.getAttribute("RecordDelimiter");
		String encoding = xout.getAttribute("Encoding");
		
		// Only the format-level encoding defaults to UTF-8; per-buffer encodings are passed
		// through as read, possibly null.
		if (encoding == null || encoding.length() == 0) {
			encoding = "UTF-8";
		}
		
		int lastIndex = -1;
		if (xout.hasChild()) {
			bd = loadBuffer(xout, null, bd);
		}
		
		ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
		
		boolean hasVariable = false;
		// Plain buffers are collected in order until the first one that repeats or has a variable
		// in its path; that buffer and all later ones go to the second loop. A '[' at the very
		// start of a path does not count, because the check requires an index above 0.
		for (int i = 0; i < bd.getNameSize(); i++) {
			String occurspath = bd.getOccurencePath(i);
			int occurscount = bd.getOccurenceCount(i);

			String path = bd.getPath(i);
			
			if (occurspath != null && occurspath.length() > 0) {
				lastIndex = i;

				break;
			}
			if (occurscount > 0) {
				lastIndex = i;

				break;
			}
			if (path != null && path.indexOf("[") > 0) {
				hasVariable = true;
				lastIndex = i;
				
				break;
			}
			
			amds.add(this.mload.getMessageDefinition(bd.getName(i), null, 0, bd.getEncoding(i), path));
		}

		

		if ((bd.hasOccurs() || hasVariable) && lastIndex >= 0) {
			for (int i = lastIndex; i < bd.getNameSize(); i++) {
				boolean occurs = false;
				int count = 1;
				String occurspath = bd.getOccurencePath(i);

				// An OccursPath needs a parser. Without one, the buffer's OccurCount is used,
				// which loadBuffer leaves at 0 for OccursPath buffers, so the buffer is then
				// emitted once with no occurrence.
				if (occurspath != null && occurspath.length() > 0 && psi != null) {
					occurs = true;

					count = psi.getOccurrenceCount(occurspath);
				} else {
					int occurscount = bd.getOccurenceCount(i);
					
					if (occurscount > 0) {
						occurs = true;
						count = occurscount;
					}
				}

				String name = bd.getName(i);
				
				OccurrenceDefinition ocd = null;
								
				if (occurs)
				{
					// A repeating buffer always yields at least one message, even when the parser
					// reports zero occurrences.
					if (count < 1) {
						count = 1;
					}
					// The occurrence is named by the last id segment; for example, "Header/Item"
					// gives "Item".
					ocd = new OccurrenceDefinition(name.substring(name.lastIndexOf("/") + 1), count, bd.getOccurencePath(i));
				}
				
				String path = bd.getPath(i);
								
				// replace each [variable] in the path with its parsed value
				int start = 0; int end = 0;
				// Example: "out/[Branch]/data" with Branch parsed as " 012 " becomes
				// "out/012/data". end then points past the inserted text, so brackets inside a
				// value are not expanded again.
				while (path != null && (start = path.indexOf("[", end)) >= 0) {
					end = path.indexOf("]", start + 1);
					
					String var = path.substring(start + 1, end);	
					
					String val = psi.getValue(var);
					
					val = val == null ? "" : val.trim();
					
					if (!isContainedPath(val)) {
						throw new Exception("Invalid path value for " + var + ": " + val);
					}
					
					path = path.substring(0, start) + val + path.substring(end + 1);
					end = start + val.length();
				}
				
				// Each repetition gets its own message definition, with index n running from 0 to
				// count-1.
				for (int n = 0; n < count; n++) {
					amds.add(this.mload.getMessageDefinition(bd.getName(i), ocd, n, bd.getEncoding(i), path));
				}
			}
		}
		
		return new FormatDefinition(id, type, amds, fld_delim, str_delim, rec_delim, encoding);
	}
	
	/**
	 * Accepts a value only if it is relative and never climbs above its start. "a/../b" passes
	 * with depths 1, 0, 1, while "../x" and "a/../../b" fail once the depth drops below zero; an
	 * empty value passes.
	 */
	private static boolean isContainedPath(String val)
	{
		if (val.startsWith("/") || val.startsWith("\\")) {
			return false;
		}
		int depth = 0;
		for (String seg : val.split("[/\\\\]")) {
			if (seg.equals("..")) {
				if (--depth < 0) {
					return false;
				}
			} else if (seg.length() > 0 && !seg.equals(".")) {
				depth++;
			}
		}
		return true;
	}
	
	/**
	 * Depth-first walk in document order. Each element named Buffer, matched ignoring case,
	 * appends one entry to all five lists at the same index. Other elements only pass the current
	 * id down to their children.
	 */
	private final BufferDefinition loadBuffer(XMLElement xwrk, String buffer_id, BufferDefinition bd)
	{
		if (xwrk.getName().equalsIgnoreCase("Buffer")) {
			String id = xwrk.getAttribute("Id");
			
			// Nested ids are joined with slashes; for example, Buffer Header containing Buffer
			// Item gives "Header/Item".
			buffer_id = buffer_id == null ? id : buffer_id + "/" + id;

			String path = xwrk.getAttribute("Path");

			String encoding = xwrk.getAttribute("Encoding");

			int occurscount = 0;
			
			String occurspath = xwrk.getAttribute("OccursPath");
			
			if (occurspath != null && occurspath.length() > 0) {
				if (!bd.hasOccurs()) {
					bd.setOccurs(true);
				}
			} else {
				// OccurCount is read only when no OccursPath is set; a missing or non-numeric
				// value leaves the count at 0.
				String occurscount_ = xwrk.getAttribute("OccurCount");

				try {
					if (occurscount_ != null) {
						occurscount = Integer.parseInt(occurscount_);
					}
				} catch (Exception e) {}


				if (occurscount > 0 && !bd.hasOccurs()) {
					bd.setOccurs(true);
				}
			}

			bd.addName(buffer_id);
			bd.addPath(path);
			bd.addOccurencePath(occurspath);
			bd.addOccurenceCount(occurscount);
			bd.addEncoding(encoding);
		}

		if (xwrk.hasChild()) {
			ArrayList<XMLElement> awrks = xwrk.getChildren();
			for (XMLElement xwrk2 : awrks) {
				bd = loadBuffer(xwrk2, buffer_id, bd);
			}

			return bd;
		}
		return bd;
	}
}
