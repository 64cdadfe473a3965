/*
 * Byte, char and hex conversion helpers for the package: strings map to bytes one char per byte,
 * byte arrays compare by prefix, and hex text packs to bytes and back through the lowercase table.
 */
package com.braledex.nexus.common;

/**
 * Common constants and controls.
 */

public final class Commons {

  // Hex.
  public static final char hex[] = new char[] {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    'a', 'b', 'c', 'd', 'e', 'f'
  };

  // String to Byte[].
  public static final byte[] toByteArray(String data) {
    // Each char keeps only its low 8 bits, so 'A' becomes 65, and the result has exactly as many
    // bytes as the string has chars.
    char[] datac = data.toCharArray();
    byte[] datab = new byte[datac.length];
    for (int i = 0; i < datab.length; i++) {
      datab[i] = (byte) datac[i];
    }
    return datab;
  }

  // Byte[] to String.
  public static final String toString(byte[] bdata) {
    char[] cdata = new char[bdata.length];
    for (int i = 0; i < cdata.length; i++) {
      cdata[i] = (char) bdata[i];
    }
    return new String(cdata);
  }

  // Byte comparison.
  public static final boolean byteCompare(byte[] base, byte[] comp) {
    // Returns true when comp is a prefix of base; an empty comp always matches and a longer comp
    // never does.
    if (base.length < comp.length) {
      return false;
    } else {
      boolean match = true;
      for (int i = 0; i < comp.length; i++) {
        if (base[i] != comp [i]) {
          match = false;
          break;
        }
      }
      return match;
    }
  }
  
  public static final byte[] packHex(String unpack) {
    unpack = unpack.toLowerCase();
    // Two hex digits make one byte, so "0aff" gives {10, -1}; a trailing odd digit is ignored
    // because the length / 2 rounds down.
    byte[] pack = new byte[unpack.length() / 2];
    int n = 0;
    for (int i = 0; i < pack.length; i++) {
      pack[i] = (byte) Integer.parseInt(unpack.substring(n, n+2), 16);
      n += 2;
    }
    return pack;
  }
  
  public static final String unpackHex(byte[] pack) {
    return unpackHex(pack, pack.length);
  }
  
  public static final String unpackHex(byte[] pack, int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      // The high nibble and then the low nibble index the table, so byte 0xA5 becomes "a5".
      int h = (pack[i] & 0xf0) >> 4;
      int l = (pack[i] & 0x0f);
      sb.append(hex[h]);
      sb.append(hex[l]);
    }
    return sb.toString();
  }

}
