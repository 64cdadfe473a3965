/*
 * Fills the inherited key/value store from mapped definitions, either copying every mapping as it
 * is or taking only those that match fields of a format definition. When bytes are requested, it
 * serializes the collected values with SerializeTools.
 */
package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HashMapBuilder extends BuilderAbstract {

	/**
	 * Copies each mapping's value under its own key, whether or not any format defines that key.
	 */
	public HashMapBuilder(HashMap<String, MappedDefinition> hmapped) throws Exception {

		super("HashMap");

		final Iterator<String> ikeys = hmapped.keySet().iterator();
		while(ikeys.hasNext()) {

			final String key = ikeys.next();
			final MappedDefinition md = hmapped.get(key);

			setHashMap(key, md.getValue());
		}
	}


	public HashMapBuilder(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {

		super("HashMap");

		initialize(fmtdef, hmapped);
	}

	private final void initialize(FormatDefinition fmtdef, HashMap<String, MappedDefinition> hmapped) throws Exception {

		final ArrayList<MessageDefinition> mds = fmtdef.getMessageDefinitions();
		for (final MessageDefinition md : mds) {
			final ArrayList<FieldDefinition> fds = md.getFields();
			for (final FieldDefinition fd : fds) {

				// An empty message id makes the key the bare field id; otherwise the key is
				// "messageId/fieldId".
				String mappedKey = md.getId().length() == 0 ? fd.getId() : new StringBuilder().append(md.getId()).append("/").append(fd.getId()).toString();
				final MappedDefinition mapped = hmapped.get(mappedKey);
				// Fields without a mapping add no entry at all.
				if(mapped != null) {
					String val = mapped.getValue();
					// For type 14, one leading zero is dropped from values longer than one
					// character, so "0123" becomes "123" while "0" is kept.
					if (fd.getType() == 14) {
						if (val != null && val.length() > 1 && val.startsWith("0")) {
							val = val.substring(1);
						}
					}

					setHashMap(mappedKey, val);
				}

			}
		}
	}

	@Override
	public final byte[] getBytes() throws Exception {
		return SerializeTools.getBytes(getValues());
	}
}
