/*
 * Calls a customer-search REST path with one GET request, passing two query parameters and a
 * client-id header, and prints the response header and body. The host and port come from the host
 * and port system properties, with port 443 as the default.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.HashMap;

public class TestIBMAPIConnect {

	public static void main (String args[]) {
		
		try {
			
			HashMap<String, String> hparm = new HashMap<String, String>();
			// hparm holds the request parameters WEXACT and WSERCH; writeAndRead receives them
			// alongside the headers in hhead.
			hparm.put("WEXACT", "N");
			hparm.put("WSERCH", "John");
			
			HashMap<String, String> hhead = new HashMap<String, String>();
			hhead.put("x-ibm-client-id", "YOUR_CLIENT_ID");
			
			HTTPClient http = new HTTPClient(System.getProperty("host", "api.au.apiconnect.ibmcloud.com"), Integer.getInteger("port", 443), true, 30000, 60000);
		
			HTTPMessage oresp = http.writeAndRead("api.au.apiconnect.ibmcloud.com", "/testproj-testspace/sb/CIFREST/CustomerSearchbyNameService", hparm, hhead, "GET", null, true, true);

		
			System.out.println (new String (oresp.getHeader()));
			System.out.println (new String (oresp.getData()));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
