/*
 * Serializes data as an XML byte array, either from a format definition whose message and field
 * definitions are filled from a source-to-target mapping, or from a ready-made XMLElement tree.
 * Message ids and field aliases are slash-separated paths, and the mapping-driven builder keeps
 * two running paths, the open message path and the open sub-field parent path, so it only opens
 * and closes the tags that differ between one entry and the next. Field and attribute values pass
 * through getValue, which applies masks by field type. The finished text is encoded in the
 * declared code page and handed to the base class through setBytes.
 */
package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;

import java.util.ArrayList;
import java.util.HashMap;

public class XMLBuilder extends BuilderAbstract {

	/**
	 * Sentinel returned by getValue for an unmapped field when empty values are not allowed; a
	 * field that gets it and has no attributes is skipped, and an attribute that gets it is left
	 * out.
	 */
	private final static String BREAK_CONTINUE = "ph:*exit";

	/**
	 * Use this constructor to create a new XMLBuilder object
	 * @param fmtdef Format Definition
	 * @param hmapped Source and Target Definition mapping
	 * @param empty Allow empty values for unmapped fields
	 * @param alias Use field alias instead of field id for element naming
	 * @throws Exception
	 */
	public XMLBuilder(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped, boolean empty, boolean alias) throws Exception {
		super("XML");
		// The whole document is built and encoded here, so the bytes are ready as soon as the
		// constructor returns.
		initialize(fmtdef, hmapped, empty, alias);
	}

	/**
	 * Use this constructor to create a new XMLBuilder object with arbitrary XML
	 * @param eRoot Root element
	 * @param cp Code page
	 * @throws Exception
	 */
	public XMLBuilder(XMLElement eRoot, String cp) throws Exception {
		super("XML");
		initialize2(eRoot, cp);
	}

	/**
	 * The flag empty decides whether unmapped fields come out as empty elements or are dropped,
	 * and alias picks the first alias over the field id for element names.
	 */
	private final void initialize(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped, boolean empty, boolean alias) throws Exception {
		MessageDefinition md = null;
		ArrayList<MessageDefinition> mds = null;
		ArrayList<FieldDefinition> fds = null;
		FieldDefinition fd = null;

		StringBuilder sb = new StringBuilder(12 * 1024); // assume 12K
		String global_cp = fmtdef.getEncoding();
		if (global_cp == null) {
			global_cp = "UTF-8";
		}

		String last_address = "";
		String parent = null;
		int n;

		/*
		 * XML Header
		 */
		sb.append("<?xml version=\"1.0\" encoding=\"" + global_cp + "\"?>");

		/*
		 * Scan all message definitions
		 */
		mds = fmtdef.getMessageDefinitions();

		for (MessageDefinition md_ : mds) {
			md = md_;
			String mdi = md.getId();
			ArrayList<FieldDefinition> fds_ = md.getFields();

			fds = fds_;
			// A non-empty message id equal to the previous one is a repeated record, so only its
			// innermost tag is closed and reopened, for example "Doc/Item" twice gives
			// </Item><Item>.
			if (mdi.equalsIgnoreCase(last_address) && mdi.length() != 0) {
				n = last_address.lastIndexOf("/");
				String node = last_address.substring(n + 1, last_address.length());
				sb.append("</" + Sanitizer.sanitizeNode(node) + ">");
				sb.append("<" + Sanitizer.sanitizeNode(node) + ">");
			} else {
				// Otherwise the longest common case-insensitive prefix of the two paths is kept
				// open; for previous "A/B/C" and current "A/D", last_matched is 0, so </C></B> is
				// written and then <D>.
				String current_address[] = StringTools.tokenize(mdi, "/");
				String previous_address[] = StringTools.tokenize(last_address, "/");

				// Find the matched tag
				if (current_address.length <= previous_address.length) {
					int last_matched = -1;
					int max = current_address.length > previous_address.length ? previous_address.length : current_address.length;
					for (int i = 0; i < max; i++) {
						if (current_address[i].equalsIgnoreCase(previous_address[i])) {
							last_matched = i;
						} else {
							break;
						}
					}
					for (int i = previous_address.length - 1; i > last_matched; i--) {
						sb.append("</" + Sanitizer.sanitizeNode(previous_address[i]) + ">");
					}
					for (int i = last_matched + 1; i < current_address.length; i++) {
						sb.append("<" + Sanitizer.sanitizeNode(current_address[i]) + ">");
					}
				} else if (current_address.length > previous_address.length) {
					int last_matched = -1;
					for (int i = 0; i < previous_address.length; i++) {
						if (current_address[i].equalsIgnoreCase(previous_address[i])) {
							last_matched = i;
						} else {
							break;
						}
					}
					for (int i = previous_address.length - 1; i > last_matched; i--) {
						sb.append("</" + Sanitizer.sanitizeNode(previous_address[i]) + ">");
					}
					// Together with the next loop, this opens every current segment after the
					// common prefix, continuing past the end of the previous path.
					for (int i = last_matched + 1; i < previous_address.length; i++) {
						sb.append("<" + Sanitizer.sanitizeNode(current_address[i]) + ">");
					}
					for (int i = previous_address.length; i < current_address.length; i++) {
						sb.append("<" + Sanitizer.sanitizeNode(current_address[i]) + ">");
					}
				} else {
					for (int i = 0; i < current_address.length; i++) {
						sb.append("<" + Sanitizer.sanitizeNode(current_address[i]) + ">");
					}
				}

				last_address = mdi;
			}

			for (FieldDefinition fd_ : fds) {
				fd = fd_;
				// A sub-field's parent path is its id or alias without the last segment; the tags
				// of that parent stay open across consecutive sub-fields that share it.
				if (fd.isSubField()) {
					String parent_ = this.getParent(this.getAlias(fd, alias));
					if (parent == null) {
						parent = parent_;

						String nodes[] = StringTools.tokenize(parent, "/");
						if (nodes.length > 1) {
							// Walks up the parent chain from the field so that fdps[i] is the
							// definition for nodes[i], letting each opened ancestor tag carry its
							// own attributes.
							FieldDefinition fdps[] = new FieldDefinition[nodes.length];
							fdps[fdps.length - 1] = fd.getParent();
							for (int i = fdps.length - 1; i > 0; i--) {
								fdps[i - 1] = fdps[i].getParent();
							}
							for (int i = 0; i < nodes.length; i++) {
								sb.append("<" + Sanitizer.sanitizeNode(nodes[i]) + getAttributes(fdps[i], mdi + "/" + fdps[i].getId(), hmapped, empty) + ">");
							}
						} else {
							FieldDefinition fdp = fd.getParent();
							sb.append("<" + Sanitizer.sanitizeNode(parent) + getAttributes(fdp, mdi + "/" + fdp.getId(), hmapped, empty) + ">");
						}
					} else {
						if (!parent.equalsIgnoreCase(parent_)) {
							int x = parent_.lastIndexOf("/");
							// The new parent is a direct child of the open one, as with "A" then
							// "A/B", so only the extra segment "B" is opened, without attributes.
							if (x > 0 && parent_.substring(0, x).equalsIgnoreCase(parent)) {
								parent = parent_;
								sb.append("<" + Sanitizer.sanitizeNode(parent.substring(x + 1)) + ">");
							} else {
								int y = parent.lastIndexOf("/");
								if (y > 0) {
									String o_parents[] = StringTools.tokenize(parent, "/");
									String n_parents[] = StringTools.tokenize(parent_, "/");
									int override = -1;
									// override is the first index where the old and new parent
									// paths differ; for old "A/B/C" and new "A/D" it is 1, so
									// </C></B> and then <D> are written. If the new path only
									// extends the old, override becomes the old length and just
									// the extra segments are opened.
									for (int i = 0; i < o_parents.length; i++) {
										if (i >= n_parents.length || (i < n_parents.length && !n_parents[i].equalsIgnoreCase(o_parents[i]))) {
											override = i;
											break;
										}
									}
									if (override >= 0) {
										for (int i = o_parents.length - 1; i >= override; i--) {
											sb.append("</" + Sanitizer.sanitizeNode(o_parents[i]) + ">");
										}
									}
									if (override < 0) {
										override = o_parents.length;
									}
									if (override >= 0 && override < n_parents.length) {
										for (int i = override; i < n_parents.length; i++) {
											sb.append("<" + Sanitizer.sanitizeNode(n_parents[i]) + ">");
										}
									}
								} else {
									// A single-segment old parent is closed as a whole and the new
									// parent is opened with the attributes of the field's parent
									// definition.
									sb.append("</" + Sanitizer.sanitizeNode(parent) + ">");
									FieldDefinition fdp = fd.getParent();
									sb.append("<" + Sanitizer.sanitizeNode(parent_) + getAttributes(fdp, mdi + "/" + fdp.getId(), hmapped, empty) + ">");
								}
								parent = parent_;
							}
						}
					}
				} else {
					// A plain field ends any open sub-field group, so all open parent tags are
					// closed innermost first.
					if (parent != null) {
						String parents[] = StringTools.tokenize(parent, "/");
						for (int y = parents.length - 1; y >= 0; y--) {
							sb.append("</" + Sanitizer.sanitizeNode(parents[y]) + ">");
						}
						parent = null;
					}
				}

				// The mapping key is the message path plus the field id, or the bare id when the
				// message id is empty.
				String key = mdi.length() > 0 ? mdi + "/" + fd.getId() : fd.getId();
				MappedDefinition mapped = hmapped.get(key);

				String val = getValue(fd, mapped, empty);

				// For a non-empty message id, only the last path segment becomes the element name.
				String fld_node = mdi + "/" + (parent != null ? dropParent(getAlias(fd, alias)) : getAlias(fd, alias));
				if (fld_node.indexOf("/") > 0) {
					fld_node = fld_node.substring(fld_node.lastIndexOf("/") + 1);
				}

				String attr = getAttributes(fd, key, hmapped, empty);

				// Unmapped fields with no attributes are dropped. If attributes exist, the element
				// is still written, with empty content in place of the sentinel.
				if (attr.length() == 0 && val.equalsIgnoreCase(BREAK_CONTINUE)) {
					continue;
				} else {
					if(val.length() == 0) {
						sb.append("<" + Sanitizer.sanitizeNode(fld_node) + attr + " />");
					} else {
						sb.append("<" + Sanitizer.sanitizeNode(fld_node) + attr + ">" + (val.equalsIgnoreCase(BREAK_CONTINUE) ? "" : val) + "</" + Sanitizer.sanitizeNode(fld_node) + ">");
					}
				}
			}

			// Closes parent tags left open by sub-fields at the end of the message, so the next
			// message starts from the message path alone.
			if (parent != null) {
				int x = parent.indexOf("/");
				if (x > 0) {
					String parents[] = StringTools.tokenize(parent, "/");
					for (int y = parents.length - 1; y >= 0; y--) {
						sb.append("</" + Sanitizer.sanitizeNode(parents[y]) + ">");
					}
				} else {
					sb.append("</" + Sanitizer.sanitizeNode(parent) + ">");
				}
				parent = null;
			}
		}

		// After the last message, its path is closed innermost first to finish the document.
		String previous_address[] = StringTools.tokenize(last_address, "/");
		for (int i = previous_address.length - 1; i >= 0; i--) {
			sb.append("</" + Sanitizer.sanitizeNode(previous_address[i]) + ">");
		}

		// Encoding
		String xmldoc = sb.toString();

		// UTF-8 and Cp037 go through StringTools helpers. Any other name goes to String.getBytes,
		// which throws UnsupportedEncodingException for a charset the JVM does not know.
		if (global_cp.equalsIgnoreCase("UTF-8")) {
			setBytes(StringTools.toByteArray(xmldoc));
		} else if (global_cp.equalsIgnoreCase("Cp037")) {
			setBytes(StringTools.toCp037ByteArray(xmldoc));
		} else {
			setBytes(xmldoc.getBytes(global_cp));
		}
	}

	/**
	 * XML element initializer - arbitrary input
	 * 
	 * @param eRoot Root element
	 * @param cp Code Page
	 * @throws Exception
	 */
	private final void initialize2(XMLElement eRoot, String cp) throws Exception {

		StringBuilder sb = new StringBuilder(12 * 1024); // assume 12K
		String global_cp = cp;
		if (global_cp == null) {
			global_cp = "UTF-8";
		}

		/*
		 * XML Header
		 */
		sb.append("<?xml version=\"1.0\" encoding=\"" + global_cp + "\"?>");

		sb.append("<" + Sanitizer.sanitizeNode(eRoot.getName()));
		if (eRoot.hasAttribute()) {
			ArrayList<String> attrskey = eRoot.getAttributes();
			for (String attrkey : attrskey) {
				sb.append(" " + attrkey + "=\"" + Sanitizer.sanitizeXMLValue(eRoot.getAttribute(attrkey)) + "\"");
			}
		}
		if (eRoot.hasChild()) {
			sb.append(">");

			// Loop
			ArrayList<XMLElement> eElems = eRoot.getChildren();
			for (XMLElement eElem : eElems) {
				writeXML(sb, eElem, 1);
			}

			sb.append("</" + Sanitizer.sanitizeNode(eRoot.getName()) + ">");
		} else if (eRoot.hasValue()) {
			sb.append(">");
			sb.append(Sanitizer.sanitizeXMLValue(eRoot.getValue()));
			sb.append("</" + Sanitizer.sanitizeNode(eRoot.getName()) + ">");
		} else {
			sb.append(" />");
		}

		// Encoding
		String xmldoc = sb.toString();
		if (global_cp.equalsIgnoreCase("UTF-8")) {
			setBytes(StringTools.toByteArray(xmldoc));
		} else if (global_cp.equalsIgnoreCase("Cp037")) {
			setBytes(StringTools.toCp037ByteArray(xmldoc));
		} else {
			setBytes(xmldoc.getBytes(global_cp));
		}

	}

	/**
	 * Same element rules as the root, applied recursively in document order; depth grows by one
	 * per level.
	 */
	private final void writeXML(StringBuilder sb, XMLElement eElem, int depth) throws Exception {
		sb.append("<" + Sanitizer.sanitizeNode(eElem.getName()));
		if (eElem.hasAttribute()) {
			ArrayList<String> attrskey = eElem.getAttributes();
			for (String attrkey : attrskey) {
				sb.append(" " + attrkey + "=\"" + Sanitizer.sanitizeXMLValue(eElem.getAttribute(attrkey)) + "\"");
			}
		}
		if (eElem.hasChild()) {
			sb.append(">");

			ArrayList<XMLElement> eSubElems = eElem.getChildren();
			for (XMLElement eSubElem : eSubElems) {
				writeXML(sb, eSubElem, depth + 1);
			}
			sb.append("</" + Sanitizer.sanitizeNode(eElem.getName()) + ">");
		} else if (eElem.hasValue()) {
			sb.append(">");
			sb.append(Sanitizer.sanitizeXMLValue(eElem.getValue()));
			sb.append("</" + Sanitizer.sanitizeNode(eElem.getName()) + ">");
		} else {
			sb.append(" />");
		}
	}

	private final String getValue(FieldDefinition fd, MappedDefinition mapped, boolean empty) {
		String val = null;

		String fd_format = fd.getFormat();
		String mask = null;
		if (fd_format != null && fd_format.startsWith("mask://")) {
			mask = fd_format.substring(7);
		}

		if (mapped != null) {
			TargetDefinition td = mapped.getTargetDefinition();
			String fd_format_ = td.getFormat();
			if (fd_format_ != null && fd_format_.startsWith("mask://")) {
				mask = fd_format_.substring(7);
			}
			val = mapped.getValue();
			if (val == null) {
				val = "";
			}
		} else {
			if (empty) {
				val = "";
			} else {
				return BREAK_CONTINUE;
			}
		}

		int dec = fd.getDecimal();
		int len = fd.getLength();

		// Type 0 passes the value unchanged. Types 1, 2 and 21 are escaped and then masked as
		// text, or lose trailing whitespace when there is no mask.
		switch (fd.getType()) {
		case 0:
			break;
		case 1:
		case 2:
		case 21:
			val = Sanitizer.sanitizeXMLValue(val);
			if (mask != null) {
				val = Masking.mask(true, len, 0, mask, val);
			} else {
				val = StringTools.trimTrailing(val);
			}
			break;
		case 11:
		case 12:
		case 13:
			// Without a mask, one is built from length and decimals: length 5 with 2 decimals
			// gives "####0.00", and length 5 with none gives "####0". With decimals, len - 1 must
			// be at least 0, and len - 1 and dec must fit inside the literal runs, or substring
			// throws.
			if (mask == null) {
				if (dec > 0) {
					mask = "################################################################################################################################".substring(0, len - 1) + "0." + "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, dec);
				} else {
					if (len > 0) {
						mask = "################################################################################################################################".substring(0, len - 1) + "0";
					} else {
						mask = "0";
					}
				}
			}
			val = Masking.mask(false, len, dec, mask, val);
			break;
		// Length counts bytes holding two digits each, so length 3 with no decimals gives the mask
		// "#####0".
		case 14:
			// two digits per byte
			if (mask == null) {
				if (dec > 0) {
					mask = "################################################################################################################################".substring(0, len * 2 - 1) + "0." + "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, dec);
				} else {
					if (len > 0) {
						mask = "################################################################################################################################".substring(0, len * 2 - 1) + "0";
					} else {
						mask = "0";
					}
				}
			}
			val = Masking.mask(false, len, dec, mask, val);
			break;
		// "Y", "1" or "true", compared case-insensitively, become "true"; anything else, including
		// an empty value, becomes "false".
		case 23:
			if (val.equalsIgnoreCase("Y") || val.equalsIgnoreCase("1") || val.equalsIgnoreCase("true")) {
				val = "true";
			} else {
				val = "false";
			}
			break;
		default:
			// Same generated masks as the numeric types, except that with no decimals and a length
			// of zero or less, the mask stays null when passed to Masking.mask.
			if (mask == null) {
				if (dec > 0) {
					mask = "################################################################################################################################".substring(0, len - 1) + "0." + "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, dec);
				} else {
					if (len > 0) {
						mask = "################################################################################################################################".substring(0, len - 1) + "0";
					}
				}
			}
			val = Masking.mask(false, len, dec, mask, val);
			break;
		}
		return val;
	}

	/**
	 * Builds the attribute text for an element: each attribute is looked up under the element key
	 * with "(name)" inserted before any "_@" suffix, otherwise appended. For example, "Msg/Amt"
	 * with attribute "cur" gives "Msg/Amt(cur)", and "Msg/Amt_@2" gives "Msg/Amt(cur)_@2".
	 */
	private String getAttributes(FieldDefinition fd, String key, HashMap<String, MappedDefinition> hmapped, boolean empty) {
		String attributes = "";

		if (fd.getAttributesCount() > 0) {

			StringBuilder sbattributes = new StringBuilder(256);
			ArrayList<FieldDefinition> aattrs = fd.getAttributes();

			for (FieldDefinition attr : aattrs) {
				String attr_id = attr.getId();
				int n = attr_id.lastIndexOf("/");
				attr_id = attr_id.substring(n + 1);
				String attrkey = key;
				int x = attrkey.lastIndexOf("_@");
				if (x > 0) {
					attrkey = attrkey.substring(0, x) + "(" + attr_id + ")" + attrkey.substring(x);
				} else {
					attrkey = attrkey + "(" + attr_id + ")";
				}
				MappedDefinition attrmapped = hmapped.get(attrkey);
				String attr_val = getValue(attr, attrmapped, empty);

				if (attr_val.equalsIgnoreCase(BREAK_CONTINUE)) {
					continue;
				} else {
					// A mapped attribute with an empty value falls back to the definition's
					// default value. If that is still empty, the attribute is not written.
					if (attr_val.length() == 0) {
						attr_val = attr.getDefaultValue();
					}
				}

				if (attr_val.length() > 0) {
					sbattributes.append(attr_id + "=\"" + attr_val + "\" ");
				}
			}

			// The result is either empty or starts with a space, so callers can append it directly
			// after the tag name.
			String attr = sbattributes.toString().trim();

			if (attr.length() > 0) {
				attributes = " " + attr;
			} else {
				attributes = "";
			}

			sbattributes = null;
			return attributes;
		} else {
			return attributes;
		}
	}

	/**
	 * Returns everything before the last slash, or null when there is no slash or it is the first
	 * character, which marks the field as not a sub-field.
	 */
	private final String getParent(String path) {
		int n = path.lastIndexOf("/");
		if (n > 0) {
			path = path.substring(0, n);
		} else {
			path = null;
		}
		return path;
	}

	/**
	 * Keeps only the last segment when a slash appears after the first character; otherwise the
	 * path is returned unchanged.
	 */
	private final String dropParent(String path) {
		int n = path.lastIndexOf("/");
		if (n > 0) {
			path = path.substring(n + 1);
		}
		return path;
	}

	/**
	 * The first alias is used only when aliases are enabled and it is non-empty; every other case
	 * falls back to the field id.
	 */
	private final String getAlias(FieldDefinition fd, boolean alias) {
		String fld_node = null;
		String key = fd.getId();
		ArrayList<String> aliases = fd.getAlias();
		if (alias && aliases != null && aliases.size() > 0) {
			fld_node = aliases.get(0);
			if (fld_node == null || fld_node.length() == 0) {
				fld_node = key;
			}
		} else {
			fld_node = key;
		}
		return fld_node;
	}

}
