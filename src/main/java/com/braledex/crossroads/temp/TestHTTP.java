package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.HashMap;

public class TestHTTP {
	
	public static void main (String args[]) {
		
		try {
			
			HTTPClient hc = new HTTPClient(System.getProperty("host", "www.google.com"), Integer.getInteger("port", 80), false, 5000, 5000);
			hc.connect();
			
			HashMap<String, String> hparm = new HashMap<String, String>();
			HashMap<String, String> hhead = new HashMap<String, String>();
			
			HTTPMessage msg = hc.writeAndRead("www.google.com", "/", hparm, hhead, "GET", null, true, true);
			
			String s= StringTools.toString(msg.getData());
			System.out.println (s);
			
			// close sits inside the try block, so it is skipped whenever an earlier step throws.
			hc.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
