/*
 * Masks the value +00000002144.18 against the pattern +00000000000000.00 with Masking.mask and
 * prints the result.
 */
package com.braledex.crossroads.temp;

import com.braledex.crossroads.phoenix.common.Masking;

public class TestMask {
	
	
	public static void main(String args[]) {
		
		try {
			
			String val = Masking.mask(true, 18, 0, "+00000000000000.00", "+00000002144.18");
			System.out.println(val);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

}
