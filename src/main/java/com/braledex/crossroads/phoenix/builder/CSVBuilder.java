/*
 * Renders a format definition as delimited text bytes. For each message that has fields, each
 * field's value comes from the mapping keyed by message id, '/' and field id, or else from an
 * initialized default. The value is formatted by field type (masked numerics, quoted
 * alphanumerics, Y/N booleans) and followed by the field delimiter. It is then encoded with the
 * first encoding set on the target, field, message or format, falling back to UTF-8. A record
 * delimiter ends each such message and is also written inside it whenever the field index count
 * rises; the final byte of the whole buffer is dropped before storing.
 */
package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CSVBuilder extends BuilderAbstract {
	public CSVBuilder(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {
		super("CSV");
		initialize(fmtdef, hmapped);
	}

	private final void initialize(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 4);
		// Delimiters default to comma, double quote and CRLF when the format leaves them unset.
		String fld_delim = fmtdef.getFieldDelimiter();
		if (fld_delim == null)
			fld_delim = ",";
		String str_delim = fmtdef.getStringDelimiter();
		if (str_delim == null)
			str_delim = "\"";
		String rec_delim = fmtdef.getRecordDelimiter();
		if (rec_delim == null)
			rec_delim = "\r\n";
		byte[] brec_delim = StringTools.toByteArray(rec_delim);
		ArrayList<MessageDefinition> mds = fmtdef.getMessageDefinitions();
		for (MessageDefinition md : mds) {
			ArrayList<FieldDefinition> fds = md.getFields();
			if (fds.size() == 0)
				continue;
			// Determine whether we must account for multi record
			int tstFirst = StringTools.getIndexCount(fds.get(0).getId());
			int tstLast = StringTools.getIndexCount(fds.get(fds.size() - 1).getId());
			// Multi-record only when the first field's id has index count zero and the last has a
			// higher one; e.g. counts 0 and 2 make each rise in count start a new record.
			boolean hasMultiRecord = (tstFirst == 0 && tstLast > tstFirst) ? true : false;
			int idxCur = -1, idxLst = -1;
			for (FieldDefinition fd : fds) {
				String key = md.getId() + "/" + fd.getId();
				MappedDefinition mapped = hmapped.get(key);
				String val = null;
				String localized_cp = null;
				// Check whether we must write record delimiter
				if (hasMultiRecord) {
					// idxLst holds the previous field's count; a rise over a non-negative previous
					// count means this field opens a new record, so the delimiter goes before it,
					// and the first field never triggers it because idxLst starts at -1.
					idxLst = idxCur;
					idxCur = StringTools.getIndexCount(key);
					// We wrap to the next record
					if (idxCur > idxLst && idxLst >= 0) {
						// Terminate the line -- we need to write record
						// delimiter
						baos.write(brec_delim);
					}
				}
				String fd_format = fd.getFormat();
				String mask = null;
				if (fd_format != null && fd_format.startsWith("mask://"))
					mask = fd_format.substring(7);
				// A target format overrides the field's format; if the target format is null or
				// not a mask, the mask taken from the field stays in effect.
				if (mapped != null) {
					TargetDefinition td = mapped.getTargetDefinition();
					fd_format = td.getFormat();
					if (fd_format != null && fd_format.startsWith("mask://"))
						mask = fd_format.substring(7);
					localized_cp = td.getEncoding();
					val = mapped.getValue();
					if (val == null)
						val = "";
				} else {
					val = ConvertTools.getInitializedValues(fd.getLength(), fd.getDecimal(), fd.getType());
				}
				// Encoding falls through target, field, message, format and finally UTF-8.
				if (localized_cp == null)
					localized_cp = fd.getEncoding();
				if (localized_cp == null)
					localized_cp = md.getEncoding();
				if (localized_cp == null)
					localized_cp = fmtdef.getEncoding();
				if (localized_cp == null)
					localized_cp = "UTF-8";
				// Each case leaves val ending in one field delimiter; the last-field step below
				// strips one character, so it removes the whole delimiter only when fld_delim is
				// one character long.
				switch (fd.getType()) {
				case 0: // Binary
					val = val + fld_delim;
					break;
				case 1: // Bitmap
				case 2: // Filler
					val = StringTools.toString(ConvertTools.cvAlphaToBitmap(fd.getLength(), val)) + fld_delim;
					break;
				case 11: // Character-Numeric
				case 12: // ISO-Packed
				case 13: // IBM-Zoned
				case 14: // IBM-Packed
					// Without a mask, one is built from length and decimals: length 5 with 2
					// decimals gives '####0.00', length 3 with none gives '##0'.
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
					val = Masking.mask(false, fd.getLength(), fd.getDecimal(), mask, val) + fld_delim;
					break;
				case 21: // Character-Alphanumeric
					if (mask != null) {
						// Mask available
						val = str_delim + Masking.mask(true, fd.getLength(), 0, mask, val) + str_delim + fld_delim;
					} else {
						// We must trim and encapsulate in quotes
						val = str_delim + StringTools.trimTrailing(val) + str_delim + fld_delim;
					}
					break;
				case 23: // Boolean
					try {
						// parseBoolean accepts only a case-insensitive 'true', so anything else,
						// null included, yields N.
						val = (Boolean.parseBoolean(val) ? "Y" : "N") + fld_delim;
					} catch (Exception ex) {
						val = "N" + fld_delim;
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
					val = Masking.mask(false, fd.getLength(), fd.getDecimal(), mask, val) + fld_delim;
					break;
				}
				// Identity comparison of ids: it matches when fd's id is the same object as the
				// last entry's id.
				if (fds.get(fds.size() - 1).getId() == fd.getId()) {
					// We are on the last field, so no trailing delimiter
					val = val.substring(0, val.length() - 1);
				}
				byte[] bval = null;
				// UTF-8 and Cp037 go through StringTools helpers; any other name goes to
				// String.getBytes, which throws UnsupportedEncodingException for an unknown
				// charset.
				if (localized_cp.equalsIgnoreCase("UTF-8")) {
					bval = StringTools.toByteArray(val);
				} else if (localized_cp.equalsIgnoreCase("Cp037")) {
					bval = StringTools.toCp037ByteArray(val);
				} else {
					bval = val.getBytes(localized_cp);
				}
				baos.write(bval);
			}
			// We must write the trailing record delimiter
			baos.write(brec_delim);
		}
		// Drops the buffer's last byte, which with the default CRLF removes only the LF; an empty
		// buffer makes the new array length -1 and throws NegativeArraySizeException.
		byte[] temp = baos.toByteArray();
		byte[] data = new byte[temp.length - 1];
		System.arraycopy(temp, 0, data, 0, data.length);
		setBytes(data);
	}
}
