/*
 * Fills a new MIMETable by passing each MIME child's Extension and Type attributes to setMIME in
 * document order; the root must not be null.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.tables.MIMETable;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class LoadMIME {

  public static final MIMETable loadMIMETable(XMLElement eRootMime) throws Exception {

    MIMETable mt = new MIMETable();
    ArrayList<XMLElement> emimes = eRootMime.getChildren("MIME");
    for (XMLElement emime : emimes) {
      mt.setMIME(emime.getAttribute("Extension"), emime.getAttribute("Type"));
    }
    return mt;
  }

}
