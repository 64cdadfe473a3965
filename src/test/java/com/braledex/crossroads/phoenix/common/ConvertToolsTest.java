/*
 * Builds a four-field Cp037 fixed-length record with FixedLengthBuilder from path-keyed values,
 * reads it back with FixedLengthParser, and checks ConvertTools and Masking on numeric text. The
 * field order in record() sets the byte layout. Bad numeric input is expected to surface as
 * NumberFormatException.
 */
package com.braledex.crossroads.phoenix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.braledex.crossroads.phoenix.builder.FixedLengthBuilder;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.FixedLengthParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConvertToolsTest {

  private static FieldDefinition field(String id, int type, int length, int decimals, int justify) {
    // Only id, type, length, decimals and justify vary; every other argument is null, zero or
    // false.
    return new FieldDefinition(null, id, null, null, null, type, length, decimals, null, null, justify,
        null, (byte) 0, null, null, null, null, false, null);
  }

  /** an EBCDIC record: zoned -12.34 (5,2), packed 123.45 (3 bytes,2), "AB" right and "C" left justified. */
  private static FormatDefinition record() {
    // Lengths 5, 3, 6 and 2 give a 16-byte record, with the fields in list order.
    return new FormatDefinition("rec", "Fixed", new MessageDefinition("msg", null, new ArrayList<>(List.of(
        field("AMT", 13, 5, 2, 0), field("PKD", 14, 3, 2, 0),
        field("NAM", 21, 6, 0, JustifyTypes.JUSTIFY_RIGHT), field("CD", 21, 2, 0, 0))), null),
        null, null, null, "Cp037");
  }

  private static HashMap<String, MappedDefinition> values(String amt, String pkd) {
    HashMap<String, MappedDefinition> h = new HashMap<>();
    // Each value is keyed by "msg/" plus the field id, the same path the parser later reads it
    // back by.
    h.put("msg/AMT", new MappedDefinition("msg/AMT", null, amt, null));
    h.put("msg/PKD", new MappedDefinition("msg/PKD", null, pkd, null));
    h.put("msg/NAM", new MappedDefinition("msg/NAM", null, "AB", null));
    h.put("msg/CD", new MappedDefinition("msg/CD", null, "C", null));
    return h;
  }

  @Test
  void fixedLengthRecordBothWays() throws Exception {
    byte[] b = new FixedLengthBuilder(record(), values("-12.34", "12345")).getBytes();
    // zoned: sign D in the zone of the last digit; packed: sign C in the last nibble; blanks 0x40
    assertEquals("f0f1f2f3d4" + "12345c" + "40404040c1c2" + "c340", StringTools.unpackHex(b));
    FixedLengthParser p = new FixedLengthParser(b, record());
    // The amount comes back with all five digits and the sign in front, so -12.34 reads as
    // "-012.34".
    assertEquals("-012.34", p.getValue("msg/AMT"));
    assertEquals("123.45", p.getValue("msg/PKD"));
    // Right justification pads on the left, and the parser returns the field untrimmed.
    assertEquals("    AB", p.getValue("msg/NAM"));
    // The digits 00100 with two decimals read as 1.00. The D sign nibble makes the value negative,
    // and the five-digit width is kept.
    assertEquals("-001.00", ConvertTools.cvIBMPackedToAlpha(2, StringTools.packHex("00100d")));
  }

  @Test
  void maskPlacesImpliedDecimals() {
    // Input with no point takes the last 2 of its 9 digits as decimals, so 123456789 is
    // 1234567.89.
    assertEquals("1,234,567.89", Masking.mask(false, 9, 2, "###,##0.00", "123456789"));
    // An explicit point in the input is used as given.
    assertEquals("1,000.00", Masking.mask(false, 7, 2, "###,##0.00", "01000.00"));
    // "-5" with two implied decimals is -0.05; the 0 before the point in the mask keeps the
    // leading zero.
    assertEquals("-0.05", Masking.mask(false, 7, 2, "###,##0.00", "-5"));
    // With 0 decimals and a mask of zeros, 7 is padded to eight digits.
    assertEquals("00000007", Masking.mask(false, 8, 0, "0000000#", "7"));
  }

  @Test
  void badNumericValuesAreRejected() {
    // AMT "12a" is not a number.
    assertThrows(NumberFormatException.class, () -> new FixedLengthBuilder(record(), values("12a", "1")));
    // PKD "123456" has six digits, one more than the three packed bytes hold, as the five-digit
    // 12345 above shows.
    assertThrows(NumberFormatException.class, () -> new FixedLengthBuilder(record(), values("1", "123456")));
    assertThrows(NumberFormatException.class, () -> Masking.mask(false, 5, 0, "####0", "n/a"));
    // cvIBMNumericToAlpha must reject these three bytes rather than return a partial number.
    assertThrows(NumberFormatException.class, () -> ConvertTools.cvIBMNumericToAlpha(0, StringTools.packHex("f1c1f2")));
  }
}
