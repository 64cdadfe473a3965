/*
 * Deserializes a map of MappedDefinition objects and a FormatDefinition from two files, builds
 * JSON from them with JSONBuilder and prints the result through StringTools.toString. The first
 * and second program arguments replace the default file paths.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.builder.JSONBuilder;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;

import java.util.HashMap;

public class TestHMapped {
	
	public static void main(String args[]) {
		
		try {
			
			byte[] bmapped = FileTools.readFromTextFile(args.length > 0 ? args[0] : "/users/devuser/desktop/cbi/hmapped.bin");
			// getObject's result must be a HashMap or this cast throws, and the catch prints it;
			// the key and value types are not checked here.
			HashMap<String, MappedDefinition> hmapped = (HashMap<String, MappedDefinition>)SerializeTools.getObject(bmapped);
			
			// This file is read only after the mapping has deserialized, so a bad first file stops
			// the run before the second one is opened.
			byte[] bfmtdef = FileTools.readFromTextFile(args.length > 1 ? args[1] : "/users/devuser/desktop/cbi/fmtdef.bin");
			FormatDefinition fmtdef =(FormatDefinition) SerializeTools.getObject(bfmtdef);
			
			JSONBuilder jsonb = new JSONBuilder(fmtdef, hmapped, false, true);
			
			byte[] bjson = jsonb.getBytes();
			System.out.println (StringTools.toString(bjson));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
