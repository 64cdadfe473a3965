/*
 * Builds an IPValidTable from IPValidation children, one entry per element with its Id, its
 * Enabled flag and four range lists. Allow and Deny children under IPv4 and IPv6 are read by four
 * helpers, each scanning one child kind of one address family and tagging its objects A for Allow
 * or D for Deny. Absent sections at any level give empty results, so a null root yields an empty
 * table.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.tables.IPValidTable;
import com.braledex.crossroads.iris.tables.IPValidTableIPv4Object;
import com.braledex.crossroads.iris.tables.IPValidTableIPv6Object;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class LoadIPValidation {

  public static final IPValidTable loadIP(XMLElement eRootIP) throws Exception {
    IPValidTable ip = new IPValidTable();
    // A null root is accepted and returns an empty table, so the whole IP validation section may
    // be left out.
    if (eRootIP != null) {
      ArrayList<XMLElement> eIPValidations = eRootIP.getChildren("IPValidation");
      for (XMLElement eIPValidation : eIPValidations) {
        String id = eIPValidation.getAttribute("Id");
        boolean isEnabled = eIPValidation.getAttributeBoolean("Enabled");
        ArrayList<IPValidTableIPv4Object> aipv4 = getIPv4(eIPValidation.getChild("IPv4"));
        ArrayList<IPValidTableIPv6Object> aipv6 = getIPv6(eIPValidation.getChild("IPv6"));
        // The same IPv4 and IPv6 elements are passed again to the deny helpers; allow and deny
        // lists come from different child tags of one element.
        ArrayList<IPValidTableIPv4Object> aipv4d = getIPv4Deny(eIPValidation.getChild("IPv4"));
        ArrayList<IPValidTableIPv6Object> aipv6d = getIPv6Deny(eIPValidation.getChild("IPv6"));
        // All four lists are built before the entry is stored, and any of them may be empty.
        ip.setIPTable(id, isEnabled, aipv4, aipv6, aipv4d, aipv6d);
      }
      return ip;
    } else {
      return ip;
    }
  }

  /**
   * Collects IPv4 Allow ranges as A objects, passing Start, End, StartTime and EndTime exactly as
   * read; a null element gives an empty list.
   */
  private static final ArrayList<IPValidTableIPv4Object> getIPv4(XMLElement eIPv4)
      throws Exception {
    ArrayList<IPValidTableIPv4Object> aipv4s = new ArrayList<IPValidTableIPv4Object>();
    if (eIPv4 != null) {
      ArrayList<XMLElement> eAllows = eIPv4.getChildren("Allow");
      for (XMLElement eAllow : eAllows) {
        String rangeStart = eAllow.getAttribute("Start");
        String rangeEnd = eAllow.getAttribute("End");
        String startTime = eAllow.getAttribute("StartTime");
        String endTime = eAllow.getAttribute("EndTime");
        aipv4s.add(new IPValidTableIPv4Object("A", rangeStart, rangeEnd, startTime, endTime));
      }
      return aipv4s;
    } else {
      return aipv4s;
    }
  }

  /**
   * IPv6 counterpart of getIPv4, producing A objects from Allow children.
   */
  private static final ArrayList<IPValidTableIPv6Object> getIPv6(XMLElement eIPv6)
      throws Exception {
    ArrayList<IPValidTableIPv6Object> aipv6s = new ArrayList<IPValidTableIPv6Object>();
    if (eIPv6 != null) {
      ArrayList<XMLElement> eAllows = eIPv6.getChildren("Allow");
      for (XMLElement eAllow : eAllows) {
        String rangeStart = eAllow.getAttribute("Start");
        String rangeEnd = eAllow.getAttribute("End");
        String startTime = eAllow.getAttribute("StartTime");
        String endTime = eAllow.getAttribute("EndTime");
        aipv6s.add(new IPValidTableIPv6Object("A", rangeStart, rangeEnd, startTime, endTime));
      }
      return aipv6s;
    } else {
      return aipv6s;
    }
  }

  /**
   * Collects IPv4 Deny ranges as D objects with the same four attributes, in document order.
   */
  private static final ArrayList<IPValidTableIPv4Object> getIPv4Deny(XMLElement eIPv4)
      throws Exception {
    ArrayList<IPValidTableIPv4Object> aipv4s = new ArrayList<IPValidTableIPv4Object>();
    if (eIPv4 != null) {
      ArrayList<XMLElement> eDenys = eIPv4.getChildren("Deny");
      for (XMLElement eDeny : eDenys) {
        String rangeStart = eDeny.getAttribute("Start");
        String rangeEnd = eDeny.getAttribute("End");
        String startTime = eDeny.getAttribute("StartTime");
        String endTime = eDeny.getAttribute("EndTime");
        aipv4s.add(new IPValidTableIPv4Object("D", rangeStart, rangeEnd, startTime, endTime));
      }
      return aipv4s;
    } else {
      return aipv4s;
    }
  }

  /**
   * IPv6 counterpart of getIPv4Deny, producing D objects from Deny children.
   */
  private static final ArrayList<IPValidTableIPv6Object> getIPv6Deny(XMLElement eIPv6)
      throws Exception {
    ArrayList<IPValidTableIPv6Object> aipv6s = new ArrayList<IPValidTableIPv6Object>();
    if (eIPv6 != null) {
      ArrayList<XMLElement> eDenys = eIPv6.getChildren("Deny");
      for (XMLElement eDeny : eDenys) {
        String rangeStart = eDeny.getAttribute("Start");
        String rangeEnd = eDeny.getAttribute("End");
        String startTime = eDeny.getAttribute("StartTime");
        String endTime = eDeny.getAttribute("EndTime");
        aipv6s.add(new IPValidTableIPv6Object("D", rangeStart, rangeEnd, startTime, endTime));
      }
      return aipv6s;
    } else {
      return aipv6s;
    }
  }
}
