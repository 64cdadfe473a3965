/*
 * Loads a routing table from inline XML with four routes in two host groups and asks
 * MessageMapLoader for the /webservices.nio answer to a bare GET. The test checks that the XML
 * lists only the SQL and WEBSERVICE routes, with /DB2 ahead of /ZZSOAP though declared after it.
 * It also checks CRLF line ends and that the ampersand in the Path is escaped again.
 */
package com.braledex.crossroads.iris.gui.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.loader.tables.LoadRouting;
import com.braledex.crossroads.iris.tables.RoutingTable;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class MessageMapLoaderTest {

  @Test
  void webservicesNioListsTheWebServiceAndSQLRoutes() throws Exception {
    String routes = "<Routing>"
        + "<Routes Hostname=\"*\" Port=\"0\">"
        + "<Route URI=\"/files\" Type=\"FILE\" Path=\"file://htdocs\"/>"
        + "<Route URI=\"/ZZSOAP\" Type=\"WEBSERVICE\" Path=\"ZZ\"/>"
        + "<Route URI=\"/DB2\" Type=\"SQL\" Path=\"DB2&amp;X\"/>"
        + "</Routes>"
        + "<Routes Hostname=\"api.local\" Port=\"8080\"><Route URI=\"/echo\" Type=\"PROXY\" Path=\"ECHO\"/></Routes>"
        + "</Routing>";
    RoutingTable rt = LoadRouting.loadRouting(new XMLParser(StringTools.toByteArray(routes)).getRootElement());
    // Only host, URI, version, method and an empty header map are given; every other request field
    // stays null or zero.
    HTTPMessage ohttp = new HTTPMessage("localhost:8080", false, null, "/webservices.nio", "HTTP/1.1", "GET", null, null, null,
        null, null, null, 0L, 0L, null, null, null, null, null, null, null, null, null, null, null, null,
        new HashMap<String, String>(), null, null, null);

    ResponseObject oresp = MessageMapLoader.getWebServiceRoutes(rt, ohttp);

    String body = StringTools.toString(oresp.getData());
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<WebServiceRoutes>\r\n"
        + "<Route Host=\"*\" Port=\"0\" URI=\"/DB2\" Type=\"SQL\" Path=\"DB2&amp;X\"/>\r\n"
        + "<Route Host=\"*\" Port=\"0\" URI=\"/ZZSOAP\" Type=\"WEBSERVICE\" Path=\"ZZ\"/>\r\n"
        + "</WebServiceRoutes>\r\n", body);
    // Content-Length must equal the byte length of the data, not the character length of the
    // string, and the answer must close the connection.
    assertTrue(oresp.getHeader().contains("Content-Length: " + oresp.getData().length + "\r\n"));
    assertTrue(oresp.getHeader().contains("Connection: close\r\n"));
  }
}
