/*
 * Checks StringTools conversions: Cp037 text to bytes and back, hex packing, ISO 8583 bitmaps
 * built from and read into a BitSet, and delimiter splitting with quote handling.
 */
package com.braledex.crossroads.phoenix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringToolsTest {

  @Test
  void ebcdicRoundTrip() {
    byte[] b = StringTools.toCp037ByteArray("Ab1 ¢");
    // unpackHex writes lower case, while packHex on the next line accepts upper case.
    assertEquals("c182f1404a", StringTools.unpackHex(b));
    assertEquals("Ab1 ¢", StringTools.fromCp037ByteArray(StringTools.packHex("C182F1404A")));
    assertEquals("Ab1 ¢", StringTools.toString(StringTools.cvEBCDICASCII(b)));
    // Each digit becomes one byte.
    assertEquals("f0f4f2", StringTools.unpackHex(StringTools.toIBMNumericByte("042")));
  }

  @Test
  void isoBitmapBothWays() {
    // ISOBuilder sets index n - 1 for field n; ISOParser reads bit n for field n
    BitSet built = new BitSet();
    built.set(1);
    built.set(2);
    // Indexes 1 and 2 both lie within the first 64, so the result is an 8-byte primary map.
    assertEquals("6000000000000000", StringTools.unpackHex(StringTools.parseBitMap(built)));
    // Index 69 is past 64, so the built map grows to 16 bytes, and the top bit of the first byte
    // is set to mark the secondary map.
    built.set(69);
    byte[] both = StringTools.parseBitMap(built);
    assertEquals("e0000000000000000400000000000000", StringTools.unpackHex(both));
    BitSet read = StringTools.parseBitMap(StringTools.unpackHex(both));
    // Read back as field numbers: bit 1 for the secondary map, fields 2 and 3 from indexes 1 and
    // 2, and field 70 from index 69, which is 4 bits in all.
    assertTrue(read.get(1) && read.get(2) && read.get(3) && read.get(70));
    assertEquals(4, read.cardinality());
    // A primary map on its own has bit 1 clear.
    assertFalse(StringTools.parseBitMap("6000000000000000").get(1));
  }

  @Test
  void delimiterSplits() {
    // Spaces inside quotes do not split, and the quotes stay in each piece.
    ArrayList<String> attrs = StringTools.parseDelimiter("id=\"a b\" v=\"1\"", " ", "\"");
    assertEquals(List.of("id=\"a b\"", "v=\"1\""), attrs);
    // The property split strips the quotes from the values.
    PairedString ps = StringTools.parsePropertyValue(attrs, "=", "\"");
    assertEquals(List.of("id", "v"), ps.getFields());
    assertEquals(List.of("a b", "1"), ps.getValues());
    // An empty field between two commas is kept as an empty string.
    assertEquals(List.of("r", "", "3"), StringTools.parseDelimiter("r,,3", ",", null));
    // The four-argument form returns records. A doubled quote inside a quoted field reads as one
    // quote, both CRLF and LF end a record, and the blank line gives no record.
    ArrayList<ArrayList<String>> recs = StringTools.parseDelimiter("a,\"b,\"\"c\"\"\"\r\n\r\n1,2\n", ",", "\"", null);
    assertEquals(List.of(List.of("a", "b,\"c\""), List.of("1", "2")), recs);
  }
}
