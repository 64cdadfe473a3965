/*
 * Decodes a byte array into text and scans it character by character with a small state machine,
 * building a tree of XMLElement objects with their attributes and leaf text values. The
 * constructor picks the character set from a byte order mark, then from an XML declaration, then
 * from the format definition, and finally UTF-8, and parses at once, so every query works on a
 * finished tree. During the scan, elements still open wait in a map keyed by their parent's
 * slash-joined address and receive their child list when their close tag arrives. Lookups take
 * paths such as "order/item_@1(id)", which start with the root name, pick the n-th same-named
 * sibling with "_@n" and read an attribute named in parentheses.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class parses data from business documents based on the format of xml.
 *
 */

public class XMLParser
extends ParserAbstract
{
	/**
	 * Holds only what a byte order mark or the XML declaration names; stays null otherwise, even
	 * though decoding then falls back to the format definition or UTF-8.
	 */
	private String encoding = null;
	/**
	 * Keys are parent addresses, names joined by "/" with "" for the top level, so the children of
	 * a root "order" sit under "order"; each list keeps document order.
	 */
	private HashMap<String,ArrayList<XMLElement>> hxmle = new HashMap<String,ArrayList<XMLElement>>();

	public XMLParser(final byte[] bdata)
	throws Exception
	{
		this(bdata, null);
	}

	public XMLParser(final byte[] bdata, final FormatDefinition fmt_def)
	throws Exception
	{
		super("XML", fmt_def);
		if (bdata.length > 4) {
			encoding = ConvertTools.getCodepageFromByteOrderMark(bdata);
		}
		if (encoding == null) {
			encoding = getEncoding(bdata);
		}
		parseElements(bdata,fmt_def,encoding);
	}

	private final void parseElements(final byte[] bdata, final FormatDefinition fmt_def, final String cp)
	throws Exception
	{
		String localized_cp = cp; /* get the code-page */
		if (localized_cp == null) {
			if (fmt_def != null) {
				localized_cp = fmt_def.getEncoding();
			}
		}
		if (localized_cp == null) {
			localized_cp = "UTF-8";
		}
		String data = null;
		// UTF-8 and Cp037 use the project's own converters; any other name goes to the String
		// constructor, which throws UnsupportedEncodingException for an unknown name.
		if (localized_cp.equalsIgnoreCase("UTF-8")) {
			data = StringTools.toString(bdata);
		}
		else if (localized_cp.equalsIgnoreCase("Cp037")) {
			data = StringTools.fromCp037ByteArray(bdata);
		}
		else {
			data = new String(bdata, localized_cp);
		}
		final char[] cdata = data.toCharArray();
		// Scanner state: open marks a pending '<' at open_index, close a '>' at close_index that
		// ends the tag, quote that the scan is inside double quotes, and remark that it is inside
		// a "<!" construct where a bare '>' does not end the tag.
		boolean open = false;
		int open_index = 0;
		boolean close = false;
		int close_index = 0;
		boolean quote = false;
		boolean remark = false;
		String current_address = "";
		// The element opened most recently; it is never reset, and close tags compare against it
		// to spot leaves.
		XMLElement xmle = null;
		for (int i = 0; i < cdata.length; i++) {
			if (!open && cdata[i] == '<') {
				open = true;
				open_index = i;
			}
			else if (open && !quote && !remark && cdata[i] == '>') {
				close = true;
				close_index = i;
			}
			else if (open && !quote && remark && cdata[i] == '>' &&
					open_index+4 < cdata.length &&
					cdata[open_index+2] == 'D' &&
					cdata[open_index+3] == 'O' &&
					cdata[open_index+4] == 'C'
			) {
				// Inside a remark a '>' ends the tag only when the tag starts "<!DOC", so a
				// document type declaration closes at its first unquoted '>', while comments and
				// CDATA wait for their terminators.
				remark = false;
				close = true;
				close_index = i;
			}
			else if (open && !quote && cdata[i] == '"') {
				quote = true;
			}
			else if (open && quote && cdata[i] == '"') {
				quote = false;
			}
			else if (open && !quote && !remark && cdata[i-1] == '<' && cdata[i] == '!') {
				remark = true;
			}
			else if (open && !quote && remark && (cdata[i] == '-' || cdata[i] == ']') && i+1 < cdata.length && cdata[i+1] == '>') {
				remark = false;
			}
			if (open && close) { /* tag complete */
				// Comments, CDATA, declarations and processing instructions make no element; their
				// characters stay in the raw range a surrounding leaf value is cut from.
				if (cdata[open_index+1] == '!' || cdata[open_index+1] == '?') {
					open = false;
					close = false;
					open_index = 0;
					close_index = 0;
					continue;
				}
				final char[] cnode = new char[(close_index-open_index-1)];
				System.arraycopy(cdata, (open_index+1), cnode, 0, cnode.length);
				final String snode = new String(cnode);
				if (snode.startsWith("/")) { /* close node action */
					// An address with no slash, a top-level element, becomes "".
					int n = current_address.lastIndexOf("/");
					current_address = (n > 0 ? current_address.substring(0,n) : "");
					final String node_name = getNodeName(snode);
					// Only true before any open tag has been seen.
					if (xmle == null) {
						throw new Exception("Unbalanced XML element: "+node_name);
					}
					// A match means nothing was opened inside this element, so it is a leaf.
					// Example: in "<a><b>x</b></a>", closing b gives address "a", b's path is
					// "a/b", and the value is the text between b's '>' and this '<', "x".
					if (xmle.getPath().equalsIgnoreCase(current_address+"/"+node_name)) { /* final close action */
						final char[] cvalue = new char[(open_index-xmle.getCloseIndex()-1)];
						System.arraycopy(cdata, (xmle.getCloseIndex()+1), cvalue, 0, cvalue.length);
						final String svalue = Sanitizer.unescapeXMLValue(new String(cvalue));
						ArrayList<XMLElement> axmle_ = hxmle.get(current_address);
						XMLElement xmle_ = removeLast(axmle_, node_name);
						xmle_.setValue(svalue);
						axmle_.add(xmle_);
						hxmle.put(current_address,axmle_);
					}
					else {
						// Its own path is rebuilt, it is taken from the end of its parent's list,
						// and the list gathered under its path becomes its children.
						final String previous_address = new String(current_address);
						current_address = (current_address.length() == 0 ? node_name : current_address+"/"+node_name);
						ArrayList<XMLElement> axmle_ = hxmle.get(previous_address);
						XMLElement xmle_ = removeLast(axmle_, node_name);
						// Another name at the end of the list means the tag is taken to close the
						// element one level up: the entry is put back and the last element under
						// the address above receives the list stored under its own path. A parent
						// address with no slash, as for a surplus close tag at the top level,
						// throws.
						if (!xmle_.getName().equalsIgnoreCase(node_name)) { /* multiple close-tags */
							axmle_.add(xmle_);
							final String reference_address = new String(previous_address);
							final int sep_ = reference_address.lastIndexOf("/");
							if (sep_ < 0) {
								throw new Exception("Unbalanced XML element: "+node_name);
							}
							final String modified_address = reference_address.substring(0,sep_); /* parent address */
							axmle_ = hxmle.get(modified_address);
							xmle_ = removeLast(axmle_, node_name);
							xmle_.setChildren(hxmle.remove(xmle_.getPath()));
							axmle_.add(xmle_);
							hxmle.put(previous_address,axmle_);
							current_address = new String(modified_address);
						}
						else {
							// For an element without children, such as a top-level leaf, remove
							// finds no list and the children become null.
							xmle_.setChildren(hxmle.remove(current_address));
							axmle_.add(xmle_);
							hxmle.put(previous_address,axmle_);
							current_address = new String(previous_address);
						}
					}
				}
				else { /* open node action */
					final String node_name = getNodeName(snode);
					final String previous_address = new String(current_address);
					current_address = (current_address.length() == 0 ? node_name : current_address+"/"+node_name);
					xmle = getNodeElement(current_address, node_name, open_index, close_index, snode);
					ArrayList<XMLElement> axmle_ = hxmle.get(previous_address);
					if (axmle_ == null) {
						axmle_ = new ArrayList<XMLElement>();
					}
					axmle_.add(xmle);
					hxmle.put(previous_address,axmle_);
					// A self-closing tag like "<br/>" returns the address to the parent at once,
					// leaving the element with no value and no child list.
					if (snode.endsWith("/")) { /* inline close action */
						current_address = new String(previous_address);
					}
				}
				open = false;
				close = false;
				open_index = 0;
				close_index = 0;
			}
		}
	}

	/**
	 * A missing or empty list means a close tag with no matching open tag.
	 */
	private final XMLElement removeLast(final ArrayList<XMLElement> list, final String node_name)
	throws Exception
	{
		if (list == null || list.isEmpty()) {
			throw new Exception("Unbalanced XML element: "+node_name);
		}
		return list.remove(list.size()-1);
	}

	/**
	 * The name ends at the first space or newline, ignoring a newline at index 0; tabs and
	 * carriage returns do not end it. "/item" gives "item", "br/" gives "br".
	 */
	private final String getNodeName(String node)
	throws Exception
	{
		if (node.startsWith("/")) node = node.substring(1);
		int n = node.indexOf(" ");
		final int y = node.indexOf("\n");
		n = ((n > y && y > 0) || n < 0 ? y : n);
		if (n < 0) n = node.length();
		node = node.substring(0,n);
		node = (node.endsWith("/") ? node.substring(0,node.length()-1) : node);
		return node;
	}

	/**
	 * A tag with no space or newline after its name, or whose remainder is only "/", gets no
	 * attributes.
	 */
	private final XMLElement getNodeElement(final String node_path, final String node_name, final int open_index, final int close_index, final String node)
	throws Exception
	{
		XMLElement xml_elem = new XMLElement(node_path,node_name,open_index,close_index);
		String node_trim = "";
		int n = node.indexOf(" ");
		final int y = node.indexOf("\n");
		n = ((n > y && y > 0) || n < 0 ? y : n);
		if (n > 0) {
			node_trim = node.substring(n+1).trim();
		}
		else {
			return xml_elem;
		}
		if (n <= 0 || node_trim.equalsIgnoreCase("/")) {
			return xml_elem;
		}
		// The regex drops leading and trailing spaces, squeezes space runs to one and deletes CR,
		// LF and tab, since the unmatched group yields empty text.
		if (node_trim.indexOf("\r") > 0 || node_trim.indexOf("\n") > 0 || node_trim.indexOf("\t") > 0) {
			/* flatten whitespace */
			node_trim = node_trim.replaceAll("^ +| +$|( )+|(\r)|(\n)|(\t)","$1");
			// Deleting line breaks can join attributes, so a space goes after each closing quote
			// not followed by a space or '/': a="1"b="2" becomes a="1" b="2".
			int idx = -1;
			boolean open = false;
			while ((idx = node_trim.indexOf("\"",idx+1)) > 0) {
				if (!open) open = true;
				else open = false;
				if (!open && idx+1 < node_trim.length() && !node_trim.substring(idx+1,idx+2).equalsIgnoreCase(" ") && !node_trim.substring(idx+1,idx+2).equalsIgnoreCase("/")) {
					node_trim = node_trim.substring(0,idx+1)+" "+node_trim.substring(idx+1,node_trim.length());
				}
			}
		}
		if (node_trim.endsWith("/")) { /* inline node */
			node_trim = node_trim.substring(0,node_trim.length()-1);
		}
		// Folds "name = value" into "name=value" so splitting on spaces keeps each pair whole;
		// only single spaces on both sides match.
		int idxsep = node_trim.indexOf(" = ");
		while (idxsep > 0) {
			node_trim = node_trim.substring(0,idxsep)+"="+node_trim.substring(idxsep+3);
			idxsep = node_trim.indexOf(" = ");
		}
		final ArrayList<String> attrs = StringTools.parseDelimiter(node_trim," ","\"");
		if (attrs.size() <= 0) {
			return xml_elem;
		}
		final PairedString ps = StringTools.parsePropertyValue(attrs,"=","\"");
		for (int i = 0; i < ps.getSize(); i++) {
			String val = ps.getValue(i);
			// A value spelled "null" in any case becomes a null attribute; others have the five
			// predefined entities and "&#xD;" turned back into characters.
			if (val.equalsIgnoreCase("null")) val = null;
			else {
				int pos = val.indexOf("&quot;");
				if (pos >= 0) val = val.replaceAll("&quot;","\"");
				pos = val.indexOf("&amp;");
				if (pos >= 0) val = val.replaceAll("&amp;","&");
				pos = val.indexOf("&apos;");
				if (pos >= 0) val = val.replaceAll("&apos;","'");
				pos = val.indexOf("&lt;");
				if (pos >= 0) val = val.replaceAll("&lt;","<");
				pos = val.indexOf("&gt;");
				if (pos >= 0) val = val.replaceAll("&gt;",">");
				pos = val.indexOf("&#xD;");
				if (pos >= 0) val = val.replaceAll("&#xD;","\r");
			}
			xml_elem.setAttribute(ps.getField(i),val);
		}
		return xml_elem;
	}

	/**
	 * Samples at most 512 bytes with the UTF-8 converter above, needs "<?xml" in them, and returns
	 * the text after encoding=" up to the next double quote, or to the sample's end. For
	 * encoding="ISO-8859-1" it returns ISO-8859-1; a single-quoted value gives null.
	 */
	private final String getEncoding(final byte[] bdata)
	throws Exception
	{
		String cp = null;
		final int buffsize = (bdata.length < 512 ? bdata.length : 512);
		final byte[] btemp = new byte[buffsize];
		System.arraycopy(bdata,0,btemp,0,btemp.length);
		final String stest = StringTools.toString(btemp);
		int index = stest.indexOf("<?xml");
		if (index >= 0) {
			index = stest.indexOf("encoding=\"");
			if (index > 0) {
				int end = stest.indexOf("\"",(index+10));
				end = (end < index ? stest.length() : end);
				cp = stest.substring((index+10),end);
			}
		}
		return cp;
	}

	/**
	 * Exact name first, then the first name equal ignoring case.
	 */
	public final static String getAttribute(XMLElement xmle, String attr)
	{
		String val = xmle.getAttribute(attr);
		if (val == null) {
			ArrayList<String> akeys = xmle.getAttributes();
			for (String key : akeys) {
				if (key.equalsIgnoreCase(attr)) {
					val = xmle.getAttribute(key);
					break;
				}
			}
		}
		return val;
	}

	/**
	 * "_@n" picks the n-th same-named child counted from 0; an unparsable n means 0. At occurrence
	 * 0 a segment equal to the parent's name stands for the parent itself. Example: "item_@1/sku"
	 * under an order with two items returns the second item's sku; null when a segment matches
	 * nothing.
	 */
	public final static XMLElement findElement(final String node, final XMLElement parent, final ArrayList<XMLElement> children)
	{
		int x = node.indexOf("/");
		String node_ = node.substring(0,(x > 0 ? x : node.length()));
		String next_node = (x > 0 ? node.substring(x+1) : "");
		int occurs_ = 0;
		int y = node_.indexOf("_@");
		if (y > 0) {
			String occurs = node_.substring(y+2);
			try {
				occurs_ = Integer.parseInt(occurs);
			}
			catch (Exception exp) {
			}
			node_ = node_.substring(0,y);
		}
		if (occurs_ == 0 && parent.getName().equalsIgnoreCase(node_)) {
			return (x > 0 ? findElement(next_node,parent,parent.getChildren()) : parent);
		}
		int count = 0;
		for (XMLElement xe : children) {
			if (xe.getName().equalsIgnoreCase(node_)) {
				if (count == occurs_) {
					return (x > 0 ? findElement(next_node,xe,xe.getChildren()) : xe);
				}
				count++;
			}
		}
		return null;
	}

	/**
	 * Follows the first child matching each segment and returns the children of the last one, so
	 * "items/item" yields item's children.
	 */
	public final static ArrayList<XMLElement> findElements(final String node, final ArrayList<XMLElement> children)
	{
		int n = node.indexOf("/");
		String node_ = node.substring(0,(n > 0 ? n : node.length()));
		for (XMLElement xe : children) {
			if (xe.getName().equalsIgnoreCase(node_) && n > 0) {
				return findElements(node.substring(n+1),xe.getChildren());
			}
			else if (xe.getName().equalsIgnoreCase(node_)) {
				return xe.getChildren();
			}
		}
		return null;
	}

	/**
	 * Needs at least one parsed open tag for the "" list to exist.
	 */
	public final XMLElement getRootElement()
	{
		return hxmle.get("").get(0);
	}

	/**
	 * The live map is returned, so changes through it affect later lookups.
	 */
	public final HashMap<String,ArrayList<XMLElement>> getAllElements()
	{
		return hxmle;
	}

	/**
	 * The path must begin with the root's name, ignoring case. With root "order",
	 * "order/item_@1(id)" returns the second item's id attribute; "order" alone returns the root's
	 * value.
	 */
	public final static String getValue(XMLElement eRoot, String node)
	{
		String path = null;
		String attr = null;
		int x = node.indexOf("(");
		if (x > 0) {
			path = node.substring(0,x);
			int y = node.indexOf(")",x+1);
			attr = node.substring(x+1,y);
		}
		else path = node;
		XMLElement rxe = eRoot;
		final String name = rxe.getName();
		XMLElement xe = null;
		if (name.equalsIgnoreCase(path.substring(0,name.length()))) {
			xe = (path.indexOf("/") > 0 ? findElement(path.substring(path.indexOf("/")+1),eRoot,eRoot.getChildren()) : rxe);
		}
		if (xe != null && attr != null) return getAttribute(xe,attr);
		else if (xe != null) return xe.getValue();
		return null;
	}

	/**
	 * Same lookup as the static getValue, starting from this parser's root.
	 */
	@Override
	public String getValue(final String node)
	{
		String path = null;
		String attr = null;
		int x = node.indexOf("(");
		if (x > 0) {
			path = node.substring(0,x);
			int y = node.indexOf(")",x+1);
			attr = node.substring(x+1,y);
		}
		else path = node;
		XMLElement rxe = getRootElement();
		final String name = rxe.getName();
		XMLElement xe = null;
		if (name.equalsIgnoreCase(path.substring(0,name.length()))) {
			xe = (path.indexOf("/") > 0 ? findElement(path.substring(path.indexOf("/")+1),getRootElement(),getRootElement().getChildren()) : rxe);
		}
		if (xe != null && attr != null) return getAttribute(xe,attr);
		else if (xe != null) return xe.getValue();
		return null;
	}

	/**
	 * Boolean.parseBoolean does not throw; only "true" in any case gives true.
	 */
	public final boolean getValueBoolean(final String node)
	{
		final String v = getValue(node);
		boolean v_ = false;
		if (v != null && v.length() > 0) {
			try {
				v_ = Boolean.parseBoolean(v);
			}
			catch (Exception exp) {
			}
		}
		return v_;
	}

	public final int getValueInt(final String node)
	{
		final String v = getValue(node);
		int v_ = 0;
		if (v != null && v.length() > 0) {
			try {
				v_ = Integer.parseInt(v);
			}
			catch (Exception exp) {
			}
		}
		return v_;
	}

	/**
	 * A non-empty value is read as the count itself, or 1 if not numeric. Otherwise the parent's
	 * children are counted by full path, so "order/item" counts root children whose path is
	 * "order/item"; no match still gives 1.
	 */
	@Override
	public int getOccurrenceCount(final String node)
	{
		int occurs = 1;
		final String val = getValue(node);
		if (val == null || val.length() == 0) {
			String path = null;
			int x = node.indexOf("(");
			if (x > 0) {
				path = node.substring(0,x);
			}
			else path = node;
			XMLElement rxe = getRootElement();
			final String name = rxe.getName();
			ArrayList<XMLElement> axmle = null;
			String given_path = new String(path);
			// The path needs a '/', since the parent path ends at the last one.
			path = path.substring(0,path.lastIndexOf("/"));
			if (name.equalsIgnoreCase(path)) {
				axmle = rxe.getChildren();
			}
			else {
				axmle = findElements(path.substring(path.indexOf("/")+1),getRootElement().getChildren());
			}
			if (axmle == null) {
				axmle = new ArrayList<XMLElement>();
			}
			int count = 0;
			for (XMLElement xe : axmle) {
				if (xe.getPath().equalsIgnoreCase(given_path)) count++;
			}
			occurs = (count <= 0 ? 1 : count);
		}
		else {
			try {
				occurs = Integer.parseInt(val);
			}
			catch (Exception exp) {
			}
		}
		return occurs;
	}

	/**
	 * Reports no fallback; null means neither a byte order mark nor a declaration named a
	 * character set.
	 */
	public final String getEncoding()
	{
		return encoding;
	}

}
