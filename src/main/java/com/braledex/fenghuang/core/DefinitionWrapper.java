package com.braledex.fenghuang.core;

import com.braledex.crossroads.phoenix.definitions.MessageDefinition;

/**
 * Message definitions of a loaded message map.
 */
public class DefinitionWrapper {

	/**
	 * The array is kept as given, not copied, so callers share it.
	 */
	private MessageDefinition[] mds;

	public DefinitionWrapper(MessageDefinition[] mds) {
		this.mds = mds;
	}

	public final MessageDefinition[] getMessageDefinitions() {
		return mds;
	}
}
