/*
 * Reads the routing configuration into a RoutingTable: each Routes element supplies a host and
 * port, and every child of it becomes one route on that host and port, after which the table is
 * sorted.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.tables.RoutingTable;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class LoadRouting {

  public static final RoutingTable loadRouting(XMLElement eRootRouting) throws Exception {
    RoutingTable rt = new RoutingTable();
    ArrayList<XMLElement> eRouting = eRootRouting.getChildren("Routes");
    for (XMLElement eRoutes : eRouting) {
      String host = eRoutes.getAttribute("Hostname");
      int port = eRoutes.getAttributeInt("Port");
      // getChildren() without a tag name takes every child element, so any child of Routes,
      // whatever its tag, is read as a route.
      ArrayList<XMLElement> eRoute = eRoutes.getChildren();
      for (XMLElement eRoute_ : eRoute) {
        rt.setRoute(host, port, eRoute_.getAttribute("URI"), eRoute_.getAttribute("Type"),
            eRoute_.getAttribute("Subtype"), eRoute_.getAttribute("Path"),
            eRoute_.getAttributeInt("Limit"), eRoute_.getAttribute("Queue"));
      }
    }
    // longest URIs first, so that the most specific route wins
    rt.sort();
    return rt;
  }

}
