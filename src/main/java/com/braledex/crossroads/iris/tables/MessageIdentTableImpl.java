/*
 * Contract for looking up message ident elements by name, getting the whole name-to-element map,
 * and adopting another table's map.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.phoenix.ident.MessageIdentElements;

import java.util.HashMap;

public interface MessageIdentTableImpl {

	public MessageIdentElements getMessageIdent(String name);
	public void updateMessageIdent(MessageIdentTableImpl mid);
	public HashMap<String, MessageIdentElements> getMessageIdent();


}
