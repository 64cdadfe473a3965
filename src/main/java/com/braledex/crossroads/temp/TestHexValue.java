/*
 * Encodes the string *DSP with StringTools.toCp037ByteArray and prints what StringTools.unpackHex
 * returns for those bytes.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.StringTools;

public class TestHexValue {

	public static void main(String args[]) {
		
		try {
			
			String s = "*DSP"; 
			byte[] b = StringTools.toCp037ByteArray(s);
			
			System.out.println(StringTools.unpackHex(b));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
