/*
 * Converts the text 01000.00 with ConvertTools.cvAlphaToIBMNumeric and prints the resulting bytes
 * decoded as EBCDIC code page 037.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.ConvertTools;

/**
 * Do not use this for production code. 
 *
 */
public class TestConverter {

	public static void main(String args[]) {
		
		try {
					
			byte[] val = ConvertTools.cvAlphaToIBMNumeric(true, 7, 2, 0, "01000.00",null);
			System.out.println(new String(val, "Cp037"));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
