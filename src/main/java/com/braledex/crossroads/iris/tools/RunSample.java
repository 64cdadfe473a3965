package com.braledex.crossroads.iris.tools;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

public class RunSample {

	/**
	 * Reads pairs of non-blank lines from the sample file, interleaves each pair into one hex
	 * string, packs and decodes it, then runs it through the MBASE parser.
	 */
	public static void main(String[] args) {
		try {
			byte[] b = FileTools.readFromTextFile("tmp/sample.txt");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			StringReader sr = new StringReader(StringTools.toString(b));
			BufferedReader br = new BufferedReader(sr);
			
			String s = null;
			String s1 = null;
			String s2 = null;
			int idx = -1;
			
			// Blank or whitespace-only lines are skipped and never count toward a pair.
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.length() == 0) continue;
				
				// idx cycles -1, 0, 1: the first line of a pair goes to s1, the second to s2, then
				// idx resets. An unpaired last line is never used.
				idx++;
				
				if (idx == 0) {
					s1 = s;
				} else if (idx == 1) {
					s2 = s;
				}
				
				if (idx == 1) {
					idx = -1;
					
					//Interleave the two lines character by character into one hex string
					char[] c1 = s1.toCharArray();
					// The loop walks c1's length, so both lines of a pair are expected to be the
					// same length.
					char[] c2 = s2.toCharArray();
					char[] cc = new char[c1.length + c2.length];
					
					int ii = 0;
					
					// Example: "ACE" and "BDF" become "ABCDEF".
					for (int i = 0; i < c1.length; i++) {
						cc[ii] = c1[i];
						cc[ii + 1] =  c2[i];
						ii++;
						ii++;
					}
					
					s = new String(cc);
					// Each packed pair is appended, so the output holds all pairs in file order.
					baos.write(StringTools.packHex(s));
				}
			}
			
			b = baos.toByteArray();
			
			// Decodes the packed bytes as Cp037 to show the raw message before parsing.
			System.out.println(StringTools.fromCp037ByteArray(b));
			
			// Arguments are positional, so their order must match the numbered comments. The field
			// names are specific to the definitions in this folder.
			SLMBASEParser mbaseparser = new SLMBASEParser("sit/phoenix_cfg/mbase", 			//0. Folder containing MBASE XML definitions
					null,                                                   	//1. *Optional override at parse level
					false,                                                   	//2. Is Big Endian
					"message",                                              	//3. SELECT message(s)
					"header",                                               	//4. SELECT single header
					"body",                                                 	//5. SELECT single body
					"subbody",                                              	//6. SELECT single subbody
					"I13SID",                                               	//7. SELECT Service ID
					"I13DID",                                               	//8. SELECT Direction ID
					"I13MSTA",                                              	//9. SELECT Message State
					"H#NREC",                                               	//10. SELECT Number of Records
					"H#TCOD",                                       //11. SELECT Transaction Code
					"H#MREC",                                               	//12. SELECT Message/Host Reference
					"H#VFMT",                                       //13. SELECT Version Format
					"H#USER",                                       //14. SELECT Group Transaction ID
					"H#SMTD",                                               	//15. SELECT Search Method
					"H#SLKY",                                               	//16. SELECT Message/Host Reference/Rep Key
					"H#RESP",                                       //17. SELECT Host Response
					"I13RRNO",                                             	//18. SELECT Search Reference
					"Cp037",                                                	//19. Charset
					null);                                                  	//20. charset to force
			
			mbaseparser.setUseLastCache(false);
			
			TransformationResponseWrapper tw = mbaseparser.getResponseWrapper(false, b, true, "01601", "01601", "dataset", "page", false, "UTF-8");
			
			b = tw.getData();
			System.out.println(StringTools.toString(b));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
