/*
 * Turns each ActionSendSMS child of the given root into an entry in a new ActionTable, carrying
 * its Name, its Template text, its Contact Type, Source and Value attributes, and its optional
 * SubActionSendSMS text.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.tables.ActionTable;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class LoadAction {

  public static final ActionTable loadAction(XMLElement eRootAction) throws Exception {
    ActionTable ac = new ActionTable();
    ArrayList<XMLElement> eActions = eRootAction.getChildren("ActionSendSMS");
    for (XMLElement eAction : eActions) {
      String name = eAction.getAttribute("Name");
      String template = eAction.getChild("Template").getValue();
      XMLElement eContact = eAction.getChild("Contact");
      String contactType = eContact.getAttribute("Type");
      String contactSource = eContact.getAttribute("Source");
      String contactValue = eContact.getAttribute("Value");
      // SubActionSendSMS is optional and yields null when absent, unlike Template and Contact,
      // which are dereferenced without a null check.
      String subname =
          eAction.getChild("SubActionSendSMS") != null ? eAction.getChild("SubActionSendSMS")
              .getValue() : null;
      ac.setActionSendSMS(name, template, contactType, contactSource, contactValue, subname);
    }
    return ac;
  }
}
