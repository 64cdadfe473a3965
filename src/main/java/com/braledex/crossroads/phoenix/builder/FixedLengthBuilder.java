/*
 * Renders a format definition as a fixed-length byte record. A buffer sized to the format's
 * declared length takes each field's bytes in message and field order. A value comes from the
 * mapping keyed by message id and field id, then from the field's first alias, and otherwise from
 * an initialized default. The field type picks a ConvertTools conversion; the encoding comes from
 * target, field, message, format or UTF-8, and justification from the target when positive.
 */
package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class FixedLengthBuilder extends BuilderAbstract {
	public FixedLengthBuilder(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {
		super("Fixed");
		initialize(fmtdef, hmapped);
	}

	private final void initialize(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {
		// Allocated zero-filled; if the fields add up to more than the declared length, buff.put
		// throws BufferOverflowException.
		ByteBuffer buff = ByteBuffer.allocate(fmtdef.getDeclaredLength());
		for (MessageDefinition md : fmtdef.getMessageDefinitions()) {
			for (FieldDefinition fd : md.getFields()) {
				String key = md.getId() + "/" + fd.getId();
				MappedDefinition mapped = hmapped.get(key);
				if (mapped == null) {
					// Only the first alias is tried.
					if (fd.getAlias() != null && fd.getAlias().size() > 0) {
						String als = md.getId() + "/" + fd.getAlias().get(0);
						mapped = hmapped.get(als);
					}
				}
				String val = null;
				String localized_cp = null;
				int justify = fd.getJustify();
				String fd_format = fd.getFormat();
				String mask = null;
				if (fd_format != null && fd_format.startsWith("mask://"))
					mask = fd_format.substring(7);
				// Only a positive target justify overrides the field's; the mask here comes from
				// the field format alone, never from the target.
				if (mapped != null) {
					TargetDefinition td = mapped.getTargetDefinition();
					if (td != null) {
						// Get the justify
						if (td.getJustify() > 0)
							justify = td.getJustify();
						// Get the encoding name
						localized_cp = td.getEncoding();
					}
					// A null mapped value is passed to the conversion as is, with no empty-string
					// default.
					val = mapped.getValue();
				} else {
					val = ConvertTools.getInitializedValues(fd.getLength(), fd.getDecimal(), fd.getType());
				}
				if (localized_cp == null)
					localized_cp = fd.getEncoding();
				if (localized_cp == null)
					localized_cp = md.getEncoding();
				if (localized_cp == null)
					localized_cp = fmtdef.getEncoding();
				if (localized_cp == null)
					localized_cp = "UTF-8";
				byte[] bval = null;
				switch (fd.getType()) {
				case 0: // Binary
					bval = ConvertTools.cvAlphaToBinary(fd.getLength(), val);
					break;
				case 1: // Bitmap
					bval = ConvertTools.cvAlphaToBitmap(fd.getLength(), val);
					break;
				case 2: // Filler
					// Filler ignores the value and writes zero bytes.
					bval = new byte[fd.getLength()];
					Arrays.fill(bval, (byte) 0);
					break;
				case 11: // Character-Numeric
					// The numeric conversions take the field's own justify, so the target override
					// reaches only the alphanumeric and boolean cases.
					bval = ConvertTools.cvAlphaToNumeric(localized_cp, fd.getLength(), fd.getDecimal(), fd.getJustify(), val, mask);
					break;
				case 12: // ISO Packed
					bval = ConvertTools.cvAlphaToISOPacked(fd.getLength(), val);
					break;
				case 13: // IBM Zoned
					// UTF-8 encoding uses the character-numeric form
					if (localized_cp.equalsIgnoreCase("UTF-8")) {
						bval = ConvertTools.cvAlphaToNumeric(localized_cp, fd.getLength(), fd.getDecimal(), fd.getJustify(), val, mask);
					} else {
						bval = ConvertTools.cvAlphaToIBMNumeric(true, fd.getLength(), fd.getDecimal(), fd.getJustify(), val, mask);
					}
					break;
				case 14: // IBM Packed
					bval = ConvertTools.cvAlphaToIBMPacked(fd.getLength(), fd.getDecimal(), fd.getJustify(), val);
					break;
				case 21: // Character-Alphanumeric
					bval = ConvertTools.cvAlphaToAlpha(localized_cp, justify, fd.getLength(), val);
					break;
				case 23: // Boolean
					try {
						val = Boolean.parseBoolean(val) ? "Y" : "N";
					} catch (Exception ex) {
						val = "N";
					}
					bval = ConvertTools.cvAlphaToAlpha(localized_cp, justify, fd.getLength(), val);
					break;
				default:
					// Other types: the encoded text is cut or space-padded to the field length,
					// e.g. 'AB' in length 4 gives 'AB' plus two byte-32 spaces.
					bval = val.getBytes(localized_cp);
					byte[] b = new byte[fd.getLength()];
					Arrays.fill(b, (byte) 32);
					System.arraycopy(bval, 0, b, 0, Math.min(bval.length, b.length));
					bval = b;
					break;
				}
				buff.put(bval);
			}
		}
		// The backing array is stored whole, including any unfilled zero tail.
		setBytes(buff.array());
	}
}
