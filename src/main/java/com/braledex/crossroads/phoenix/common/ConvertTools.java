package com.braledex.crossroads.phoenix.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Conversions between the text value of a field and its bytes, per field type (see FieldTypes).
 * <p>
 * Numeric text written without a decimal point carries the field's decimals implied ("0100000" at 2 decimals is 1000.00);
 * with a decimal point it is taken as written ("01000.00"). The parsers return all digits of the field, the decimal point
 * inserted when the field has decimals and a leading '-' when negative. A value that is not a number, or whose digits do not
 * fit the field, is rejected with a NumberFormatException. For numeric fields the justify code also picks how surplus
 * decimals are dropped: JUSTIFY_DEFAULT_ROUND_UP rounds half up, JUSTIFY_DEFAULT_ROUND_NONE rejects them
 * (ArithmeticException), any other code truncates.
 * </p>
 */
public final class ConvertTools {

	private ConvertTools() {
	}

	/**
	 * Character field (types 21, 22, 23) to text.
	 * @param cp code page
	 * @param b field bytes
	 * @return text
	 * @throws Exception unknown code page
	 */
	public static String cvAlphaToAlpha(String cp, byte[] b) throws Exception {
		return new String(b, cp);
	}

	/**
	 * Text to character field (types 21, 23): blank padded or truncated to length.
	 * @param cp code page
	 * @param justify JustifyTypes code (left unless JUSTIFY_CENTER or JUSTIFY_RIGHT)
	 * @param length field length
	 * @param val value
	 * @return field bytes
	 * @throws Exception unknown code page
	 */
	public static byte[] cvAlphaToAlpha(String cp, int justify, int length, String val) throws Exception {
		return justify((val == null ? "" : val).getBytes(cp), length, justify, " ".getBytes(cp)[0]);
	}

	/**
	 * Hexadecimal text to binary field (type 0): zero filled or truncated to length.
	 * @param length field length
	 * @param val hexadecimal text
	 * @return field bytes
	 * @throws Exception not hexadecimal
	 */
	public static byte[] cvAlphaToBinary(int length, String val) throws Exception {
		return justify(StringTools.packHex(val), length, JustifyTypes.JUSTIFY_LEFT, (byte) 0);
	}

	/**
	 * Bitmap text (hexadecimal characters, type 1) to field: '0' filled or truncated to length.
	 * @param length field length
	 * @param val bitmap text
	 * @return field bytes
	 * @throws Exception
	 */
	public static byte[] cvAlphaToBitmap(int length, String val) throws Exception {
		return justify(StringTools.toByteArray(val), length, JustifyTypes.JUSTIFY_LEFT, (byte) '0');
	}

	/**
	 * Numeric text to IBM zoned decimal field (type 13): EBCDIC digits, the sign in the zone of the last byte
	 * (C positive, D negative; F when unsigned). With a mask the field holds the masked text in EBCDIC instead.
	 * @param signed write the sign zone
	 * @param length field length (digits)
	 * @param decimals field decimals
	 * @param justify JustifyTypes code: rounding, or the alignment of masked text
	 * @param val numeric text
	 * @param mask edit mask or null
	 * @return field bytes
	 * @throws Exception not numeric, too long, or negative for an unsigned field
	 */
	public static byte[] cvAlphaToIBMNumeric(boolean signed, int length, int decimals, int justify, String val, String mask) throws Exception {
		if (mask != null) {
			// 0x40 is the EBCDIC blank.
			return justify(StringTools.toCp037ByteArray(maskText(length, decimals, val, mask)), length, numericJustify(justify), (byte) 0x40);
		}
		BigDecimal v = scale(val, decimals, justify);
		// The check runs after scaling, so a negative that scales to zero passes. For example,
		// -0.001 at 2 decimals with truncation becomes 0.00.
		if (!signed && v.signum() < 0) {
			throw new NumberFormatException("Negative value " + v.toPlainString() + " for an unsigned field");
		}
		byte[] b = StringTools.toCp037ByteArray(digits(v, length));
		if (signed) {
			// The low nibble (the digit) is kept and only the zone is replaced: EBCDIC '5' is F5,
			// which becomes C5 when positive and D5 when negative. Unsigned fields keep the F
			// zone.
			b[length - 1] = (byte) ((v.signum() < 0 ? 0xD0 : 0xC0) | (b[length - 1] & 0x0F));
		}
		return b;
	}

	/**
	 * Numeric text to IBM packed decimal field (type 14): two digits a byte, the sign (C positive, D negative) in the last nibble.
	 * @param length field length (bytes; length*2-1 digits)
	 * @param decimals field decimals
	 * @param justify JustifyTypes code (rounding)
	 * @param val numeric text
	 * @return field bytes
	 * @throws Exception not numeric or too long
	 */
	public static byte[] cvAlphaToIBMPacked(int length, int decimals, int justify, String val) throws Exception {
		BigDecimal v = scale(val, decimals, justify);
		// There are length*2-1 digits plus one sign nibble, an even count of hex characters making
		// exactly length bytes. For example, -12.3 with length 3 and 1 decimal gives "00123d",
		// which is 00 12 3D.
		return StringTools.packHex(digits(v, length * 2 - 1) + (v.signum() < 0 ? "d" : "c"));
	}

	/**
	 * Numeric text to ISO packed (BCD) field (type 12): two digits a byte, zero filled on the left.
	 * @param length field length (bytes)
	 * @param val numeric text (integer)
	 * @return field bytes
	 * @throws Exception not numeric or too long
	 */
	public static byte[] cvAlphaToISOPacked(int length, String val) throws Exception {
		// Uses all length*2 nibbles for digits with no sign nibble, so a negative value is written
		// without its sign.
		return StringTools.packHex(digits(scale(val, 0, 0), length * 2));
	}

	/**
	 * Numeric text to character numeric field (type 11, and type 13 in UTF-8): zero filled digits in the code page,
	 * a leading '-' when negative. With a mask the field holds the masked text, blank padded.
	 * @param cp code page
	 * @param length field length
	 * @param decimals field decimals
	 * @param justify JustifyTypes code: rounding, or the alignment of masked text
	 * @param val numeric text
	 * @param mask edit mask or null
	 * @return field bytes
	 * @throws Exception not numeric or too long
	 */
	public static byte[] cvAlphaToNumeric(String cp, int length, int decimals, int justify, String val, String mask) throws Exception {
		if (mask != null) {
			return justify(maskText(length, decimals, val, mask).getBytes(cp), length, numericJustify(justify), " ".getBytes(cp)[0]);
		}
		BigDecimal v = scale(val, decimals, justify);
		// A negative value gives up one position to the '-': with length 5, -12 becomes "-0012".
		return (v.signum() < 0 ? "-" + digits(v, length - 1) : digits(v, length)).getBytes(cp);
	}

	/**
	 * Values to a fixed array of count entries of elementLength characters each, left justified.
	 * @param cp code page
	 * @param elementLength entry length
	 * @param count number of entries (missing ones are blank, extra ones dropped)
	 * @param values values
	 * @return array bytes
	 * @throws Exception unknown code page
	 */
	public static byte[] cvArrayToString(String cp, int elementLength, int count, ArrayList<String> values) throws Exception {
		return cvArrayToString(cp, elementLength, count, false, values);
	}

	/**
	 * Values to a fixed array of count entries of elementLength characters each.
	 * @param cp code page
	 * @param elementLength entry length
	 * @param count number of entries (missing ones are blank, extra ones dropped)
	 * @param right right justify the entries
	 * @param values values
	 * @return array bytes
	 * @throws Exception unknown code page
	 */
	public static byte[] cvArrayToString(String cp, int elementLength, int count, boolean right, ArrayList<String> values) throws Exception {
		ByteBuffer buff = ByteBuffer.allocate(elementLength * count);
		for (int i = 0; i < count; i++) {
			// Missing entries become blank entries, and a null entry is blank too.
			buff.put(cvAlphaToAlpha(cp, right ? JustifyTypes.JUSTIFY_RIGHT : JustifyTypes.JUSTIFY_LEFT, elementLength, i < values.size() ? values.get(i) : ""));
		}
		return buff.array();
	}

	/**
	 * Binary field (type 0) to hexadecimal text.
	 */
	public static String cvBinaryToAlpha(byte[] b) throws Exception {
		return StringTools.unpackHex(b);
	}

	/**
	 * Bitmap field of hexadecimal characters (type 1), ASCII or EBCDIC, to text.
	 */
	public static String cvBitmapToAlpha(byte[] b) throws Exception {
		// EBCDIC hex characters (C1-C6, F0-F9) all have the high bit set, and ASCII ones do not,
		// so the first byte decides. An empty array is read as ASCII.
		return b.length > 0 && (b[0] & 0x80) != 0 ? StringTools.fromCp037ByteArray(b) : StringTools.toString(b);
	}

	/**
	 * Packed bitmap field (type 2) to hexadecimal text.
	 */
	public static String cvBitmapPackedToAlpha(byte[] b) throws Exception {
		return StringTools.unpackHex(b);
	}

	/**
	 * Big-endian short (type 15), from the first 2 bytes.
	 */
	public static short cvBytesToShort(byte[] b) throws Exception {
		return ByteBuffer.wrap(b).getShort();
	}

	/**
	 * Big-endian int (type 16), from the first 4 bytes.
	 */
	public static int cvBytesToInteger(byte[] b) throws Exception {
		return ByteBuffer.wrap(b).getInt();
	}

	/**
	 * Big-endian long (type 17), from the first 8 bytes.
	 */
	public static long cvBytesToLong(byte[] b) throws Exception {
		return ByteBuffer.wrap(b).getLong();
	}

	/**
	 * Int to 4 bytes, big-endian.
	 */
	public static byte[] cvIntegerToBytes(int v) throws Exception {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	/**
	 * Big-endian int to decimal text, zero filled to width digits.
	 */
	public static String cvIntegerToAlpha(byte[] b, int width) throws Exception {
		return String.format("%0" + width + "d", cvBytesToInteger(b));
	}

	/**
	 * Character numeric field (type 11), ASCII or EBCDIC, to numeric text.
	 * @param decimals field decimals
	 * @param b field bytes
	 * @return numeric text
	 * @throws Exception not numeric
	 */
	public static String cvNumerictoAlpha(int decimals, byte[] b) throws Exception {
		return zonedToAlpha(decimals, b);
	}

	/**
	 * IBM zoned decimal field (type 13) to numeric text; a D or B zone in the last byte is negative.
	 * Character numeric bytes (ASCII digits, blanks, sign, point) are read as well.
	 * @param decimals field decimals
	 * @param b field bytes
	 * @return numeric text
	 * @throws Exception not numeric
	 */
	public static String cvIBMNumericToAlpha(int decimals, byte[] b) throws Exception {
		return zonedToAlpha(decimals, b);
	}

	/**
	 * IBM packed decimal field (type 14) to numeric text; a D or B sign nibble is negative.
	 * @param decimals field decimals
	 * @param b field bytes
	 * @return numeric text
	 * @throws Exception not numeric
	 */
	public static String cvIBMPackedToAlpha(int decimals, byte[] b) throws Exception {
		String hex = StringTools.unpackHex(b);
		// Only D or B marks a negative; any other sign nibble is taken as positive without
		// checking.
		char sign = hex.charAt(hex.length() - 1);
		return numericText(sign == 'd' || sign == 'b', checkDigits(hex.substring(0, hex.length() - 1), b), decimals);
	}

	/**
	 * ISO packed (BCD) field (type 12) to numeric text.
	 * @param decimals field decimals
	 * @param b field bytes
	 * @return numeric text
	 * @throws Exception not numeric
	 */
	public static String cvISOPackedToAlpha(int decimals, byte[] b) throws Exception {
		return numericText(false, checkDigits(StringTools.unpackHex(b), b), decimals);
	}

	/**
	 * Code page named by a byte order mark.
	 * @param b data
	 * @return "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-32BE", "UTF-32LE", or null without a byte order mark
	 */
	public static String getCodepageFromByteOrderMark(byte[] b) throws Exception {
		// Needs at least 4 bytes. FF FE 00 00 is tested before UTF-16LE because the UTF-16LE mark
		// is a prefix of it. Text in UTF-16LE that starts with a NUL character is therefore read
		// as UTF-32LE.
		int b0 = b[0] & 0xFF, b1 = b[1] & 0xFF, b2 = b[2] & 0xFF, b3 = b[3] & 0xFF;
		if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
			return "UTF-32BE";
		} else if (b0 == 0xFF && b1 == 0xFE) {
			return b2 == 0x00 && b3 == 0x00 ? "UTF-32LE" : "UTF-16LE";
		} else if (b0 == 0xFE && b1 == 0xFF) {
			return "UTF-16BE";
		} else if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			return "UTF-8";
		}
		return null;
	}

	/**
	 * Value of a field that has no mapped value: zeros for binary, bitmap and numeric types
	 * (hexadecimal zeros for binary, length*2-1 digits for IBM packed), blanks otherwise.
	 * @param length field length
	 * @param decimals field decimals (implied, no decimal point written)
	 * @param type field type
	 * @return initial text
	 */
	public static String getInitializedValues(int length, int decimals, int type) throws Exception {
		switch (type) {
		case FieldTypes.TYPE_BINARY:
			// Binary fields hold hexadecimal text, so each byte becomes "00".
			return "00".repeat(length);
		case FieldTypes.TYPE_NUMERIC_PACKED_IBM:
			return "0".repeat(length * 2 - 1);
		case FieldTypes.TYPE_NUMERIC_SHORT:
		case FieldTypes.TYPE_NUMERIC_INTEGER:
		case FieldTypes.TYPE_NUMERIC_LONG:
			return "0";
		default:
			// Type codes below TYPE_CHARACTER are filled with '0', the rest with blanks.
			return (type < FieldTypes.TYPE_CHARACTER ? "0" : " ").repeat(length);
		}
	}

	/**
	 * Numeric text to a number: with a decimal point as written, otherwise with 'decimals' implied decimals; blank is zero.
	 * @throws NumberFormatException not numeric
	 */
	static BigDecimal toDecimal(String val, int decimals) {
		String s = val == null ? "" : val.trim();
		if (s.length() == 0) {
			return BigDecimal.ZERO;
		}
		try {
			BigDecimal v = new BigDecimal(s);
			return s.indexOf('.') < 0 ? v.movePointLeft(decimals) : v;
		} catch (NumberFormatException ex) {
			throw new NumberFormatException("Not a numeric value: '" + val + "'");
		}
	}

	private static BigDecimal scale(String val, int decimals, int justify) {
		RoundingMode mode = justify == JustifyTypes.JUSTIFY_DEFAULT_ROUND_UP ? RoundingMode.HALF_UP
				: justify == JustifyTypes.JUSTIFY_DEFAULT_ROUND_NONE ? RoundingMode.UNNECESSARY : RoundingMode.DOWN;
		// For example, 1.235 at 2 decimals becomes 1.24 with HALF_UP and 1.23 with DOWN.
		// UNNECESSARY throws ArithmeticException whenever a nonzero digit would be dropped.
		return toDecimal(val, decimals).setScale(decimals, mode);
	}

	/** the digits of v (without sign) zero filled to width; rejects a value that needs more digits. */
	private static String digits(BigDecimal v, int width) {
		String s = v.unscaledValue().abs().toString();
		// The unscaled value counts the decimals: 1000.00 at 2 decimals is 100000, which needs 6
		// digits.
		if (s.length() > width) {
			throw new NumberFormatException("Value " + v.toPlainString() + " exceeds " + width + " digits");
		}
		return "0".repeat(width - s.length()) + s;
	}

	private static String maskText(int length, int decimals, String val, String mask) {
		String s = Masking.mask(false, length, decimals, mask, val);
		if (s.length() > length) {
			throw new NumberFormatException("Value " + s + " exceeds " + length + " characters");
		}
		return s;
	}

	private static int numericJustify(int justify) {
		// Justify codes that are rounding choices are not alignments, so masked text falls back to
		// right alignment.
		return justify == JustifyTypes.JUSTIFY_LEFT || justify == JustifyTypes.JUSTIFY_CENTER ? justify : JustifyTypes.JUSTIFY_RIGHT;
	}

	private static byte[] justify(byte[] b, int length, int justify, byte fill) {
		byte[] r = new byte[length];
		Arrays.fill(r, fill);
		int n = Math.min(b.length, length);
		// Longer input keeps its leading length bytes whatever the alignment. When centering, an
		// odd surplus falls to the right: 2 bytes in length 5 start at 1, with one fill byte
		// before and two after.
		int pos = justify == JustifyTypes.JUSTIFY_RIGHT ? length - n : justify == JustifyTypes.JUSTIFY_CENTER ? (length - n) / 2 : 0;
		System.arraycopy(b, 0, r, pos, n);
		return r;
	}

	/** zoned or character digits (ASCII or EBCDIC); blanks, '+' and ',' skipped, '-' or a D/B zone negative, '.' explicit point. */
	private static String zonedToAlpha(int decimals, byte[] b) {
		StringBuilder sb = new StringBuilder();
		boolean negative = false;
		int point = -1;
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			int zone = c >> 4;
			// Digits have zone 3 (ASCII) or F (EBCDIC) anywhere. Zones A-F are accepted only on
			// the last byte, where they carry the sign. For example, F1 F2 D3 reads as -123.
			if ((c & 0x0F) <= 9 && (zone == 0x3 || zone == 0xF || (i == b.length - 1 && zone >= 0xA))) {
				sb.append((char) ('0' + (c & 0x0F)));
				negative |= zone == 0xD || zone == 0xB;
			} else if (c == 0x2D || c == 0x60) {
				negative = true;
			} else if (c == 0x2E || c == 0x4B) {
				point = sb.length();
			} else if (c != 0x20 && c != 0x40 && c != 0x00 && c != 0x2B && c != 0x4E && c != 0x2C && c != 0x6B) {
				throw new NumberFormatException("Not a numeric field: " + StringTools.unpackHex(b));
			}
		}
		// An explicit point overrides the field decimals. "12.5" is read with 1 decimal whatever
		// decimals says.
		return numericText(negative, sb.toString(), point < 0 ? decimals : sb.length() - point);
	}

	private static String checkDigits(String digits, byte[] b) {
		for (int i = 0; i < digits.length(); i++) {
			// Hex letters mean the nibble is not a decimal digit.
			if (digits.charAt(i) > '9') {
				throw new NumberFormatException("Not a numeric field: " + StringTools.unpackHex(b));
			}
		}
		return digits;
	}

	/** digits with the decimal point inserted before the last 'decimals' digits and a leading '-' when negative. */
	private static String numericText(boolean negative, String digits, int decimals) {
		// Pads so at least one digit stays before the point: "5" at 2 decimals becomes "005", then
		// "0.05".
		String d = digits.length() <= decimals ? "0".repeat(decimals - digits.length() + 1) + digits : digits;
		if (decimals > 0) {
			d = d.substring(0, d.length() - decimals) + "." + d.substring(d.length() - decimals);
		}
		return negative ? "-" + d : d;
	}
}
