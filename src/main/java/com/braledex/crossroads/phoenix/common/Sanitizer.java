package com.braledex.crossroads.phoenix.common;

import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escaping of values for XML, JSON and SWIFT MT output, decoding of URL and XML values, and cleaning of node names
 */
public final class Sanitizer {

	/**
	 * XML entity and character references
	 */
	private static final Pattern XML_ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#[xX][0-9a-fA-F]+|#[0-9]+);");

	private Sanitizer() {
	}

	/**
	 * Strips the occurrence suffix "_@n" from a node name ("FIELD_@2" to "FIELD")
	 */
	public static final String sanitizeNode(String node) {
		int index = node.indexOf("_@");
		// Index > 0 keeps a name that starts with "_@" whole, so the result is never empty.
		return (index > 0 ? node.substring(0, index) : node);
	}

	/**
	 * Strips the occurrence suffix of every node of a path ("a_@0/b_@1/c" to "a/b/c")
	 */
	public static final String sanitizeMultiNode(String path) throws Exception {
		// Limit -1 keeps trailing empty nodes, so "a/b/" keeps its trailing slash.
		String[] nodes = path.split("/", -1);
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = sanitizeNode(nodes[i]);
		}
		return String.join("/", nodes);
	}

	/**
	 * Element name of a value-map key: its last node without occurrence suffix ("message/body/grp/FIELD_@1" to "FIELD")
	 */
	public static final String sanitizeCompositeNode(String key) throws Exception {
		// A key without '/' gives lastIndexOf -1, so the whole key is used.
		return sanitizeNode(key.substring(key.lastIndexOf('/') + 1));
	}

	/**
	 * Escapes a value for XML text or attributes; characters XML 1.0 does not allow are dropped
	 */
	public static final String sanitizeXMLValue(String val) {
		StringBuilder sb = new StringBuilder(val.length() + 16);
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			// Written as a reference so that XML line-end normalization does not turn it into a
			// line feed.
			case '\r': sb.append("&#xD;"); break;
			default:
				// Control characters other than tab and line feed are dropped.
				if (c >= 0x20 || c == '\t' || c == '\n') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a value for a JSON string
	 */
	public static final String sanitizeJSONValue(String val) throws Exception {
		StringBuilder sb = new StringBuilder(val.length() + 16);
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Restricts a value to the SWIFT X character set (a-z A-Z 0-9 / - ? : ( ) . , ' + space CR LF): accents are removed,
	 * other characters become '.'
	 */
	public static final String sanitizeMTValue(String val) {
		// NFD splits an accented letter into its base and combining marks; removing the marks
		// turns "é" into "e".
		String plain = Normalizer.normalize(val, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		// Each character outside the set becomes one '.': "a_b" gives "a.b".
		return plain.replaceAll("[^a-zA-Z0-9/\\-?:().,'+ \r\n]", ".");
	}

	/**
	 * Numeric text as digits with implied decimals, the form the numeric edit masks (Masking) take: sign kept in front,
	 * an explicit decimal point scaled to the field's decimals, leading zeros dropped, at most length digits (rightmost)
	 * @param val numeric text ("00123", "-12.5", "123-", "")
	 * @param length number of digits of the field
	 * @param decimals number of implied decimals of the field
	 */
	public static final String sanitizeNumericValue(String val, int length, int decimals) throws Exception {
		String num = val.trim();
		// A trailing minus also counts: "123-" is negative.
		boolean negative = num.startsWith("-") || num.endsWith("-");
		int point = num.indexOf('.');
		String digits = (point < 0 ? num : num.substring(0, point)).replaceAll("[^0-9]", "");
		if (point >= 0) {
			// Fractions are padded or cut, not rounded: with 2 decimals, "-12.5" gives "-1250" and
			// "1.239" gives "123".
			digits += (num.substring(point + 1).replaceAll("[^0-9]", "") + "0".repeat(decimals)).substring(0, decimals);
		}
		digits = digits.replaceFirst("^0+", "");
		if (digits.length() > length) {
			// Keeps the rightmost digits: "123456" with length 4 gives "3456".
			digits = digits.substring(digits.length() - length);
		}
		// Zero or no digits gives "0" without a sign, so "-0" is never returned.
		return (digits.length() == 0 ? "0" : (negative ? "-" : "") + digits);
	}

	/**
	 * URL-decodes a query, form or path value
	 */
	public static final String sanitizeHTTPValue(String val, String encoding) throws Exception {
		// '+' decodes to a space; an unknown encoding name throws.
		return URLDecoder.decode(val, encoding);
	}

	/**
	 * Decodes the XML entity and character references of raw element text (XMLParser): the inverse of sanitizeXMLValue
	 */
	public static final String unescapeXMLValue(String raw) throws Exception {
		Matcher m = XML_ENTITY.matcher(raw);
		StringBuilder sb = new StringBuilder(raw.length());
		// Unknown entities such as "&nbsp;" stay as written.
		while (m.find()) {
			String ent = m.group(1);
			String chr;
			switch (ent) {
			case "amp": chr = "&"; break;
			case "lt": chr = "<"; break;
			case "gt": chr = ">"; break;
			case "quot": chr = "\""; break;
			case "apos": chr = "'"; break;
			default:
				boolean hex = (ent.charAt(1) == 'x' || ent.charAt(1) == 'X');
				// Code points above 0xFFFF become surrogate pairs. A number outside the code point
				// range throws.
				chr = new String(Character.toChars(Integer.parseInt(ent.substring(hex ? 2 : 1), hex ? 16 : 10)));
			}
			// The replacement is quoted so that '$' or '\' in the character is not read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(chr));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
