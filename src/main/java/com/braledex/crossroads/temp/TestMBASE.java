/*
 * Parses a saved response file with an SLMBASEParser, built from a config directory and a list of
 * field names, and prints every key and value of the resulting map. The first program argument
 * replaces the default input path.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Do not use this for production code. 
 *
 */
public class TestMBASE {

	public static void main(String args[]) {
		
		try {
			
			SLMBASEParser parser = new SLMBASEParser("CBI2/phoenix_cfg/ebs", "AF", false, "message", "header", "body", "subBody", "I13SID", "I13DID", "I13MSTA", "E13NREC", "I13TRCD", "E13MREC", "E13SRCK", "E13USER", "E13SRCH", null, "E13RPRC", "E13RRNO", "UTF-8", null);
			byte[] bdata = FileTools.readFromTextFile(args.length > 0 ? args[0] : "/users/devuser/desktop/output.dat");
			
			// The data is parsed as transaction AFS1400 with its service name. The printed order
			// follows HashMap iteration, not the layout of the message.
			HashMap<String, String> hm = parser.getResponse(bdata, false, "AFS1400", "AFS1400_TransactionDisplaySingleService", true, false,false).getHashMap();
			
			Iterator<String> ik = hm.keySet().iterator();
			while (ik.hasNext()) {
				String k = ik.next();
				System.out.println(k + " : " + hm.get(k));
			} 
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
