/*
 * Parses three fixed JSON messages with JSONParser and prints each leaf element as its path and
 * value. printJSONElement walks the tree depth first, recursing into children and printing only
 * elements that have none.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.parser.JSONParser;

import java.util.ArrayList;

public class TestParseJSON {
	
	
	public static void main(String args[]) {
		
		try {
			
			// In r, the first row holds column names and each later row holds one record's values.
			// s2 adds a second data row, and s3 carries an error code and message in place of
			// data.
			String s1 = "{ \"r\" : [[\"IVACCT\",\"IVTCBAL\",\"IVCURTYP\"],[\"6\",\"10780000.00\",\"MYR\"]], \"id\" : \"\", \"type\" : \"data\" }";
			String s2 =  "{ \"r\" : [[\"IVACCT\",\"IVTCBAL\",\"IVCURTYP\"],[\"6\",\"10780000.00\",\"MYR\"],[\"7\",\"10780000.00\",\"MYR\"]], \"id\" : \"\", \"type\" : \"data\" }"; 
			String s3 = "{ \"r\" : [[ \"error code\", \"error message\"], [ \"10002\",\"No record found\"] ], \"type\" : \"error\" }";  
			
					
			System.out.println("----- message 1 ------");
			JSONParser json1 = new JSONParser(s1.getBytes());
			printJSONElement(json1.getRootElement());
			System.out.println();
			
			System.out.println("----- message 2 ------");
			JSONParser json2 = new JSONParser(s2.getBytes());
			printJSONElement(json2.getRootElement());
			System.out.println();
			
			System.out.println("----- message 3 ------");
			JSONParser json3 = new JSONParser(s3.getBytes());
			printJSONElement(json3.getRootElement());
			
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public static final void printJSONElement(JSONElement je) {
		
		// Elements with children print nothing themselves; the recursion goes as deep as the JSON
		// nesting.
		if (je.hasChild()) {
			ArrayList<JSONElement> children = je.getChildren();
			for (JSONElement jx : children) {
				printJSONElement(jx);
			}
		} else {
			System.out.println(je.getPath() + " : " + je.getValue());
		}
		
	}
	
}
