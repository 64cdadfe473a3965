/*
 * Times a SOAP call by posting the same XML request 100 times, each through a new HTTPClient that
 * is closed afterwards, and prints the elapsed milliseconds for each call.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;

import java.util.HashMap;

public class TestSOAPWS {

	public static void main(String args[]) {
		
		try {
			
			byte[] breqs = FileTools.readFromTextFile("tmp/soaprequest.xml");
			
			HashMap<String, String> hparm = new HashMap<String, String>();
			HashMap<String, String> hhead = new HashMap<String, String>();
			hhead.put("Content-Type", "text/xml; charset=utf-8");
			// Headers and parameters are built once and reused by every call; Content-Length is
			// the byte length of the request file.
			hhead.put("Content-Length", Integer.toString(breqs.length));
			
			for (int ur=0;ur<100;ur++) {
				long start = System.currentTimeMillis();
				HTTPClient http = new HTTPClient(System.getProperty("host", "10.1.199.55"), Integer.getInteger("port", 30521), false, 5000, 30000); 
				// The response is discarded and only the time is reported. An exception in any
				// call ends the whole loop.
				http.writeAndRead("10.1.199.55", "/CFSOAP/CF16840_CIFDetailInqService", hparm, hhead, "POST", breqs, true, true);
				http.close();
				System.out.println("elapsed: " + (System.currentTimeMillis()-start));
				
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
