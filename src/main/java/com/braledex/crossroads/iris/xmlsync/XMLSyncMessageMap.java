package com.braledex.crossroads.iris.xmlsync;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.writer.MessageWriter;

import java.io.File;

/**
 *	Brings a posted message map in line with what phoenix makes of it (/postmmap.nio).
 */
public class XMLSyncMessageMap {

	/**
	 *	read a message map the way phoenix MessageLoader reads it (type names, aliases, sub-fields and occurrences
	 *  resolved) and write it back the way phoenix MessageWriter writes it.
	 *  @param xml message map XML.
	 *  @return synchronised message map XML
	 */
	public static final byte[] syncXML(byte[] xml) throws Exception {
		// The loader reads by base directory plus file name, so the posted bytes go through a
		// temporary file rather than straight into the loader.
		File file = File.createTempFile("mmap_", ".xml");
		try {
			FileTools.updateTextFile(file.getPath(), xml, false);
			// The base directory needs a trailing separator because the loader and writer take it
			// as a path prefix.
			String base = file.getParent() + File.separator;
			MessageDefinition md = new MessageLoader(base, false).getMessageDefinition(file.getName());
			return new MessageWriter(base).getMessageMap(md.getId(), "", md.getFields());
		}
		finally {
			// Runs on success and on failure, so no temporary file outlives the call.
			file.delete();
		}
	}
}
