/*
 * Command-line tool that copies every WebService entry whose Name starts with CF from a web
 * services XML file into a new Iris document, and writes that document indented. The first
 * argument is the input file and the second the output file; each falls back to a fixed default
 * path.
 */
package com.braledex.crossroads.iris.tools;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ParseWebServicesXML
{
  public static void main(String[] args)
  {
    try
    {
      XMLParser xmlp = new XMLParser(FileTools.readFromTextFile(args.length > 0 ? args[0] : "/users/jdoe/desktop/webservices.xml"));
      XMLElement eRoot = xmlp.getRootElement();
     
      ArrayList<XMLElement> eCIF = new ArrayList<XMLElement>();
      
      ArrayList<XMLElement> eWebServices = eRoot.getChild("WebServices").getChildren("WebService");
      for (XMLElement xe : eWebServices)
      {
        // The prefix test is case-sensitive, so names starting with cf are not copied.
        if (xe.getAttribute("Name").startsWith("CF"))
          eCIF.add(xe);
      }
      
      StringBuilder sb = new StringBuilder(65535);
      sb.append("<Iris><WebServices>");
      
      // Each element is added as the text its toString gives, so the transform below can only
      // parse it if that text is well-formed XML.
      for (XMLElement xe : eCIF)
        sb.append(xe.toString() + "\r\n");
      
      sb.append("</WebServices></Iris>");
     
      // Write file
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // This output property sets two spaces per indent level for the JDK's built-in transformer;
      // INDENT alone does not fix the width.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new StreamSource(new StringReader(sb.toString())), new StreamResult(new File(args.length > 1 ? args[1] : "/users/jdoe/desktop/ws2.xml")));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
