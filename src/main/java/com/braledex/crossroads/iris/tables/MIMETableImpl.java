/*
 * Contract for looking up the Content-Type header line for a file extension as text or bytes, and
 * for copying mappings from another table.
 */
package com.braledex.crossroads.iris.tables;

import java.util.HashMap;

public interface MIMETableImpl {

	public String getMIMEAsString(String extension);
	public byte[] getMIMEAsByteArray(String extension);

	public void updateMIMES(MIMETableImpl mt);
	public HashMap<String, String> getMIMES();

}
