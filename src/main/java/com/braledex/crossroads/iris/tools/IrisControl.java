/*
 * Reads the web configuration XML to find the enabled ports of a named IRIS server, and in
 * shutdown sends HTTP requests to each of those ports on the local host to stop it. Inputs arrive
 * as byte arrays and become trimmed strings. Results go back as byte arrays: the text true or
 * false for shutdown, and a ConvertTools encoding of the port list for getIrisPorts. For each
 * port, shutdown first reads the status page to get the current start count, then sends a kill
 * request carrying that count and the job name, number and user. Both methods build the config
 * path the same way, and exceptions are printed rather than thrown.
 */
package com.braledex.crossroads.iris.tools;

import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class IrisControl
{
  /**
   * Shuts down a specific IRIS server
   * 
   * @param b_path_base_
   * @param b_path_webconfig_
   * @param b_server_name_
   * @return
   */
  public static byte[] shutdown(byte[] b_path_base_, byte[] b_path_webconfig_, byte[] b_server_name_, byte[] b_job_name, byte[] b_job_number, byte[] b_job_user)
  {
    boolean isSuccess = false;
    
    try
    {
      // Get the base path.  This is where the iris server resides
      String path_base = StringTools.toString(b_path_base_);
      // Trimming first means a blank base becomes empty and gets no slash, so the config path
      // stays relative.
      path_base = path_base.trim();
      if (path_base.length() > 0)
        path_base = path_base.endsWith("/") ? path_base : (path_base + "/");
    
      String path_webconfig = "iris_cfg/webconfig.xml";
      
      // Provide the ability to change the default path.
      String path_webconfig_ = StringTools.toString(b_path_webconfig_);
      path_webconfig_ = path_webconfig_.trim();
      if (path_webconfig_.length() > 0)
        path_webconfig = path_webconfig_;
      
      // A leading slash on the config path is dropped before joining. Base /opt/iris with
      // /conf/web.xml gives /opt/iris/conf/web.xml, and with the default path it gives
      // /opt/iris/iris_cfg/webconfig.xml.
      path_webconfig = path_webconfig.startsWith("/") ? (path_base + path_webconfig.substring(1)) : (path_base + path_webconfig);
      
      // Get server name
      String server_name = StringTools.toString(b_server_name_);
      server_name = server_name.trim();
            
      // Get job parameters
      String job_name = StringTools.toString(b_job_name);
      job_name = job_name.trim();
      
      String job_number = StringTools.toString(b_job_number);
      job_number = job_number.trim();
      
      String job_user = StringTools.toString(b_job_user);
      job_user = job_user.trim();
      
      // Prepare to read webconfig.xml
      XMLParser xmlp = new XMLParser(FileTools.readFromTextFile(path_webconfig));
      // The two lists stay index-aligned: entry i of aSSL is the SSL flag for port i.
      ArrayList<Integer> aPorts = new ArrayList<Integer>();
      ArrayList<Boolean> aSSL = new ArrayList<Boolean>();
      
      ArrayList<XMLElement> eServers = xmlp.getRootElement().getChildren("Servers");
      for (XMLElement eServer : eServers)
      {
        // Every Servers element whose Name matches, ignoring case, adds its ports. A non-numeric
        // Port value makes parseInt throw to the outer catch, which leaves the result false.
        if (eServer.getAttribute("Name").equalsIgnoreCase(server_name))
        {
          // Process XML doc
          ArrayList<XMLElement> eElems = eServer.getChildren("Server");
          for (XMLElement eElem : eElems)
          {
            // Boolean.parseBoolean is true only for the text true in any case, so a missing or
            // different Enabled value skips the entry.
            if (Boolean.parseBoolean(eElem.getAttribute("Enabled")))
            {
              aPorts.add(Integer.parseInt(eElem.getChild("Port").getValue()));
              aSSL.add(Boolean.parseBoolean(eElem.getAttribute("SSL")));
            }
          }
        }
      }
      
      // Loop through ports using HTTP to shutdown the server on each port
      if (aPorts.size() > 0)
        isSuccess = true; 
      
      // isSuccess starts true only when at least one port was found, and the loop stops at the
      // first port that fails, so later ports are never contacted.
      for (int i = 0; i < aPorts.size() && isSuccess == true; i++)
      {
        HTTPClient http = null;
        int port = aPorts.get(i);
        boolean ssl = aSSL.get(i);
        
        try
        {
          // Always the loopback address, so only servers on this machine are reached.
          http = new HTTPClient("127.0.0.1", port, ssl, 5000, 30000);
          
          HashMap<String,String> hhead = new HashMap<String,String>();
          HashMap<String,String> hparm = new HashMap<String,String>();
          String uri = "/status.nio";
          
          HTTPMessage resp = http.writeAndRead("127.0.0.1", uri, hparm, hhead, "GET", null, true, true);
          String code = resp.getHeaders().get("ResponseCode");
          
          // Any status code other than 200 marks the shutdown as failed.
          if (code.equalsIgnoreCase("200"))
          {
            int iCnt = -1;
            String rec = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(resp.getData())));
            
            while ((rec = br.readLine()) != null)
            {
              if (rec.startsWith("Start Count"))
              {
                // The count is the text between the last &nbsp and the next <br. For the line
                // Start Count&nbsp7<br, x is 11, so the substring runs from 16 to 17 and gives 7.
                int x = rec.lastIndexOf("&nbsp");
                int y = rec.indexOf("<br", x + 1);
                String sCnt = rec.substring(x+5, y);
                iCnt = Integer.parseInt(sCnt);
                break;
              }
            }
            
            br.close();
            
            // If no Start Count line was found, iCnt stays -1, no kill request is sent, and this
            // port leaves isSuccess unchanged.
            if (iCnt >= 0)
            {
              // Job values go into the query string exactly as trimmed, with no encoding.
              uri = "/kill.nio?__counter=" + Integer.toString(iCnt) + "&__jobname=" + job_name + "&__jobnumber=" + job_number + "&__jobuser=" + job_user;
              resp = http.writeAndRead("127.0.0.1", uri, hparm, hhead, "GET", null, true, true);
              code = resp.getHeaders().get("ResponseCode");
              
              // Only a 400 response to the kill request keeps isSuccess true; any other code makes
              // it false.
              if (!code.equalsIgnoreCase("400"))
                isSuccess = false;
            }
          }
          else
            isSuccess = false;
        }
        catch (Exception ex)
        {
          // A connection or read error on one port fails the whole call.
          isSuccess = false;
          ex.printStackTrace();
        }
        finally
        {
          // The client is closed whether the port succeeded or not, and a failing close is ignored
          // so it cannot change the result.
          if (http != null)
          {
            try
            {
              http.close();
            }
            catch (Exception ex) {}
            http = null;
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Errors while building the path or reading the config land here before any port is tried,
      // so the result stays false.
      ex.printStackTrace();
    }
      
    return StringTools.toByteArray(Boolean.toString(isSuccess));
  }
  
  /**
   * Get the enabled IRIS ports of a server from the webconfig.xml
   * 
   * @param b_path_base_
   * @param b_path_webconfig_
   * @return
   */
  public static byte[] getIrisPorts(byte[] b_path_base_, byte[] b_path_webconfig_, byte[] b_server_name_)
  {
    // Stays null if anything throws, so callers then receive null instead of an encoded list.
    byte[] bPorts = null;
    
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
      
      // Same path rule as shutdown: a leading slash is dropped and the path is joined to the base.
      path_webconfig = path_webconfig.startsWith("/") ? (path_base + path_webconfig.substring(1)) : (path_base + path_webconfig);
    
      String server_name = StringTools.toString(b_server_name_);
      server_name = server_name.trim();
      
      // Prepare to read webconfig.xml
      XMLParser xmlp = new XMLParser(FileTools.readFromTextFile(path_webconfig));
      ArrayList<String> aPorts = new ArrayList<String>();
      
      ArrayList<XMLElement> eServers = xmlp.getRootElement().getChildren("Servers");
      for (XMLElement eServer : eServers)
      {
        if (eServer.getAttribute("Name").equalsIgnoreCase(server_name))
        {
          // Process XML doc
          ArrayList<XMLElement> eElems = eServer.getChildren("Server");
          for (XMLElement eElem : eElems)
          {
            if (Boolean.parseBoolean(eElem.getAttribute("Enabled")))
              aPorts.add(eElem.getChild("Port").getValue());
          }
        }
      }
      
      // Ports stay as the raw Port text, unchecked and in document order, and this call runs even
      // when no server matched.
      bPorts = ConvertTools.cvArrayToString("UTF-8", 5, 10, true, aPorts);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    
    return bPorts;
  }
}
