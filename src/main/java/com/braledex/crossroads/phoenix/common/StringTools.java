package com.braledex.crossroads.phoenix.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.braledex.crossroads.phoenix.builder.DatasetBuilder;

/**
 * Static string and byte helpers: code pages (UTF-8, EBCDIC 037), hex, tokenizers, ISO 8583 bitmaps
 */
public final class StringTools {

	/**
	 * EBCDIC code page 037
	 */
	private static final Charset CP037 = Charset.forName("Cp037");

	//////////////////////////////////////////////
	// CODE PAGES
	//////////////////////////////////////////////

	/**
	 * Encodes a string in UTF-8
	 */
	public static final byte[] toByteArray(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Decodes UTF-8 bytes; malformed or truncated sequences become replacement characters
	 */
	public static final String toString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Decodes UTF-8 bytes through the JDK decoder looked up by name (fallback of HTTPParser)
	 */
	public static final String toStringJava(byte[] b) throws Exception {
		return new String(b, "UTF-8");
	}

	/**
	 * Encodes a string in EBCDIC code page 037
	 */
	public static final byte[] toCp037ByteArray(String s) {
		return s.getBytes(CP037);
	}

	/**
	 * Decodes EBCDIC code page 037 bytes
	 */
	public static final String fromCp037ByteArray(byte[] b) {
		return new String(b, CP037);
	}

	/**
	 * Translates EBCDIC 037 bytes (iSeries members) to ASCII, i.e. UTF-8 encoded, bytes
	 */
	public static final byte[] cvEBCDICASCII(byte[] b) {
		return toByteArray(fromCp037ByteArray(b));
	}

	/**
	 * Decimal digit text to EBCDIC zoned digits (0xF0-0xF9), e.g. for IBM numeric length headers
	 */
	public static final byte[] toIBMNumericByte(String digits) {
		return toCp037ByteArray(digits);
	}

	//////////////////////////////////////////////
	// HEX
	//////////////////////////////////////////////

	/**
	 * Bytes to lower case hex text
	 */
	public static final String unpackHex(byte[] b) {
		return HexFormat.of().formatHex(b);
	}

	/**
	 * Hex text to bytes
	 */
	public static final byte[] packHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	//////////////////////////////////////////////
	// TOKENIZERS
	//////////////////////////////////////////////

	/**
	 * Splits on any of the delimiter characters; empty tokens are dropped
	 */
	public static final String[] tokenize(String s, String delims) {
		StringTokenizer st = new StringTokenizer(s, delims);
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = st.nextToken();
		}
		return tokens;
	}

	/**
	 * Splits on any of the delimiter characters, trimming each token when asked
	 */
	public static final String[] tokenize(String s, String delims, boolean trim) {
		String[] tokens = tokenize(s, delims);
		for (int i = 0; trim && i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();
		}
		return tokens;
	}

	/**
	 * Splits into groups enclosed by open and close (e.g. "[a=1; b=2] [c=3]"), each group tokenized on delims;
	 * text outside any group, e.g. a string without brackets, is a group of its own
	 */
	public static final ArrayList<String[]> tokenize(String s, String delims, String open, String close) {
		ArrayList<String[]> agroups = new ArrayList<String[]>();
		int pos = 0;
		while (pos < s.length()) {
			int beg = s.indexOf(open, pos);
			String outside = s.substring(pos, beg < 0 ? s.length() : beg);
			if (outside.trim().length() > 0) {
				agroups.add(tokenize(outside, delims));
			}
			if (beg < 0) {
				break;
			}
			int end = s.indexOf(close, beg + open.length());
			if (end < 0) {
				end = s.length();
			}
			agroups.add(tokenize(s.substring(beg + open.length(), end), delims));
			pos = end + close.length();
		}
		return agroups;
	}

	/**
	 * Splits on the delimiter string, keeping empty tokens; delimiters between quote characters do not split
	 * and the quotes stay in the token
	 * @param s Text to split
	 * @param delim Delimiter
	 * @param quote Quote character, or null
	 */
	public static final ArrayList<String> parseDelimiter(String s, String delim, String quote) {
		ArrayList<String> atokens = new ArrayList<String>();
		boolean quoted = false;
		int beg = 0;
		for (int i = 0; i < s.length(); ) {
			if (quote != null && s.startsWith(quote, i)) {
				quoted = !quoted;
				i += quote.length();
			} else if (!quoted && s.startsWith(delim, i)) {
				atokens.add(s.substring(beg, i));
				i += delim.length();
				beg = i;
			} else {
				i++;
			}
		}
		atokens.add(s.substring(beg));
		return atokens;
	}

	/**
	 * Reads delimited records (CSV): fields split on fldDelim, records on recDelim (CR, LF or CRLF when null);
	 * delimiters between string delimiters do not split, a doubled string delimiter inside a string stands for itself,
	 * string delimiters are removed from the values; empty lines are skipped
	 */
	public static final ArrayList<ArrayList<String>> parseDelimiter(String s, String fldDelim, String strDelim, String recDelim) {
		ArrayList<ArrayList<String>> arecs = new ArrayList<ArrayList<String>>();
		ArrayList<String> avals = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false, content = false;
		int i = 0;
		while (i <= s.length()) {
			int n = 0;
			if (i < s.length() && strDelim != null && strDelim.length() > 0 && s.startsWith(strDelim, i)) {
				n = strDelim.length();
				if (quoted && s.startsWith(strDelim, i + n)) {
					sb.append(strDelim);
					n *= 2;
				} else {
					quoted = !quoted;
				}
				content = true;
			} else if (i < s.length() && !quoted && s.startsWith(fldDelim, i)) {
				avals.add(sb.toString());
				sb.setLength(0);
				content = true;
				n = fldDelim.length();
			} else if (i == s.length() || (!quoted && (n = getRecordDelimiterLength(s, i, recDelim)) > 0)) {
				if (content || sb.length() > 0) {
					avals.add(sb.toString());
					arecs.add(avals);
				}
				avals = new ArrayList<String>();
				sb.setLength(0);
				content = false;
				if (n == 0) {
					break;
				}
			} else {
				sb.append(s.charAt(i));
				n = 1;
			}
			i += n;
		}
		return arecs;
	}

	/**
	 * Length of the record delimiter at position i (0 if none): recDelim, or CRLF, CR or LF when recDelim is null
	 */
	private static final int getRecordDelimiterLength(String s, int i, String recDelim) {
		if (recDelim != null) {
			return s.startsWith(recDelim, i) ? recDelim.length() : 0;
		}
		if (s.startsWith("\r\n", i)) {
			return 2;
		}
		return s.charAt(i) == '\r' || s.charAt(i) == '\n' ? 1 : 0;
	}

	/**
	 * Splits each "name[sep]value" entry at the first sep; quote characters are removed from the values;
	 * an entry without sep has no name (null) and the entry as value, empty entries are skipped
	 */
	public static final PairedString parsePropertyValue(ArrayList<String> apairs, String sep, String quote) {
		PairedString paired = new PairedString();
		for (String pair : apairs) {
			if (pair.trim().length() == 0) {
				continue;
			}
			int n = pair.indexOf(sep);
			String val = n < 0 ? pair.trim() : pair.substring(n + sep.length());
			if (quote != null) {
				val = val.replace(quote, "");
			}
			paired.add(n < 0 ? null : pair.substring(0, n).trim(), val);
		}
		return paired;
	}

	//////////////////////////////////////////////
	// ISO 8583 BITMAP
	//////////////////////////////////////////////

	/**
	 * Hex bitmap to BitSet numbered as ISO 8583: bit n set when field n is present, bit 1 (most significant bit
	 * of the first byte) meaning a secondary bitmap follows
	 */
	public static final BitSet parseBitMap(String hex) {
		byte[] b = packHex(hex);
		BitSet bs = new BitSet(b.length * 8 + 1);
		for (int i = 0; i < b.length * 8; i++) {
			if ((b[i >> 3] & (0x80 >> (i & 7))) != 0) {
				bs.set(i + 1);
			}
		}
		return bs;
	}

	/**
	 * BitSet with index n - 1 set for field n (as ISOBuilder fills it) to an 8 byte bitmap, or a 16 byte one
	 * with bit 1 set when any field above 64 is present
	 */
	public static final byte[] parseBitMap(BitSet bits) {
		byte[] b = new byte[bits.length() > 64 ? 16 : 8];
		for (int i = bits.nextSetBit(0); i >= 0 && i < b.length * 8; i = bits.nextSetBit(i + 1)) {
			b[i >> 3] |= 0x80 >> (i & 7);
		}
		if (b.length == 16) {
			b[0] |= 0x80;
		}
		return b;
	}

	//////////////////////////////////////////////
	// TEXT
	//////////////////////////////////////////////

	/**
	 * Removes trailing blanks
	 */
	public static final String trimTrailing(String s) {
		return s.stripTrailing();
	}

	/**
	 * Removes trailing blanks
	 */
	public static final String trimRight(String s) {
		return trimTrailing(s);
	}

	/**
	 * Upper case of a-z only, whatever the locale
	 */
	public static final String toASCIIUpperCase(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] >= 'a' && c[i] <= 'z') {
				c[i] -= 32;
			}
		}
		return new String(c);
	}

	/**
	 * Lower case of A-Z only, whatever the locale
	 */
	public static final String toASCIILowerCase(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] >= 'A' && c[i] <= 'Z') {
				c[i] += 32;
			}
		}
		return new String(c);
	}

	/**
	 * Left-pads with '0' to width, e.g. (2, "1") gives "01"
	 */
	public static final String ensureSufficientZeros(int width, String s) {
		return "0".repeat(Math.max(0, width - s.length())) + s;
	}

	/**
	 * Occurrence n of an id or key ending in "_@n", 0 when it has none
	 */
	public static final int getIndexCount(String id) {
		return DatasetBuilder.getNodeOccurrence(id);
	}

	/**
	 * Dotted IPv4 address to its unsigned 32 bit value; 0 for anything else (e.g. IPv6)
	 */
	public static final long ipToLong(String ip) {
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			return 0;
		}
		long val = 0;
		for (String part : parts) {
			try {
				int n = Integer.parseInt(part);
				if (n < 0 || n > 255) {
					return 0;
				}
				val = (val << 8) | n;
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
		return val;
	}

	/**
	 * IPv6 address (a zone after '%' is left out) to its unsigned 128 bit value; 0 for anything else
	 */
	public static final BigInteger ipv6ToBigInteger(String ip) {
		try {
			String s = ip.trim().replaceFirst("%.*", "");
			return s.indexOf(':') < 0 ? BigInteger.ZERO : new BigInteger(1, InetAddress.getByName(s).getAddress());
		} catch (Exception ex) {
			return BigInteger.ZERO;
		}
	}

	/**
	 * Time attribute to epoch milliseconds: digits are taken as milliseconds, otherwise local
	 * "yyyy-MM-dd[ HH:mm[:ss]]" (or with 'T'); 0 for null, blank or unreadable text
	 */
	public static final long timeToLong(String time) {
		if (time == null || time.trim().length() == 0) {
			return 0;
		}
		String t = time.trim().replace(' ', 'T');
		try {
			if (t.matches("\\d+")) {
				return Long.parseLong(t);
			}
			return LocalDateTime.parse(t.length() == 10 ? t + "T00:00" : t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Indents an XML document for display (without the XML declaration)
	 */
	public static final String formatNiceXML(String xml) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter sw = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(xml.replaceAll(">\\s+<", "><"))), new StreamResult(sw));
		return sw.toString().trim();
	}
}
