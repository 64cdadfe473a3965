package com.braledex.crossroads.iris.loader.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.RoutingTable;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LoadRoutingTest {

  /**
   * Routes in the first group are not sorted by length: /files comes before /files/up, so the
   * lookup cannot simply take the first prefix that fits.
   */
  private static final String WEBROUTES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<Iris><Routing>\n"
      + " <Routes Hostname=\"*\" Port=\"0\">\n"
      + "  <Route URI=\"/files\" Type=\"FILE\" Subtype=\"nolist\" Path=\"file://htdocs\"/>\n"
      + "  <Route URI=\"/echo\" Type=\"PROXY\" Path=\"ECHO\" Limit=\"5\" Queue=\"q1\"/>\n"
      + "  <Route URI=\"/files/up\" Type=\"FILE\" Subtype=\"upload\" Path=\"file://uploads/\"/>\n"
      + "  <Route URI=\"/ZZREST\" Type=\"WEBSERVICE\" Path=\"ZZ\"/>\n"
      + "  <Route URI=\"/DB2\" Type=\"SQL\" Path=\"DB2\"/>\n"
      + "  <Route URI=\"/old\" Type=\"REDIRECT\" Path=\"http://elsewhere/new\"/>\n"
      + " </Routes>\n"
      + " <Routes Hostname=\"api.local\" Port=\"8080\">\n"
      + "  <Route URI=\"/echo\" Type=\"PROXY\" Path=\"ECHO2\"/>\n"
      + " </Routes>\n"
      + "</Routing></Iris>\n";

  @Test
  void routesAreLookedUpAsTheParserDoes() throws Exception {
    XMLParser x_webroute = new XMLParser(WEBROUTES.getBytes(StandardCharsets.UTF_8));
    // loadRouting is given the Routing element, not the document root.
    RoutingTable rt = LoadRouting.loadRouting(x_webroute.getRootElement().getChild("Routing"));

    // longest prefix wins, FILE paths get a trailing "/"
    RoutingObject ro = rt.getRoute("www.example:80", "/files/up/a.bin");
    assertEquals("FILE|upload|file://uploads/", ro.getType() + "|" + ro.getSubType() + "|" + ro.getPath());
    ro = rt.getRoute("www.example:80", "/files/index.html");
    assertEquals("nolist|file://htdocs/", ro.getSubType() + "|" + ro.getPath());
    ro = rt.getRoute("*:0", "/echo");
    // The Limit and Queue attributes come back as written.
    assertEquals("PROXY|ECHO|5|q1", ro.getType() + "|" + ro.getPath() + "|" + ro.getLimit() + "|" + ro.getQueue());
    ro = rt.getRoute("www.example:80", "/ZZREST/ZZ1234_InquiryService");
    // With no Subtype attribute the subtype prints as empty rather than "null", so getSubType
    // returns an empty string.
    assertEquals("WEBSERVICE|ZZ|", ro.getType() + "|" + ro.getPath() + "|" + ro.getSubType());
    ro = rt.getRoute("www.example:80", "/DB2/GetThingService");
    assertEquals("SQL|DB2", ro.getType() + "|" + ro.getPath());
    // A REDIRECT route keeps its target URL as written.
    assertEquals("http://elsewhere/new", rt.getRoute("www.example:80", "/old").getPath());
    // a host group of its own, and a URI that only shares a prefix without "/"
    assertEquals("ECHO2", rt.getRoute("api.local:8080", "/echo").getPath());
    // When no route matches, getRoute returns null.
    assertNull(rt.getRoute("www.example:80", "/echoes"));
  }
}
