/*
 * Renders a format definition as an XML dataset: a NewDataSet element holding one Table1 row per
 * occurrence. setHeaderRows runs first and fills three maps: a column number per message/field
 * key, plus an element name and a formatted value per 'column.occurrence' sequence. It also
 * records the highest column and occurrence seen. setDataRows then walks occurrences 0 to that
 * maximum and columns 1 to that maximum, emitting each cell as an element and reusing occurrence 0
 * when a column lacks a value for the row. The XML text is encoded with the format's encoding,
 * defaulting to UTF-8.
 */
package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;

import java.util.ArrayList;
import java.util.HashMap;

public class DatasetBuilder extends BuilderAbstract {

	/**
	 * Message id + '/' + sanitized field id to its 1-based column number, kept as a decimal
	 * string.
	 */
	private HashMap<String, String> hcolumns = new HashMap<String, String>();
	/**
	 * Sequence 'column.occurrence' to the sanitized element name.
	 */
	private HashMap<String, String> hfields = new HashMap<String, String>();
	/**
	 * Sequence to formatted cell value; this map is separate from the base class map, so getValues
	 * does not return it.
	 */
	private HashMap<String, String> hvalues = new HashMap<String, String>();

	/**
	 * Highest column and occurrence seen; they bound the loops in setDataRows.
	 */
	private int fields_max_index = 0;
	private int occurs_max_index = 0;

	public DatasetBuilder(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {
		super("Recordset");
		initialize(fmtdef, hmapped);
	}

	private final void initialize(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {
		StringBuilder sb = new StringBuilder(1024 * 12);
		String global_cp = fmtdef.getEncoding();
		if (global_cp == null)
			global_cp = "UTF-8";
		sb.append("<NewDataSet>");
		// Process fields -- construct all the unique columns and hvalues
		setHeaderRows(fmtdef, hmapped);
		sb.append(setDataRows(fmtdef));
		sb.append("</NewDataSet>");
		String xmldoc = sb.toString();
		// Store value in bytes with proper encoding
		if (global_cp.equalsIgnoreCase("UTF-8")) {
			setBytes(StringTools.toByteArray(xmldoc));
		} else if (global_cp.equalsIgnoreCase("Cp037")) {
			setBytes(StringTools.toCp037ByteArray(xmldoc));
		} else {
			setBytes(xmldoc.getBytes(global_cp));
		}
	}

	private final void setHeaderRows(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) {
		int index = 0;
		int field = -1;
		for (MessageDefinition md : fmtdef.getMessageDefinitions()) {
			ArrayList<FieldDefinition> fds = md.getFields();
			for (FieldDefinition fd : fds) {
				int occurs;
				// The column key uses the sanitized id, so field ids that sanitize to the same
				// text share one column and differ only by occurrence.
				String id = Sanitizer.sanitizeNode(fd.getId());
				String key = md.getId() + "/" + id;
				// Lookup the field position based on the key
				String field_ = hcolumns.get(key);
				if (field_ == null) {
					// We must add a new column
					index++;
					hcolumns.put(key, Integer.toString(index));
					field = index;
				} else {
					// Reuse the existing column position
					try {
						field = Integer.parseInt(field_);
					} catch (NumberFormatException ex) {
					}
				}
				// Occurrence comes from the raw id's '_@' suffix, e.g. 'amt_@2' gives 2 and an id
				// without it gives 0.
				occurs = getNodeOccurrence(fd.getId());
				if (field > fields_max_index)
					fields_max_index = field;
				if (occurs > occurs_max_index)
					occurs_max_index = occurs;
				String sequence = Integer.toString(field) + "." + Integer.toString(occurs);
				// Mapping lookup uses the raw field id, not the sanitized one used for the column
				// key.
				MappedDefinition mapped = hmapped.get(md.getId() + "/" + fd.getId());
				String val = getValue(fd, mapped);
				// A later field with the same sequence overwrites the earlier value and name.
				hvalues.put(sequence, val);
				hfields.put(sequence, id);
			}
		}
	}

	private final String setDataRows(FormatDefinition fmtdef) {
		StringBuilder sb = new StringBuilder();
		// Loop starts at occurrence 0, so there are occurs_max_index + 1 rows, at least one even
		// with no fields.
		for (int n = 0; n <= occurs_max_index; n++) {
			sb.append("<Table1>");
			for (int i = 1; i <= fields_max_index; i++) {
				String sequence = Integer.toString(i) + "." + Integer.toString(n);
				String val = hvalues.get(sequence);
				// Fall back to the first occurrence
				if (val == null) {
					sequence = Integer.toString(i) + "." + Integer.toString(0);
					val = hvalues.get(sequence);
				}
				// Columns with neither value are left out of the row rather than written empty.
				if (val != null) {
					String field = hfields.get(sequence);
					// Values go in as they are; only bitmap, filler and alphanumeric types pass
					// through sanitizeXMLValue in getValue.
					sb.append("<" + field + ">" + hvalues.get(sequence) + "</" + field + ">");
				}
			}
			sb.append("</Table1>");
		}
		return sb.toString();
	}

	/**
	 * An unmapped field becomes an empty string, not an initialized default, and a mapping without
	 * a target keeps the field's own mask.
	 */
	private final String getValue(FieldDefinition fd, MappedDefinition mapped) {
		String val = null;
		String fd_format = fd.getFormat();
		String mask = null;
		if (fd_format != null) {
			if (fd_format.startsWith("mask://"))
				mask = fd_format.substring(7);
		}

		if (mapped != null) {
			TargetDefinition td = mapped.getTargetDefinition();
			if (td != null) {
				fd_format = td.getFormat();
				if (fd_format != null) {
					if (fd_format.startsWith("mask://"))
						mask = fd_format.substring(7);
				}
			}
			val = mapped.getValue();
			if (val == null)
				val = "";
		} else {
			val = "";
		}

		switch (fd.getType()) {
		case 0: // Binary
			break;

		case 1: // Bitmap
		case 2: // Filler
		case 21: // Character-Alphanumeric
			// Sanitize the value first
			val = Sanitizer.sanitizeXMLValue(val);
			if (mask != null) {
				val = Masking.mask(true, fd.getLength(), 0, mask, val);
			} else {
				// Trim trailing blanks
				val = StringTools.trimTrailing(val);
			}
			break;

		case 11: // Character-Numeric
		case 12: // ISO-Packed
		case 13: // IBM-Zoned
			if (mask == null) {
				int dec = fd.getDecimal();
				if (dec > 0) {
					// We have a decimal value, so build mask
					mask = ("################################################################################################################################"
							.substring(0, fd.getLength() - 1))
							+ "0."
							+ ("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
									.substring(0, fd.getDecimal()));
				} else {
					mask = ("################################################################################################################################"
							.substring(0, fd.getLength() - 1)) + "0";
				}
			}
			val = Masking.mask(false, fd.getLength(), fd.getDecimal(), mask, val);
			break;
		// Packed length counts bytes, so the default mask allows two digits per byte: length 3
		// with 1 decimal gives '#####0.0'.
		case 14: // IBM-Packed
			if (mask == null) {
				int dec = fd.getDecimal();
				if (dec > 0) {
					// We have a decimal value, so build mask
					mask = ("################################################################################################################################"
							.substring(0, fd.getLength() * 2 - 1))
							+ "0."
							+ ("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
									.substring(0, fd.getDecimal()));
				} else {
					mask = ("################################################################################################################################"
							.substring(0, fd.getLength() * 2 - 1)) + "0";
				}
			}
			val = Masking.mask(false, fd.getLength(), fd.getDecimal(), mask, val);
			break;
		case 23: // Boolean
			try {
				// Anything but a case-insensitive 'true' gives N.
				val = Boolean.parseBoolean(val) ? "Y" : "N";
			} catch (Exception ex) {
				val = "N";
			}
			break;
		default:
			if (mask == null) {
				int dec = fd.getDecimal();
				if (dec > 0) {
					// We have a decimal value, so build mask
					mask = ("################################################################################################################################"
							.substring(0, fd.getLength() - 1))
							+ "0."
							+ ("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
									.substring(0, fd.getDecimal()));
				} else {
					mask = ("################################################################################################################################"
							.substring(0, fd.getLength() - 1)) + "0";
				}
			}
			val = Masking.mask(false, fd.getLength(), fd.getDecimal(), mask, val);
			break;
		}
		return val;
	}

	/**
	 * Returns the integer after the first '_@', or 0 when the marker is absent, at position 0, or
	 * followed by non-digits; e.g. 'qty_@3' gives 3, 'qty_@x' gives 0.
	 */
	public static final int getNodeOccurrence(String str) {
		int v = 0;
		int n = str.indexOf("_@");
		if (n > 0) {
			str = str.substring(n + 2);
			try {
				v = Integer.parseInt(str);
			} catch (NumberFormatException ex) {
			}
		}
		return v;
	}
}
