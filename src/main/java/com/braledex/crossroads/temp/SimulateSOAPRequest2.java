/*
 * Posts an XML body read from tmp/foo_sms.xml to a SOAP service path with HTTPClient and prints
 * the response header and body, each decoded with the platform default charset. The host and port
 * come from the host and port system properties, with fixed defaults. Any failure is printed as a
 * stack trace.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.HashMap;

/**
 * Do not use this for production code. 
 *
 */
public class SimulateSOAPRequest2 {

	public static void main(String args[]) {
		
		try {
					
			// write data...
			HTTPClient http = new HTTPClient(System.getProperty("host", "10.1.199.55"), Integer.getInteger("port", 30522), false, 5000, 30000); 
			HashMap<String, String> hparm = new HashMap<String, String>();
			HashMap<String, String> hhead = new HashMap<String, String>();
		
			byte[] bdata = FileTools.readFromTextFile("tmp/foo_sms.xml");
			// Content-Length is the byte count of the file, not a character count, so multi-byte
			// UTF-8 text is still sized correctly.
			hhead.put("Content-Length", Integer.toString(bdata.length));
			hhead.put("Content-Type", "text/xml;charset=UTF-8");
			HTTPMessage ohttp = http.writeAndRead("10.1.199.55", "/ZXSOAP/ZX_SMSSMSService", hparm, hhead, "POST", bdata, true, true);
			
			System.out.println (new String(ohttp.getHeader()));
			
			System.out.println (new String(ohttp.getData()));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
