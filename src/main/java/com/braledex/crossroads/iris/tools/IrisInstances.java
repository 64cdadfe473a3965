/*
 * Lists the names of server groups in the web configuration XML that have at least one enabled
 * server, and returns them as a ConvertTools-encoded byte array. The config path is built from a
 * base and an optional override in the same way as IrisControl, and any exception is printed and
 * null is returned.
 */
package com.braledex.crossroads.iris.tools;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;

public class IrisInstances
{
  /**
   * Get the IRIS Web Servers from the webconfig.xml
   * 
   * @param b_path_base_
   * @param b_path_webconfig_
   * @return
   */
  public static byte[] getIrisServers(byte[] b_path_base_, byte[] b_path_webconfig_)
  {
    byte[] bServers = null;
    
    try
    {
      // Get the base path.  This is where the iris server resides
      String path_base = StringTools.toString(b_path_base_);
      path_base = path_base.trim();
      if (path_base.length() > 0)
        path_base = path_base.endsWith("/") ? path_base : (path_base + "/");
    
      String path_webconfig = "iris_cfg/webconfig.xml";
      
      // Provide the ability to change the default path.
      String path_webconfig_ = StringTools.toString(b_path_webconfig_);
      path_webconfig_ = path_webconfig_.trim();
      if (path_webconfig_.length() > 0)
        path_webconfig = path_webconfig_;
      
      // For base /opt/iris and no override, this reads /opt/iris/iris_cfg/webconfig.xml.
      path_webconfig = path_webconfig.startsWith("/") ? (path_base + path_webconfig.substring(1)) : (path_base + path_webconfig);
    
      // Prepare to read webconfig.xml
      XMLParser xmlp = new XMLParser(FileTools.readFromTextFile(path_webconfig));
      ArrayList<String> aServers = new ArrayList<String>();
      
      ArrayList<XMLElement> eServers = xmlp.getRootElement().getChildren("Servers");
      for (XMLElement eServer : eServers)
      {
        // Process XML doc
        ArrayList<XMLElement> eElems = eServer.getChildren("Server");
        for (XMLElement eElem : eElems)
        {
          // Enabled counts only when its text is true in any case.
          if (Boolean.parseBoolean(eElem.getAttribute("Enabled")))
          {
            aServers.add(eServer.getAttribute("Name"));
            // The break stops at the first enabled Server, so each Servers element adds its Name
            // once. Two elements with the same Name still add it twice.
            break;
          }
        }
      }
      
      bServers = ConvertTools.cvArrayToString("UTF-8", 10, 10, aServers);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    
    // Null when reading, parsing or encoding threw.
    return bServers;
  }
}
