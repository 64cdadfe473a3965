package com.braledex.crossroads.phoenix.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Edit masks of the field format "mask://..." (e.g. "mask://###,##0.00").
 * <p>
 * Numeric masks: '#' is a digit left out while it is a leading zero, '0' a digit always shown,
 * the first '.' the decimal point, '+' the sign ('+' or '-') and '-' a minus shown only for negative values.
 * Any other character is copied; between digit positions (as ',' in "###,##0.00") only once a digit is shown.
 * Digits that do not fit the integer positions are kept (the grouping repeated to the left); surplus decimals are rounded half up.
 * A negative value under a mask without sign gets a leading '-'.
 * </p>
 * <p>
 * Character masks: each '#' takes the next character of the value (trailing blanks dropped), any other character is copied;
 * the text ends with the value's last character.
 * </p>
 */
public final class Masking {

	private Masking() {
	}

	/**
	 * Formats a value with an edit mask.
	 * @param alpha true for a character mask, false for a numeric one
	 * @param length field length
	 * @param decimals implied decimals of a numeric value written without a decimal point
	 * @param mask edit mask
	 * @param val value; a numeric value that is not a number is rejected with a NumberFormatException
	 * @return formatted value
	 */
	public static String mask(boolean alpha, int length, int decimals, String mask, String val) {
		if (alpha) {
			// A null value gives an empty result.
			return maskAlpha(mask, val == null ? "" : StringTools.trimTrailing(val));
		}
		return maskNumeric(mask, ConvertTools.toDecimal(val, decimals));
	}

	private static String maskAlpha(String mask, String val) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		// Stops when the value runs out: "###-###" with "1234" gives "123-4", and with "12" gives
		// "12".
		for (int i = 0; i < mask.length() && n < val.length(); i++) {
			char c = mask.charAt(i);
			sb.append(c == '#' ? val.charAt(n++) : c);
		}
		return sb.toString();
	}

	private static String maskNumeric(String mask, BigDecimal num) {
		int point = mask.indexOf('.');
		String ipart = point < 0 ? mask : mask.substring(0, point);
		String fpart = point < 0 ? "" : mask.substring(point + 1);
		int fdigits = countDigits(fpart);
		// HALF_UP on the exact value: 1.005 under "0.00" gives 1.01.
		BigDecimal v = num.setScale(fdigits, RoundingMode.HALF_UP);
		boolean negative = v.signum() < 0;
		// Unscaled digits include the decimals: 1234.5 with 2 decimals gives "123450".
		String digits = v.unscaledValue().abs().toString();
		int first = 0;
		while (first < ipart.length() && ipart.charAt(first) != '#' && ipart.charAt(first) != '0') {
			first++;
		}
		int comma = ipart.lastIndexOf(',');
		// Example: "#,##0" with 1234567 grows to "#,###,##0" and prints "1,234,567".
		if (comma > first) {
			// more integer digits than positions: repeat the grouping to the left
			int group = countDigits(ipart.substring(comma + 1));
			String body = ipart.substring(first);
			while (countDigits(body) < digits.length() - fdigits) {
				body = (countDigits(body.substring(0, body.indexOf(','))) < group ? "#" : "#,") + body;
			}
			ipart = ipart.substring(0, first) + body;
		}
		int idigits = countDigits(ipart);
		if (digits.length() < fdigits + idigits) {
			// Zero-pads so each position has a digit: 5 under "##0.00" gives "00500".
			digits = "0".repeat(fdigits + idigits - digits.length()) + digits;
		}
		int overflow = digits.length() - fdigits - idigits;
		StringBuilder sb = new StringBuilder();
		boolean signed = false;
		boolean shown = false;
		boolean started = false;
		int n = 0;
		for (char c : ipart.toCharArray()) {
			if (c == '#' || c == '0') {
				// The first digit position takes all overflow digits plus its own.
				int end = started ? n + 1 : overflow + 1;
				String d = digits.substring(n, end);
				n = end;
				started = true;
				// Once a '0' position or a non-zero digit is reached, all later digits and
				// separators print.
				shown |= c == '0' || d.replace("0", "").length() > 0;
				if (shown) {
					sb.append(d);
				}
			} else if (c == '+' || c == '-') {
				signed = true;
				if (negative || c == '+') {
					sb.append(negative ? '-' : '+');
				}
			} else if (!started || shown) {
				sb.append(c);
			}
		}
		// A mask without integer positions: ".00" with 12.5 gives "12.50".
		if (!started && overflow > 0) {
			sb.append(digits, 0, overflow);
		}
		if (point >= 0) {
			sb.append('.');
			n = digits.length() - fdigits;
			for (char c : fpart.toCharArray()) {
				if (c == '#' || c == '0') {
					sb.append(digits.charAt(n++));
				} else if (c == '+' || c == '-') {
					signed = true;
					if (negative || c == '+') {
						sb.append(negative ? '-' : '+');
					}
				} else {
					sb.append(c);
				}
			}
		}
		return negative && !signed ? "-" + sb : sb.toString();
	}

	private static int countDigits(String mask) {
		int n = 0;
		for (char c : mask.toCharArray()) {
			if (c == '#' || c == '0') {
				n++;
			}
		}
		return n;
	}
}
