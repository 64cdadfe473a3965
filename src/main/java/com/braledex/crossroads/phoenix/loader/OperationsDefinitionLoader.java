/*
 * Loads operation definitions from XML files under a base path and keeps up to 256 of them in
 * memory. getOperationsDefinition looks a path up in the cache, rereads the file when the stored
 * modification time is no longer current, and records use order so the least recently used path is
 * dropped once the cap is passed. The three cache fields share the same keys and are updated
 * together.
 */
package com.braledex.crossroads.phoenix.loader;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.OperationsDefinition;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;

public class OperationsDefinitionLoader
{
	/**
	 * Prefix joined directly to each relative path, so it must already end with a separator or be
	 * empty.
	 */
	private String basepath;
	/**
	 * Paths ordered from least to most recently used; index 0 is the first to be evicted.
	 */
	private ArrayList<String> acache;
	private HashMap<String, OperationsDefinition> hcache;
	/**
	 * Last-modified time of each cached file, taken when it was loaded and compared on later hits.
	 */
	private HashMap<String, Long> htstm;
	
	public OperationsDefinitionLoader(String basepath)
	{
		this.basepath = basepath;
		this.acache = new ArrayList<String>(256);
		this.hcache = new HashMap<String, OperationsDefinition>(256);
		this.htstm = new HashMap<String, Long>(256);
	}
	
	public OperationsDefinition getOperationsDefinition(String path)
	throws Exception
	{
		OperationsDefinition od = this.hcache.get(path);

		if (od == null) {
			od = getFromFile(path);
			
			this.hcache.put(path, od);
			this.htstm.put(path, FileTools.getLastModified(this.basepath + path));
			this.acache.add(path);
		} else if (FileTools.isLatest(this.basepath + path, this.htstm.get(path).longValue())) {
			this.acache.remove(path);
			this.acache.add(path);
		} else if (FileTools.isLatest(this.basepath + path, this.htstm.get(path).longValue())) {
			this.acache.remove(path);
			this.acache.add(path);
		} else {
			// Otherwise the file has changed: the stale entry is dropped and the file is loaded
			// again with a fresh timestamp.
			this.hcache.remove(path);
			this.acache.remove(path);

			od = getFromFile(path);
			
			this.hcache.put(path, od);
			this.htstm.put(path, FileTools.getLastModified(this.basepath + path));
			this.acache.add(path);
		}

		// evict the least recently used entries
		while (this.acache.size() > 256) {
			// Each call adds at most one new path, so this normally removes one entry; for
			// example, the 257th distinct path evicts the oldest one.
			String path_ = this.acache.remove(0);

			this.hcache.remove(path_);
			this.htstm.remove(path_);
		}
		
		return od;
	}
	
	/**
	 * The root element name becomes the definition name, and its InputBuffer, OutputBuffer and
	 * Transform children are passed on unparsed for the other loaders.
	 */
	private final OperationsDefinition getFromFile(String path)
	throws Exception
	{
		XMLParser xmlp = new XMLParser(FileTools.readFromTextFile(this.basepath + path));
		
		XMLElement rxe = xmlp.getRootElement();
		XMLElement inputElement = rxe.getChild("InputBuffer");
		XMLElement outputElement = rxe.getChild("OutputBuffer");
		XMLElement transformElement = rxe.getChild("Transform");
		
		return new OperationsDefinition(rxe.getName(), inputElement, outputElement, transformElement);
	}
}
