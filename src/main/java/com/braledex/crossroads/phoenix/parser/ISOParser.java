/*
 * Decodes a fixed-layout byte message by walking the fields of every message definition in order
 * and reading each one from a running byte offset. A field is either a fixed number of bytes or a
 * length prefix followed by that many bytes; it is converted to a string by convertType and stored
 * with set under a messageId/fieldId key. A type 2 field is read as a bitmap, and after that,
 * fields whose id starts with E or Z are skipped when their numbered bit is clear, so fields must
 * be declared in wire order.
 */
package com.braledex.crossroads.phoenix.parser;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.VaryLengthDefinition;

import java.util.ArrayList;
import java.util.BitSet;

public class ISOParser extends ParserAbstract {

    /**
     * All parsing happens in the constructor; the format's encoding is the default for fields that
     * do not set their own.
     */
    public ISOParser(byte[] bdata, FormatDefinition fmt_def) throws Exception {
	super("ISO", fmt_def);
	String cp = fmt_def.getEncoding();
	parseElement(bdata, fmt_def, cp);
    }

    private final void parseElement(byte[] bdata, FormatDefinition fmt_def, String xcp) throws Exception {
	// Flattens all message definitions into two parallel lists, so index n in afds and anames
	// refers to the same field.
	ArrayList<FieldDefinition> afds = new ArrayList<FieldDefinition>();
	ArrayList<String> anames = new ArrayList<String>();
	ArrayList<MessageDefinition> amds = fmt_def.getMessageDefinitions();
	for (MessageDefinition md : amds) {
	    ArrayList<FieldDefinition> afds_ = md.getFields();
	    for (FieldDefinition fd : afds_) {
		afds.add(fd);
		String key = md.getId() + "/" + fd.getId();
		anames.add(key);
	    }
	}
	// Stays null until the first type 2 field is read, so fields before the bitmap are never
	// skipped.
	BitSet bitmap = null;
	int pos = 0;
	for (int n = 0; n < afds.size(); n++) {
	    byte[] bval = null;
	    FieldDefinition fd = afds.get(n);
	    if (bitmap != null) {
		String id = fd.getId();
		if (id.startsWith("E") || id.startsWith("Z")) {
		    try {
			// For a subfield the number lies between the prefix letter and the first dot, so Z12.1
			// checks bit 12; otherwise E4 checks bit 4. If the id cannot be parsed, the exception
			// is swallowed and the field is read.
			String xid = fd.isSubField() ? id.substring(1, id.indexOf(".")) : id.substring(1);
			int nid = Integer.parseInt(xid);
			if (!bitmap.get(nid)) {
			    continue;
			}
		    } catch (Exception e) {
		    }
		}
	    }
	    // Encoding falls back from the field's own setting to the format's, then to UTF-8.
	    String cp = fd.getEncoding();
	    if (cp == null || cp.length() == 0) {
		cp = xcp;
	    }
	    if (cp == null) {
		cp = "UTF-8";
	    }
	    int len = fd.getLength();
	    int type = fd.getType();
	    String val = null;
	    VaryLengthDefinition vd = fd.getVaryingLength();
	    // A fixed field reads exactly getLength bytes; System.arraycopy throws
	    // IndexOutOfBoundsException if fewer bytes remain.
	    if (vd == null) {
		bval = new byte[len];
		System.arraycopy(bdata, pos, bval, 0, bval.length);
		pos += len;
	    } else {
		// The prefix is decoded with its own type and parsed as a decimal integer, so a decoded
		// prefix of "025" makes the field 25 bytes long; a non-numeric prefix throws
		// NumberFormatException.
		bval = new byte[vd.getLength()];
		System.arraycopy(bdata, pos, bval, 0, bval.length);
		pos += bval.length;
		val = convertType(vd.getType(), bval, cp);
		len = Integer.parseInt(val);
		if (len < 0 || len > bdata.length - pos) {
		    throw new IndexOutOfBoundsException("Invalid length " + len + " for field " + fd.getId() + " at position " + pos);
		}
		bval = new byte[len];
		System.arraycopy(bdata, pos, bval, 0, bval.length);
		pos += len;
	    }
	    val = convertType(type, bval, cp);
	    if (type == 2) {
		BitSet bs = StringTools.parseBitMap(val);
		// Secondary bitmap present: read the next block and parse the combined bitmap
		if (len == 8 && bs.get(1)) {
		    // The two 8-byte blocks are joined and unpacked together, so the 16-byte bitmap covers
		    // bits for later E and Z fields.
		    byte[] bval2 = new byte[len];
		    System.arraycopy(bdata, pos, bval2, 0, bval.length);
		    pos += len;
		    byte[] bval3 = new byte[bval.length + bval2.length];
		    System.arraycopy(bval, 0, bval3, 0, bval.length);
		    System.arraycopy(bval2, 0, bval3, bval.length, bval2.length);
		    if (type == 2 || type == 12) {
			val = StringTools.unpackHex(bval3);
		    } else {
			if (cp.equalsIgnoreCase("UTF-8")) {
			    val = StringTools.toString(bval3);
			} else if (cp.equalsIgnoreCase("Cp037")) {
			    val = StringTools.fromCp037ByteArray(bval3);
			} else {
			    val = new String(bval3, cp);
			}
		    }
		    bs = StringTools.parseBitMap(val);
		}
		bitmap = bs;
		System.out.println(bitmap);
	    }
	    // The stored value of a variable-length field does not include its length prefix.
	    String key = anames.get(n);
	    set(key, val, fd);
	}
    }
    
    /**
     * Types 0, 2 and 12 become hex digit strings, type 13 goes through ConvertTools, and every
     * other type is decoded as text in cp, with UTF-8 and Cp037 handled by StringTools; any other
     * unknown charset name makes new String throw UnsupportedEncodingException.
     */
    private final String convertType(int type, byte[] bval, String cp) throws Exception {
	String sval = null;
	switch (type) {
	case 0:
	case 2:
	case 12:
	    sval = StringTools.unpackHex(bval);
	    break;
	case 13:
	    sval = ConvertTools.cvIBMNumericToAlpha(0, bval);
	    break;
	default:
	    if (cp.equalsIgnoreCase("UTF-8")) {
		sval = StringTools.toString(bval);
	    } else if (cp.equalsIgnoreCase("Cp037")) {
		sval = StringTools.fromCp037ByteArray(bval);
	    } else {
		sval = new String(bval, cp);
	    }
	    break;
	}
	return sval;
    }
}
