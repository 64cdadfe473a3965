/*
 * Sends one GET request through HTTPClient to a server on localhost and prints every response
 * header as name and value, then the body decoded with the platform default charset. The port
 * comes from the port system property and defaults to 8080.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.HashMap;
import java.util.Iterator;

public class TestClient {

	public static void main(String args[]) {
		
		try {
			
			HTTPClient client = new HTTPClient("localhost", Integer.getInteger("port", 8080), false, 30000, 60000);
			
			HashMap<String, String> hhead = new HashMap<String, String>();
			// The X-Forwarded-For header sends a fixed address with the request.
			hhead.put("X-Forwarded-For", "1.1.1.1");
			HashMap<String, String> hparm = new HashMap<String, String>();
			
			client.connect();
			HTTPMessage msg = client.writeAndRead("10.40.41.97", "/DDREST/DD21215_IFCInternalAccInqService", hparm, hhead, "GET", null, true, true);
			
			// Headers come back in HashMap order, not in the order the server sent them.
			HashMap<String, String> hmap = msg.getHeaders();
			Iterator<String> hmapi = hmap.keySet().iterator();
			while  (hmapi.hasNext()) {
				String k = hmapi.next(); 
				System.out.println(k + " " + hmap.get(k));
			}
			
			byte[] bdata = msg.getData();
			System.out.println(new String(bdata));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
