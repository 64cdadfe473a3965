/*
 * Builds the WebSQLServiceTable from the enabled WebSQLService elements. For each service it
 * collects the message map name, the statements in document order, the optional additional data
 * fields and the engine names. An engine that the given connection table does not know produces
 * only a warning.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.tables.WebSQLConnectionTableImpl;
import com.braledex.crossroads.iris.tables.WebSQLServiceStatementObject;
import com.braledex.crossroads.iris.tables.WebSQLServiceTable;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class LoadSQLServices {

  public static final WebSQLServiceTable loadService(XMLElement eRootServices,
      WebSQLConnectionTableImpl wc) throws Exception {
    WebSQLServiceTable st = new WebSQLServiceTable();
    ArrayList<XMLElement> eServices = eRootServices.getChildren("WebSQLService");
    for (XMLElement eService : eServices) {
      String name = eService.getAttribute("Name");
      // The name is normalised before the Enabled check: "Orders" becomes "OrdersService", while
      // "OrdersService" stays as it is.
      if (!name.endsWith("Service")) {
        name += "Service";
      }
      boolean enabled = Boolean.parseBoolean(eService.getAttribute("Enabled"));
      if (!enabled) {
        continue;
      }
      // MessageMapName and WebSQLEngines are used without a null check, unlike AdditionalData, so
      // a service missing either stops loading with an exception.
      String messagemap = eService.getChild("MessageMapName").getValue();
      ArrayList<WebSQLServiceStatementObject> astmt = new ArrayList<WebSQLServiceStatementObject>();
      ArrayList<XMLElement> eStatements = eService.getChildren("Statement");
      for (XMLElement eStatement : eStatements) {
        astmt.add(new WebSQLServiceStatementObject(eStatement.getAttribute("Type"),
            eStatement.getAttribute("Success"), eStatement.getAttribute("Reject"),
            eStatement.getValue()));
      }
      ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
      XMLElement eAdditionalDatas = eService.getChild("AdditionalData");
      // AdditionalData is optional; without it the service gets an empty list rather than null.
      if (eAdditionalDatas != null) {
        ArrayList<XMLElement> eAdditionalData = eAdditionalDatas.getChildren("Field");
        for (XMLElement eData : eAdditionalData) {
          aadds.add(new AdditionalDataObject(eData.getAttribute("Id"), eData.getAttribute("Source"),
              eData.getAttribute("Value")));
        }
      }
      ArrayList<String> aengines = new ArrayList<String>();
      ArrayList<XMLElement> eEngines = eService.getChild("WebSQLEngines").getChildren("WebSQLEngine");
      for (XMLElement eEngine : eEngines) {
        String engine = eEngine.getAttribute("Name");
        // When wc is null the check is skipped. An engine that is not registered is still added to
        // the service, so it is reported but not rejected.
        if (wc != null && !wc.isConnectionRegistered(engine)) {
          EventLogger.warn("Web SQL engine " + engine + " of " + name + " is not defined.");
        }
        aengines.add(engine);
      }
      st.setWebSQLService(aengines, name, messagemap, astmt, aadds, null, null);
    }
    return st;
  }

}
