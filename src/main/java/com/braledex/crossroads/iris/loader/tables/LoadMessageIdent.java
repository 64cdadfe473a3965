/*
 * Loads message identification trees from XML and prints them. Starting from a services root, it
 * gathers the listing of a cfg_mid directory under each enabled WebEngine's PhoenixPath, parses
 * each listed file, and adds one MessageIdentElements per file to a MessageIdentTable. Each tree
 * is a list of MsgIDNode elements read recursively, where a node's children are elements sharing
 * its own tag name. printElements and main dump one parsed file as numbered text lines.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.tables.MessageIdentTable;
import com.braledex.crossroads.phoenix.common.DataTypeTools;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.IdentificationTypes;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.ident.MessageIdentElements;
import com.braledex.crossroads.phoenix.ident.MessageIdentNode;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.OutputStream;
import java.util.ArrayList;

public class LoadMessageIdent {
  public static final MessageIdentTable loadMessageIdentTable(XMLElement eRootServices,
      String path_base) throws Exception {
    ArrayList<String> alist = new ArrayList<String>();
    ArrayList<XMLElement> eWebServices = eRootServices.getChildren("WebEngine");
    for (XMLElement eWebService : eWebServices) {
      // A missing or non-true Enabled attribute skips the engine, and its PhoenixPath is then not
      // required.
      String enabled_ = eWebService.getAttribute("Enabled");
      boolean enabled = Boolean.parseBoolean(enabled_);
      if (!enabled) {
        continue;
      }
      String phoenixpath = eWebService.getChild("PhoenixPath").getValue();
      // Stripping one leading slash lets PhoenixPath be joined onto path_base; for base root/ and
      // PhoenixPath /svc this gives root/svc and then root/svc/cfg_mid.
      if (phoenixpath.startsWith("/")) {
        phoenixpath = phoenixpath.substring(1);
      }
      phoenixpath = path_base + phoenixpath;
      String midpath = phoenixpath + (phoenixpath.endsWith("/") ? "cfg_mid" : "/cfg_mid");
      if (FileTools.isDirectoryExists(midpath)) {
        String[] afiles = FileTools.listDirectoryAsString(midpath);
        for (String file : afiles) {
          // contains compares with equals, so a file listed under several engines is loaded once,
          // in first-seen order.
          if (!alist.contains(file)) {
            alist.add(file);
          }
        }
      }
    }
    String[] alist_ = new String[alist.size()];
    alist.toArray(alist_);
    return loadMessageIdentTable(alist_);
  }

  public static final MessageIdentTable loadMessageIdentTable(String[] cfgPaths) throws Exception {
    MessageIdentTable mid = new MessageIdentTable();
    for (String cfgPath : cfgPaths) {
      // Each entry is read as a file path; an exception from any file aborts the whole load.
      mid.setMessageIdent(getMessageIdentTree(cfgPath));
    }

    return mid;
  }

  /**
   * Reads the file as bytes for the byte overload, which parses them and passes the root element
   * to the element overload.
   */
  public static final MessageIdentElements getMessageIdentTree(String path) throws Exception {
    byte[] bxml = FileTools.readFromTextFile(path);
    return getMessageIdentTree(bxml);
  }

  public static final MessageIdentElements getMessageIdentTree(byte[] bxml) throws Exception {
    XMLParser xml = new XMLParser(bxml);
    XMLElement eMsgIdent = xml.getRootElement();
    return getMessageIdentTree(eMsgIdent);
  }

  /**
   * The root's Name attribute names the tree; only direct MsgIDNode children become top-level
   * nodes.
   */
  public static final MessageIdentElements getMessageIdentTree(XMLElement eMsgIdent)
      throws Exception {
    String xmlID = eMsgIdent.getAttribute("Name");
    ArrayList<MessageIdentNode> anodes = new ArrayList<MessageIdentNode>();
    for (XMLElement eMsgIDNode : eMsgIdent.getChildren("MsgIDNode")) {
      anodes.add(getMessageIdentNode(eMsgIDNode));
    }
    return new MessageIdentElements(xmlID, anodes);
  }

  private static final MessageIdentNode getMessageIdentNode(XMLElement eMsgIDNode) throws Exception {
    int idFldType = DataTypeTools.getIdentificationType(eMsgIDNode.getAttribute("IDFldType"));
    int compType = DataTypeTools.getComparisonType(eMsgIDNode.getAttribute("CompType"));
    String propName = null;
    String xmlPath = null;
    // These defaults, -1 for location, length and field type and 0 for decimals, remain for nodes
    // identified by property name or XML path.
    int location = -1;
    int length = -1;
    int decimals = 0;
    int fldType = -1;
    // 3 identifies by property name, 1 by XML path, anything else by fixed position
    if (idFldType == IdentificationTypes.TYPE_NAMED_PROP) {
      propName = eMsgIDNode.getChild("PropName").getValue();
    } else if (idFldType == IdentificationTypes.TYPE_ELEMENT_PATH) {
      xmlPath = eMsgIDNode.getChild("XMLPath").getValue();
    } else {
      // Fixed-position nodes need numeric Location and Length text and a FldType; Decimals is
      // optional and defaults to 0.
      location = Integer.parseInt(eMsgIDNode.getChild("Location").getValue());
      length = Integer.parseInt(eMsgIDNode.getChild("Length").getValue());
      XMLElement eDecimal = eMsgIDNode.getChild("Decimals");
      if (eDecimal != null) {
        decimals = Integer.parseInt(eDecimal.getValue());
      } else {
        decimals = 0;
      }
      fldType = DataTypeTools.getFieldType(eMsgIDNode.getChild("FldType").getValue());
    }
    // CompValue and Comparator are read for every node whatever its kind; MsgID is optional and
    // stays null when absent.
    String compareValue = eMsgIDNode.getChild("CompValue").getValue();
    int comparator = DataTypeTools.getOperatorType(eMsgIDNode.getChild("Comparator").getValue());
    String msgID = null;
    XMLElement eMsgID = eMsgIDNode.getChild("MsgID");
    if (eMsgID != null) {
      msgID = eMsgID.getValue();
    }
    ArrayList<MessageIdentNode> anodes = null;
    // Nested nodes are children carrying this node's own tag name; a leaf passes null rather than
    // an empty list.
    ArrayList<XMLElement> achildren = eMsgIDNode.getChildren(eMsgIDNode.getName());
    if (achildren != null && achildren.size() > 0) {
      anodes = new ArrayList<MessageIdentNode>();
      for (XMLElement child : achildren) {
        anodes.add(getMessageIdentNode(child));
      }
    }
    return new MessageIdentNode(idFldType, compType, location, length, fldType, decimals,
        comparator, compareValue, msgID, propName, xmlPath, anodes);

  }

  public static final void printElements(OutputStream os, MessageIdentElements mid)
      throws Exception {
    ArrayList<MessageIdentNode> anodes = mid.getNodes();
    os.write(("MsgIDTree Name: " + mid.getName() + "\r\n\r\n").getBytes());
    printElements(os, null, anodes);
  }

  private static final void printElements(OutputStream os, String depth,
      ArrayList<MessageIdentNode> anodes) throws Exception {
    for (int i = 0; i < anodes.size(); i++) {
      // Ids form a dotted path of list indexes: top-level nodes are 0, 1 and so on, and the third
      // child of node 1 is 1.2.
      String id = (depth == null ? Integer.toString(i) : depth + "." + Integer.toString(i));
      MessageIdentNode node = anodes.get(i);
      // Each line ends in CRLF and is encoded by getBytes with the platform default charset.
      os.write((id + " - IDFldType: " + node.getIdentificationType() + "\r\n").getBytes());
      os.write((id + " - CompType: " + node.getComparisonType() + "\r\n").getBytes());
      os.write((id + " - Location: " + node.getPosition() + "\r\n").getBytes());
      os.write((id + " - Length: " + node.getLength() + "\r\n").getBytes());
      os.write((id + " - FldType: " + node.getFieldType() + "\r\n").getBytes());
      os.write((id + " - CompValue: " + node.getCompareValue() + "\r\n").getBytes());
      os.write((id + " - Comparator: " + node.getOperator() + "\r\n").getBytes());
      os.write((id + " - MessageID: "
          + (node.getMessageID() == null ? "null" : node.getMessageID()) + "\r\n\r\n").getBytes());
      if (node.hasChildren()) {
        printElements(os, id, node.getChildren());
      }
    }
  }

  /**
   * Prints the tree in the file named by the first argument; any exception, including one for a
   * missing argument, is printed as a stack trace.
   */
  public static final void main(String[] args) {
    try {
      MessageIdentElements mid = getMessageIdentTree(args[0]);
      printElements(System.out, mid);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
