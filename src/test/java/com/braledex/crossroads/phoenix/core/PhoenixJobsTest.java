/*
 * Runs Phoenix jobs end to end against the files under src/test/resources/phoenix/ and the
 * examples directory. Each test goes through the shared OperationsLoader: an operations map picks
 * the input format for the given bytes or value map, a parser reads the fields, and a builder
 * writes JSON, XML, or the original layout back out. The remaining tests drive single pieces
 * directly: the AS/400 physical-file generator, the rule engine, message identification and a
 * builder fed from serialized definitions. All paths are relative, so the tests must run from the
 * project root.
 */
package com.braledex.crossroads.phoenix.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.braledex.crossroads.iris.loader.tables.LoadMessageIdent;
import com.braledex.crossroads.phoenix.builder.JSONBuilder;
import com.braledex.crossroads.phoenix.common.CommData;
import com.braledex.crossroads.phoenix.common.GenerateAS400PF;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.OperationsDefinition;
import com.braledex.crossroads.phoenix.ident.MessageIdentNode;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.loader.OperationsLoader;
import com.braledex.crossroads.phoenix.parser.ParserInterface;
import com.braledex.crossroads.phoenix.script.RuleEngine;
import com.braledex.crossroads.phoenix.script.RuleItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** Phoenix jobs as the program joins them: loaders -> parser -> OperationsExecution -> builder, on the maps under phoenix/. */
class PhoenixJobsTest {

  private static final String BASE = "src/test/resources/phoenix/";

  /**
   * JUnit makes a new test instance for each method by default, so each test gets its own loader.
   * No cached state carries from one test to the next.
   */
  private final OperationsLoader ol = new OperationsLoader(BASE, false);

  private static byte[] read(String name) throws Exception {
    return Files.readAllBytes(Paths.get(BASE + name));
  }

  /**
   * Same three steps the loader runs inside getBytes. The input format is picked from the
   * operations definition and the actual bytes, then handed to the parser together with those same
   * bytes.
   */
  private ParserInterface parse(String ops, byte[] data) throws Exception {
    OperationsDefinition od = ol.getOperationsDefinition(ops);
    FormatDefinition in = ol.getInputFormat(od, data);
    return ol.getParser(in, data);
  }

  @Test
  void ebcdicZonedAndPackedToJsonAndXml() throws Exception {
    byte[] msg = read("data/customer.dat");
    ParserInterface p = parse("ops/customer_json.xml", msg);
    assertEquals("JOHN SMITH", p.getValue("customer/NAME"));
    // The parser keeps the zoned and packed digits as text, leading zeros and sign included. Only
    // the JSON builder turns them into numbers, such as -00123.45 becoming -123.45.
    assertEquals("-00123.45", p.getValue("customer/BALANCE"));
    assertEquals("00500.00", p.getValue("customer/LIMIT"));
    // Stripping every whitespace character also removes the space inside the name, hence JOHNSMITH
    // in the expected JSON. The XML below is compared unstripped and keeps JOHN SMITH.
    String json = new String(ol.getBytes("ops/customer_json.xml", msg, false, false), StandardCharsets.UTF_8).replaceAll("\\s", "");
    assertEquals("{\"customer\":{\"CUSTNO\":\"C00042\",\"NAME\":\"JOHNSMITH\",\"BALANCE\":-123.45,\"LIMIT\":500.00}}", json);
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><customer><CUSTNO>C00042</CUSTNO><NAME>JOHN SMITH</NAME>"
        + "<BALANCE>-123.45</BALANCE><LIMIT>500.00</LIMIT></customer>",
        new String(ol.getBytes("ops/customer_xml.xml", msg, false, false), StandardCharsets.UTF_8));
  }

  @Test
  void isoWithBitmapParsedAndBuiltBack() throws Exception {
    byte[] msg = read("data/iso.dat");
    ParserInterface p = parse("ops/iso.xml", msg);
    assertEquals("7020000000000000", p.getValue("iso/E1"));
    assertEquals("4111111111111111", p.getValue("iso/E2"));
    assertEquals("123456", p.getValue("iso/E11"));
    // A field whose bitmap bit is not set has no value at all, rather than an empty string.
    assertNull(p.getValue("iso/E7"));
    // Rebuilding from the parsed fields must give the input back byte for byte.
    assertArrayEquals(msg, ol.getBytes("ops/iso.xml", msg, false, false));
  }

  @Test
  void csvRecordsParsedToValues() throws Exception {
    HashMap<String, String> values = ol.getValues("ops/csv.xml", read("data/rows.csv"), false, false);
    assertEquals("Smith, John", values.get("row/NAME_@0"));
    assertEquals("12.50", values.get("row/AMOUNT_@0"));
    assertEquals("Jane Doe", values.get("row/NAME_@1"));
    // Repeated records get _@n index suffixes on their keys, and the whole file yields six
    // entries.
    assertEquals(6, values.size());
    // the same with the repeated buffer first in the output
    assertEquals(values, ol.getValues("ops/rows.xml", read("data/rows.csv"), false, false));
  }

  @Test
  void transformMapsEvaluatesFormatsDateAndMasks() throws Exception {
    HashMap<String, String> in = new HashMap<String, String>();
    in.put("in/ID", "A1");
    in.put("in/DATE", "20240131");
    in.put("in/PRICE", "1234.50");
    in.put("in/QTY", "2");
    in.put("in/CUR", "1");
    // TOTAL is PRICE times QTY with grouping: 1234.50 × 2 = 2469.00, written 2,469.00. The date
    // 20240131 is reordered to 31/01/2024.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><ID>A1</ID><DATE>31/01/2024</DATE><TOTAL>2,469.00</TOTAL>"
        + "<CURRENCY>USD</CURRENCY><LEVEL>REVIEW</LEVEL><STATUS>NEW</STATUS></order>",
        new String(ol.getBytes("ops/order.xml", in, true, false), StandardCharsets.UTF_8));
    in.put("in/QTY", "0.5"); // the rule on the total fails: the negative MapPack runs
    // With QTY 0.5 the total is 1234.50 × 0.5 = 617.25. LEVEL turns from REVIEW to AUTO through
    // the negative branch.
    String xml = new String(ol.getBytes("ops/order.xml", in, true, false), StandardCharsets.UTF_8);
    assertEquals("<TOTAL>617.25</TOTAL>", xml.substring(xml.indexOf("<TOTAL>"), xml.indexOf("<CURRENCY>")));
    assertEquals("<LEVEL>AUTO</LEVEL>", xml.substring(xml.indexOf("<LEVEL>"), xml.indexOf("<STATUS>")));
  }

  @Test
  void as400PhysicalFileFromMessageMap() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Standard output is swapped for a buffer because main prints the generated definition instead
    // of returning it. The finally block restores it even if main throws.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      GenerateAS400PF.main(new String[] { BASE });
    } finally {
      System.setOut(stdout);
    }
    // Splitting on \n alone leaves any \r at line ends, which the trim() calls below remove. The
    // first line is the record format, followed by one line per field.
    String[] lines = out.toString("UTF-8").split("\n");
    assertEquals(4, lines.length);
    assertEquals("R R01601O", lines[0].trim());
    assertEquals("ACCTNO        10A         TEXT('Account number')", lines[1].trim());
    assertEquals("BALANCE        8P 2       TEXT('Balance')", lines[2].trim());
    assertEquals("RATE           5S 3       TEXT('Rate')", lines[3].trim());
    // variable-length character and boolean fields are character data; ISO packed is packed
    lines = GenerateAS400PF.getAS400PF(new MessageLoader(BASE, false).getMessageDefinition("mmap/pf_types.xml")).split("\n");
    assertEquals("NOTE          30A         TEXT('Note')", lines[1].trim());
    assertEquals("ACTIVE         1A         TEXT('Active')", lines[2].trim());
    assertEquals("AMOUNT         6P 2       TEXT('Amount')", lines[3].trim());
  }

  @Test
  void repeatedGroupChildrenKeepTheirOwnAliases() throws Exception {
    HashMap<String, String> in = new HashMap<String, String>();
    in.put("basket/ITEMS_@0/SKU", "A1");
    in.put("basket/ITEMS_@0/QTY", "2");
    in.put("basket/ITEMS_@1/SKU", "B2");
    in.put("basket/ITEMS_@1/QTY", "5");
    // a group repeated inside it: each copy has its own field
    in.put("basket/ITEMS_@0/TAGS_@0/TAG", "T1");
    in.put("basket/ITEMS_@0/TAGS_@1/TAG", "T2");
    // The JSON carries the aliases sku, quantity and tag instead of the field names. Duplicate
    // keys come out one per repeat. The second item has no TAGS values in the input, yet it still
    // gets two empty tag entries.
    assertEquals("{\"basket\":{\"sku\":\"A1\",\"quantity\":\"2\",\"tag\":\"T1\",\"tag\":\"T2\",\"sku\":\"B2\",\"quantity\":\"5\",\"tag\":\"\",\"tag\":\"\"}}",
        new String(ol.getBytes("ops/items_json.xml", in, false, true), StandardCharsets.UTF_8).replaceAll("\\s", ""));
  }

  @Test
  void ruleSetsTheVariableOfItsResult() throws Exception {
    // as script.TestRules: Rule.1 holds and hands on to Rule.2, whose result sets [1]
    RuleEngine re = new RuleEngine();
    // Rule.1 holds, so the @NEX branch goes to Rule.2 and Rule.3 is never looked up.
    re.setRule(new RuleItem("Rule.1", "(1 == 1)", "@NEX:Rule.2", "@NEX:Rule.3", null));
    re.setRule(new RuleItem("Rule.2", "(2 == 2)", "@SET:[1] == \"helloworld\"", null, null));
    HashMap<String, String> hvars = re.executeRule("Rule.1", new HashMap<String, String>());
    assertEquals("{[1]=helloworld}", hvars.toString());
    // an OR holds on its first comparison; a rule that fails with no negative result changes nothing
    re.setRule(new RuleItem("Rule.4", "(2 > 1 || 1 > 2)", "@SET:[2] == \"or\"", null, null));
    re.setRule(new RuleItem("Rule.5", "(1 > 2)", "@SET:[3] == \"no\"", null, null));
    // The map returned for Rule.4 is fed into Rule.5. Rule.5 fails with a null negative result, so
    // the map comes back unchanged.
    assertEquals("{[1]=helloworld, [2]=or}", re.executeRule("Rule.5", re.executeRule("Rule.4", hvars)).toString());
    // a quoted value is read whole, whatever characters it holds
    re.setRule(new RuleItem("Rule.6", "('SMITH, JOHN (JR)' == 'SMITH, JOHN (JR)')", "@SET:[4] == \"same\"", null, null));
    // Commas, spaces and parentheses inside the single-quoted strings must not split the
    // condition.
    assertEquals("{[4]=same}", re.executeRule("Rule.6", new HashMap<String, String>()).toString());
  }

  @Test
  void messageIdentifiedByItsCodeAsText() throws Exception {
    // mid_mbase.xml's first node: the 8 characters at 16 equal CI0100; a quote in them is only a character of the code
    MessageIdentNode node = LoadMessageIdent.getMessageIdentTree("examples/programs/mid_mbase.xml").getNodes().get(0);
    // The 16 zeros fill the bytes before the code, followed by the 8 characters CI0100 and two
    // spaces, all encoded as Cp037. isMatch returns the matched code, or an empty string when
    // nothing matches.
    assertEquals("CI0100", node.isMatch(new CommData(8, null, null, "Cp037", "0000000000000000CI0100  ".getBytes("Cp037"))));
    assertEquals("", node.isMatch(new CommData(8, null, null, "Cp037", "0000000000000000O'NEIL  ".getBytes("Cp037"))));
  }

  @Test
  @SuppressWarnings("unchecked")
  void serializedMappedValuesBuiltAsJson() throws Exception {
    // temp.TestHMapped's example input: CI0101O's map and two values, written with SerializeTools
    HashMap<String, MappedDefinition> hmapped = (HashMap<String, MappedDefinition>) SerializeTools.getObject(
        Files.readAllBytes(Paths.get("examples/programs/tmp/hmapped.bin")));
    FormatDefinition fmt = (FormatDefinition) SerializeTools.getObject(Files.readAllBytes(Paths.get("examples/programs/tmp/fmtdef.bin")));
    assertEquals("{\"CI0101O\":{\"accountStatus\":\"ACTIVE\",\"note\":\"Jointaccount\"}}",
        new String(new JSONBuilder(fmt, hmapped, false, true).getBytes(), StandardCharsets.UTF_8).replaceAll("\\s", ""));
  }
}
