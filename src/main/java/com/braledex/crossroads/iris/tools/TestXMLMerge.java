/*
 * Reads two saved responses from tmp/last1.txt and tmp/last2.txt and merges them through
 * RESTMBASEHelper.mergeResponses with the XML format. It uses an SLMBASEParser built on the ktc
 * definitions folder and the Cp037 charset, then prints the result.
 */
package com.braledex.crossroads.iris.tools;

import com.braledex.crossroads.iris.helpers.RESTMBASEHelper;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.util.ArrayList;

public class TestXMLMerge {

	public static void main(String[] args) {
		try {
			byte[] xml1 = FileTools.readFromTextFile("tmp/last1.txt");
			byte[] xml2 = FileTools.readFromTextFile("tmp/last2.txt");
			
			SLMBASEParser mbaseparser = new SLMBASEParser("ktc/phoenix_cfg/mbase", null, false, "message", "header", "body", "subbody", "I13SID", "I13DID", "I13MSTA", "HDNREC", "HDTCOD", "HDMREC", "HDVFMT", "HDUSER", "HDSMTD", "HDSLKY", "HDRIND", "I13RRNO", "Cp037", null);
			
			mbaseparser.setUseLastCache(false);

			ArrayList<byte[]> aresp = new ArrayList<byte[]>();
			aresp.add(xml1);
			aresp.add(xml2);
			
			byte[] b = RESTMBASEHelper.mergeResponses(mbaseparser, aresp, "XML");
			
			// new String(b) decodes with the platform default charset.
			System.out.println(new String(b));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
