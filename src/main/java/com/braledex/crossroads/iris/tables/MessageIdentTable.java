/*
 * Keeps MessageIdentElements by name in a map guarded by the instance lock. updateMessageIdent
 * replaces the map, by reference, with the one another table returns.
 */
package com.braledex.crossroads.iris.tables;

import com.braledex.crossroads.phoenix.ident.MessageIdentElements;

import java.util.HashMap;

public class MessageIdentTable implements MessageIdentTableImpl {

	private volatile HashMap<String, MessageIdentElements> hmap_ident = new HashMap<String, MessageIdentElements>();

	// --------------------------------------------------
	// -- function MessageIdents
	// --------------------------------------------------

	@Override
	public final synchronized MessageIdentElements getMessageIdent(String name) {
		return hmap_ident.get(name);
	}

	@Override
	public final synchronized void updateMessageIdent(MessageIdentTableImpl mid) {
		hmap_ident = mid.getMessageIdent();
	}

	@Override
	public final synchronized HashMap<String, MessageIdentElements> getMessageIdent() {
		return hmap_ident;
	}

	public final synchronized void setMessageIdent(MessageIdentElements mid) {
		// Keys the entry by the element's own name; the two-argument form allows any other key.
		setMessageIdent(mid.getName(), mid);		
	}

	/**
	 * An existing entry under the same name is replaced.
	 */
	public final synchronized void setMessageIdent(String name, MessageIdentElements mid) {
		hmap_ident.put(
				name,
				mid
		);
	}

	// --------------------------------------------------






}
