/*
 * Loads an XML file into memory and flattens it into a table that maps slash-separated element
 * paths to leaf text values. The constructor reads the whole file up front. loadConfiguration
 * hands that text to the XML parser, and the private recursive parse walks down from the root
 * element, building each key from its parent's path.
 */
package com.braledex.nexus.common;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This is a confuguration loader class with parsing capabilities for
 * XML configuration files.
 *
 */

public class ConfigurationLoader {

  public static final String CONFIG_SERVICE = "cfg/service.xml";
  public static final String CONFIG_QUEUES = "cfg/queues.xml";
  public static final String CONFIG_IPACCESS = "cfg/ipaccess.xml";

  private String data;

  /**
   * Reads the whole file at the given path.
   */
  
  public ConfigurationLoader(String path) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(path)));
    int rc = -1;
    byte[] buff = new byte[4096];
    while ((rc = bis.read(buff, 0, buff.length)) > 0) {
      baos.write(buff, 0, rc);
    }
    bis.close();
    // The bytes become text in the platform default charset.
    this.data = new String(baos.toByteArray());
  }
  
  public Hashtable<String, String> loadConfiguration() throws Exception {
    return loadConfiguration(this.data);
  }
  
  public Hashtable<String, String> loadConfiguration(String xml) throws Exception {
    XMLParser xmlp = new XMLParser(StringTools.toByteArray(xml));
    XMLElement eRoot = xmlp.getRootElement();
    Hashtable<String, String> cfg = parse(eRoot.getName(), eRoot);
    return cfg;
  }

  /**
   * b is the path of e0, and only elements without children add entries, so
   * <service><net><port>80</port></net></service> gives the single key "service/net/port" with the
   * value "80".
   */
  private Hashtable<String, String> parse(String b, XMLElement e0) throws Exception {

    Hashtable<String, String> h0 = new Hashtable<String, String>();
    List<XMLElement> children = e0.getChildren();
    Iterator<XMLElement> ichildren = children.iterator();
    while (ichildren.hasNext()) {
      XMLElement e1 = ichildren.next();
      String k = b + "/" + e1.getName();
      if (e1.getChildren().size() > 0) {
        // The child's results are merged into this level's table; a repeated path, such as two
        // sibling elements with the same name, keeps whichever value is put last.
        Hashtable<String, String> h1 = this.parse(k, e1);
        Enumeration<String> eh1 = h1.keys();
        while (eh1.hasMoreElements()) {
          String eh1k = eh1.nextElement();
          String eh1v = h1.get(eh1k);
          h0.put(eh1k, eh1v);
        }

      } else {
        String v = e1.getValue();
        h0.put(k, v);
      }

    }

    return h0;

  }


}
