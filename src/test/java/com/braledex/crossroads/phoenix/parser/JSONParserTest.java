/*
 * Checks that JSONParser decodes a byte message with the encoding named by its format definition
 * (Cp037 here) and then resolves slash-separated paths to leaf values of the JSON tree.
 */
package com.braledex.crossroads.phoenix.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class JSONParserTest {

  @Test
  void readsEbcdicMessageThroughItsMap() throws Exception {
    FormatDefinition map = new FormatDefinition("in", "JSON", new ArrayList<MessageDefinition>(), null, null, null, "Cp037");
    // The JSON is encoded to Cp037 bytes, so both fields are found only if the parser decodes with
    // the map's encoding.
    byte[] msg = StringTools.toCp037ByteArray("{\"message\":{\"header\":{\"I13SID\":\"AB1\",\"I13TRCD\":\"0042\"}}}");
    JSONParser parser = new JSONParser(msg, map);
    assertEquals("AB1", parser.getValue("/message/header/I13SID"));
    assertEquals("0042", parser.getValue("/message/header/I13TRCD"));
  }
}
