/*
 * Builds a WebApplicationTable from WebApplication children, one entry per application kept. For
 * each one it reads name, context, timeout and enabled flag, and collects AdditionalData Field
 * triples. It sorts JavaProperties Property pairs into class directories, JAR entries, a
 * PhoenixPath value and the remaining name/value properties. The directory and JAR lists are each
 * joined into one semicolon-separated string before the entry is stored.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.tables.WebApplicationTable;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadApplications {

  /**
   * Shorthand that keeps only applications whose Enabled attribute parses as true.
   */
  public static final WebApplicationTable loadApplication(XMLElement eRootApplications)
      throws Exception {
    return loadApplication(eRootApplications, true);
  }

  public static final WebApplicationTable loadApplication(XMLElement eRootApplications,
      boolean isEnabledOnly) throws Exception {
    WebApplicationTable wt = new WebApplicationTable();
    ArrayList<XMLElement> eApplications = eRootApplications.getChildren("WebApplication");
    for (XMLElement eApplication : eApplications) {
      String name = eApplication.getAttribute("Name");
      String context = eApplication.getAttribute("Context");
      int timeout = eApplication.getAttributeInt("Timeout");
      // Boolean.parseBoolean treats a missing attribute, or any text other than a case-insensitive
      // true, as false; with isEnabledOnly false such applications are still stored, with enabled
      // false.
      boolean enabled = Boolean.parseBoolean(eApplication.getAttribute("Enabled"));
      if (!enabled && isEnabledOnly) {
        continue;
      }
      ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
      XMLElement eAdditionalDatas = eApplication.getChild("AdditionalData");
      if (eAdditionalDatas != null) {
        ArrayList<XMLElement> eAdditionalData = eAdditionalDatas.getChildren("Field");
        for (XMLElement eData : eAdditionalData) {
          aadds.add(new AdditionalDataObject(eData.getAttribute("Id"), eData.getAttribute("Source"),
              eData.getAttribute("Value")));
        }
      }
      String phoenixPath = null;
      HashMap<String, String> hprops = new HashMap<String, String>();
      ArrayList<String> aclassdirs = new ArrayList<String>();
      ArrayList<String> aclassjars = new ArrayList<String>();
      XMLElement eJavaProperties = eApplication.getChild("JavaProperties");
      // A missing JavaProperties block gives an empty list, leaving all three collections empty
      // and phoenixPath null.
      ArrayList<XMLElement> eJavaPropertys = eJavaProperties != null
          ? eJavaProperties.getChildren("Property") : new ArrayList<XMLElement>();
      for (XMLElement eJavaProperty : eJavaPropertys) {
        String n = eJavaProperty.getAttribute("Name").trim();
        String v = eJavaProperty.getAttribute("Value").trim();
        // Class and JAR names match case-insensitively, and entries whose trimmed value is empty
        // are not added.
        if (n.equalsIgnoreCase("Class") && v.length() > 0) {
          aclassdirs.add(v);
        } else if (n.equalsIgnoreCase("JAR") && v.length() > 0) {
          aclassjars.add(v);
        } else if (n.equalsIgnoreCase("PhoenixPath") && n.length() > 0) {
          phoenixPath = v;
        } else if (n.trim().length() > 0 && v.trim().length() > 0) {
          hprops.put(n, v);
        }
      }
      // Each entry is appended with a trailing semicolon that is then cut off, so dirs a and b
      // give a;b; and then a;b, while an empty list stays an empty string.
      StringBuilder sbdirs = new StringBuilder(256);
      for (String classdir : aclassdirs) {
        sbdirs.append(classdir + ";");
      }
      String classdir = sbdirs.toString();
      if (classdir.length() > 0) {
        classdir = classdir.substring(0, classdir.length() - 1);
      }
      StringBuilder sbjars = new StringBuilder(256);
      for (String classjar : aclassjars) {
        sbjars.append(classjar + ";");
      }
      String classjar = sbjars.toString();
      if (classjar.length() > 0) {
        classjar = classjar.substring(0, classjar.length() - 1);
      }
      wt.setWebApplication(name, context, classdir, classjar, phoenixPath, hprops, timeout,
          aadds, enabled);
    }
    return wt;
  }

}
