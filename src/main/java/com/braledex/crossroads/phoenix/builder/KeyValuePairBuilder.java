package com.braledex.crossroads.phoenix.builder;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builder to compile key-value-pair documents for Phoenix.
 */
public class KeyValuePairBuilder extends BuilderAbstract {

	/**
	 * Create instance of this object.
	 * 
	 * @param fmtdef
	 *            Format definition we wish to render.
	 * @param hmapped
	 *            Map of the field definitions to the mapped definition, which
	 *            contains value.
	 * @param empty
	 *            Not used by this builder.
	 * @param alias
	 *            Not used by this builder.
	 * 
	 * @throws Exception
	 *             Implementing method throws when it needs to.
	 */
	public KeyValuePairBuilder(FormatDefinition fmtdef,
			HashMap<String, MappedDefinition> hmapped, boolean empty,
			boolean alias) throws Exception {

		super("KVP");

		this.initialize(fmtdef, hmapped);

	}

	// Perform our initialization routine...
	private final void initialize(FormatDefinition fmtdef,
			HashMap<String, MappedDefinition> hmapped)
			throws Exception {

		StringBuilder sb = new StringBuilder(12288);

		ArrayList<MessageDefinition> mds = fmtdef.getMessageDefinitions();

		// Convert the format definition to Key-Value-Pairs...

		for (MessageDefinition md : mds) {

			ArrayList<FieldDefinition> fds = md.getFields();

			for (FieldDefinition fd : fds) {

				// The message id prefixes the key only when it is non-empty, giving "msg/field";
				// the same key is used for the lookup and the output.
				String key = (md.getId().length() == 0) ? (fd.getId()) : md.getId() + "/" + fd.getId();

				MappedDefinition mapped = hmapped.get(key);

				// Fields with no mapping are left out of the output entirely.
				if (mapped != null) {

					String val = mapped.getValue();

					// A null value is written as an empty quoted string.
					if (val == null) {
						val = "";
					}

					// For type 14 fields only one leading zero is removed, and only when more than
					// one character remains, so "007" becomes "07" while "0" stays "0".
					if ((fd.getType() == 14) && (val != null) && (val.length() > 1) && (val.startsWith("0"))) {

						val = val.substring(1);

					}

					// Trimming happens after the zero check, so " 05" is written as "05". Each
					// pair ends with CRLF.
					sb.append(("\"" + key + "\":" + "\"" + val.trim() + "\"" + "\r\n"));

				}

			}

		}

		this.setBytes(StringTools.toByteArray(sb.toString()));

	}

}
