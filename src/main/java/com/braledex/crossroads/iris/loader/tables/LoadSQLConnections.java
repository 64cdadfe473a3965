/*
 * Reads the connection settings of every WebSQLEngine into a WebSQLConnectionTable, keyed by the
 * engine's Name.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.tables.WebSQLConnectionTable;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class LoadSQLConnections {

  public static final WebSQLConnectionTable loadConnections(XMLElement eRootEngines)
      throws Exception {
    WebSQLConnectionTable ct = new WebSQLConnectionTable();
    ArrayList<XMLElement> eEngines = eRootEngines.getChildren("WebSQLEngine");
    for (XMLElement eEngine : eEngines) {
      // Unlike loadWSSQLQueues, this reads engines whether enabled or not and does not trim Name.
      // The URL, Driver, JarFilePath, User and Password children are dereferenced directly, so a
      // missing one stops loading with an exception.
      ct.setSQLConnection(eEngine.getAttribute("Name"), eEngine.getChild("URL").getValue(),
          eEngine.getChild("Driver").getValue(), eEngine.getChild("JarFilePath").getValue(),
          eEngine.getChild("User").getValue(), eEngine.getChild("Password").getValue());
    }
    return ct;
  }

}
