/*
 * Parses tmp/sampleXML.xml with XMLParser and prints the name of its root element; any failure is
 * printed as a stack trace.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.parser.XMLParser;

public class TestXML {
	
	public static void main(String args[]) {
		
		try {
			
			byte[] b = FileTools.readFromTextFile("tmp/sampleXML.xml");
			XMLParser xmlp = new XMLParser(b);
			
			System.out.println(xmlp.getRootElement().getName());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
