/*
 * Assembles a fixed-layout message in a ByteBuffer sized by the format's declared length. Each
 * field is written in definition order through writeToBuffer, which resolves a codepage and
 * converts the value by type code. Mapped fields whose ids start with "E" or "Z" set bits in a
 * BitSet. An unmapped field numbered 1 reserves zero bytes for a bitmap and remembers its
 * position, length and type. After all fields are written, a bitmap of type 2 is built from the
 * BitSet and copied into that slot before setBytes stores the result.
 */
package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.definitions.VaryLengthDefinition;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

public class ISOBuilder extends BuilderAbstract {

	public ISOBuilder(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {

		super("ISO");

		initialize(fmtdef, hmapped);
	}

	private final void initialize(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {

		// Writing past the declared length makes ByteBuffer throw BufferOverflowException.
		final ByteBuffer buff = ByteBuffer.allocate(fmtdef.getDeclaredLength());

		final BitSet bitSet = new BitSet(64);

		int bitmapLength = -1;
		int bitmapPosition = -1;
		int bitmapType = -1;

		final ArrayList<MessageDefinition> mds = fmtdef.getMessageDefinitions();
		for (final MessageDefinition md : mds) {
			final ArrayList<FieldDefinition> fds = md.getFields();
			for (final FieldDefinition fd : fds) {

				final String key = new StringBuilder().append(md.getId()).append("/").append(fd.getId()).toString();
				final MappedDefinition mapped = hmapped.get(key);

				final VaryLengthDefinition vary = fd.getVaryingLength();

				String val = null;
				String localizedCodepage = null;
				int justify = 0;

				int length = fd.getLength();

				String fd_format = fd.getFormat();
				String mask = null;
				if(fd_format != null && fd_format.startsWith("mask://")) {
					mask = fd_format.substring(7);
				}

				if(mapped != null) { // mapped value
					final TargetDefinition td = mapped.getTargetDefinition();
					justify = td.getJustify();
					localizedCodepage = td.getEncoding();

					val = mapped.getValue();

					// For a varying-length field, the length becomes that of the trimmed value, so
					// " AB " gives 2; that number is also what the length prefix carries.
					if (vary != null && val != null) {
						length = val.trim().length();
					}

					final String id = fd.getId();
					// The number after the prefix, cut at the "." for subfields, selects bit
					// nid-1, so "E3" sets bit 2. A number above 64 also sets bit 0, so "E70" sets
					// bits 69 and 0. Ids that do not parse are ignored, but the field is still
					// written.
					if(id.startsWith("E") || id.startsWith("Z")) {
						try {
							final String xid = fd.isSubField() ? id.substring(1, id.indexOf(".")) : id.substring(1);
							int nid = Integer.parseInt(xid);
							bitSet.set(nid - 1);

							if (nid > 64 && !bitSet.get(0)) {
								bitSet.set(0);
							}
						}
						catch (final Exception ex) {
						}
					}

					writeToBuffer(fd, md, fmtdef, justify, length, mask, val, vary, localizedCodepage, buff);
				}
				else { // no mapped value

					// Unmapped fields are handled only until a bitmap slot has been reserved;
					// after field 1 reserves it, later unmapped fields are not written at all.
					if(bitmapLength < 0 && bitmapPosition < 0) { // no bitmap; find out if there's any

						int nid = -1;
						if (fd.getId().startsWith("E") || fd.getId().startsWith("Z")) {
							try {
								final String xid = fd.isSubField() ? fd.getId().substring(1, fd.getId().indexOf(".")) : fd.getId().substring(1);
								nid = Integer.parseInt(xid);
							}
							catch (final Exception ex) {
							}
						}

						// Field 0 and other unmapped fields are written with ConvertTools'
						// initialized value for their length, decimals and type.
						if(nid == 0) { // MTI
							val = ConvertTools.getInitializedValues(fd.getLength(), fd.getDecimal(), fd.getType());
							writeToBuffer(fd, md, fmtdef, justify, length, mask, val, vary, localizedCodepage, buff);
						}
						else if(nid == 1) { // reserve space for the bitmap; it is filled in at the end

							bitmapLength = fd.getLength();

							bitmapPosition = buff.position();
							bitmapType = fd.getType();

							byte[] dummy = new byte[bitmapLength];
							buff.put(dummy);

						}
						else { // any other field

							val = ConvertTools.getInitializedValues(fd.getLength(), fd.getDecimal(), fd.getType());
							writeToBuffer(fd, md, fmtdef, justify, length, mask, val, vary, localizedCodepage, buff);
						}
					}
					else {
						// bitmap constructed; don't need to do anything special
					}
				}
			}
		}

		// When a bitmap was reserved, the output is cut to the bytes actually written; otherwise
		// the whole declared-length array is stored, including any unused tail.
		if(bitmapLength > -1 && bitmapPosition > -1) { // update bitmap

			byte[] iso = new byte[buff.position()];
			System.arraycopy(buff.array(), 0, iso, 0, iso.length);

			// Only a bitmap of type 2 is overwritten from the BitSet; other types keep the
			// reserved zero bytes.
			if(bitmapType == 2) {

				byte[] bitmap = StringTools.parseBitMap(bitSet);

				System.arraycopy(bitmap, 0, iso, bitmapPosition, bitmap.length);
			}
			setBytes(iso);

		}
		else {
			setBytes(buff.array());
		}

	}

	private static final void writeToBuffer(final FieldDefinition fd, final MessageDefinition md, final FormatDefinition fmtdef,
											final int justify, final int length, final String mask, final String val, final VaryLengthDefinition vary,
											final String localizedCodepage, final ByteBuffer buff) throws Exception {

		// The codepage is the first non-null of the target, field, message and format encodings,
		// falling back to UTF-8.
		String lclCodepage = localizedCodepage;
		if(lclCodepage == null) {
			lclCodepage = fd.getEncoding();
		}
		if(lclCodepage == null) {
			lclCodepage = md.getEncoding();
		}
		if(lclCodepage == null) {
			lclCodepage = fmtdef.getEncoding();
		}
		if(lclCodepage == null) {
			lclCodepage = "UTF-8";
		}

		final byte[] bval = convertDataType(fd, lclCodepage, justify, length, mask, val);

		if (vary != null) {

			// A varying-length field is preceded by its length, converted from its decimal string
			// through a temporary field definition that carries the prefix type and prefix length;
			// length 12 is converted from "12".
			final byte[] bvar = convertDataType(new FieldDefinition(fd.getId(), "vary", null, null, null,
					vary.getType(), vary.getLength(), 0, null, null, -1, null, (byte) 0, null, lclCodepage, null, null, false, null),
					lclCodepage, justify, vary.getLength(), mask, Integer.toString(length));

			buff.put(bvar);
		}

		buff.put(bval);
	}

	private static final byte[] convertDataType(final FieldDefinition fd, final String codepage, final int justify, final int length,
												final String mask, final String val) throws Exception {
		byte[] bval = null;

		switch (fd.getType()) {

			case 0:

				bval = ConvertTools.cvAlphaToBinary(length, val);
				break;

			case 1:

				bval = ConvertTools.cvAlphaToBitmap(length, val);
				break;

			case 2:

				// Type 2 yields length zero bytes regardless of the value.
				bval = new byte[length];
				Arrays.fill(bval, (byte) 0x00);
				break;

			case 11:

				bval = ConvertTools.cvAlphaToNumeric(codepage, length, fd.getDecimal(), fd.getJustify(), val, mask);
				break;

			case 12:

				bval = ConvertTools.cvAlphaToISOPacked(length, val);
				break; 

			case 13:

				// Type 13 uses the plain numeric conversion for UTF-8 and the IBM numeric
				// conversion for any other codepage.
				if (codepage.equalsIgnoreCase("UTF-8")) {
					bval = ConvertTools.cvAlphaToNumeric(codepage, length, fd.getDecimal(), fd.getJustify(), val, mask);
				}
				else {
					bval = ConvertTools.cvAlphaToIBMNumeric(true, length, fd.getDecimal(), fd.getJustify(), val, mask);
				}
				break;

			case 14:

				bval = ConvertTools.cvAlphaToIBMPacked(length, fd.getDecimal(), fd.getJustify(), val == null ? null : val.trim());
				break; 

			case 21:

				bval = ConvertTools.cvAlphaToAlpha(codepage, justify, length, val);
				break;

			case 23:

				String sval;
				try {
					// Only "true" in any letter case becomes "Y"; every other value becomes "N".
					sval = Boolean.parseBoolean(val)? "Y":"N";
				}
				catch(Exception ex) {
					sval = "N";
				}

				bval = ConvertTools.cvAlphaToAlpha(codepage, justify, length, sval);
				break;

			default:

				// Other types take the value's bytes in the codepage, padded with spaces (0x20) up
				// to the field length or truncated to it.
				bval = val.getBytes(codepage);

				final byte[] padded = new byte[length];
				Arrays.fill(padded, (byte)0x20);
				System.arraycopy(bval, 0, padded, 0, Math.min(bval.length, padded.length));
				bval = padded;

				break;
		}

		return bval;
	}
}
