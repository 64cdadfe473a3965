/*
 * Checks SchemaTools.validateXML against an XSD written to a temporary file, then the GZIP round
 * trip of SerializeTools and its directory zip with a suffix filter.
 */
package com.braledex.crossroads.phoenix.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaToolsTest {

  @Test
  void validatesAgainstXsd(@TempDir Path dir) throws Exception {
    Path xsd = dir.resolve("route.xsd");
    // Port is a required xs:int, so "8080" passes and "http" fails.
    Files.writeString(xsd, "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
        + "<xs:element name=\"Route\"><xs:complexType><xs:attribute name=\"Port\" type=\"xs:int\" use=\"required\"/>"
        + "</xs:complexType></xs:element></xs:schema>");
    SchemaTools.validateXML(xsd.toString(), StringTools.toByteArray("<Route Port=\"8080\"/>"));
    Exception ex = assertThrows(Exception.class,
        () -> SchemaTools.validateXML(xsd.toString(), StringTools.toByteArray("<Route Port=\"http\"/>")));
    // The error message must give the line of the fault in the document.
    assertTrue(ex.getMessage().contains("line 1"), ex.getMessage());
  }

  @Test
  void gzipAndZipRoundTrip(@TempDir Path dir) throws Exception {
    // The non-ASCII letters check that the bytes survive compression unchanged.
    byte[] data = StringTools.toByteArray("<Routes>åäö</Routes>");
    assertArrayEquals(data, SerializeTools.uncompressGZIP(SerializeTools.compressGZIP(data)));
    Files.write(dir.resolve("webroutes.xml"), data);
    Files.write(dir.resolve("notes.txt"), data);
    // Only names ending in ".xml" are zipped, so notes.txt is left out, and the map holds one
    // entry keyed by the bare file name.
    HashMap<String, byte[]> entries = SerializeTools.unzipDirectory(SerializeTools.zipDirectory(dir.toString(), ".xml"));
    assertEquals(1, entries.size());
    assertArrayEquals(data, entries.get("webroutes.xml"));
  }
}
