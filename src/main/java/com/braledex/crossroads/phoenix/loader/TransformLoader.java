/*
 * Loads transform definitions from XML files under a base path and caches up to 256 of them by
 * path. A transform file is read into three id-keyed tables. These are constraint packs built by
 * RuleTools, map packs whose Eval, Constraint and Debug steps keep document order, and lookup
 * tables of from/to values. Unlike the operations definition loader, a cached transform is
 * returned without checking its file again, and eviction follows load order rather than use.
 */
package com.braledex.crossroads.phoenix.loader;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.RuleTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.DebugDefinition;
import com.braledex.crossroads.phoenix.definitions.EvalDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDateDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinitionAbstract;
import com.braledex.crossroads.phoenix.definitions.ReplaceDefinition;
import com.braledex.crossroads.phoenix.definitions.RuleDefinition;
import com.braledex.crossroads.phoenix.definitions.SourceDefinition;
import com.braledex.crossroads.phoenix.definitions.TableDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;

public class TransformLoader
{
	private String basepath;
	/**
	 * Paths in the order they were first loaded; a hit does not move a path, so index 0 is always
	 * the oldest load.
	 */
	private ArrayList<String> acache;
	private HashMap<String, TransformDefinition> hcache;
	private HashMap<String, Long> htstm;
	
	public TransformLoader(String basepath)
	{
		this.basepath = basepath;
		this.acache = new ArrayList<String>(256);
		this.hcache = new HashMap<String, TransformDefinition>(256);
		this.htstm = new HashMap<String, Long>(256);
	}
	
	/**
	 * An operation without a Transform element yields null rather than an error.
	 */
	public final TransformDefinition getTransformDefinition(XMLElement xe)
	throws Exception
	{
		if (xe != null) {
			return getTransformDefinition(xe.getAttribute("Path"));
		}

		return null;
	}
	
	public final TransformDefinition getTransformDefinition(String path)
	throws Exception
	{
		TransformDefinition td = this.hcache.get(path);

		if (td == null) {
			td = getFromFile(path);
			this.hcache.put(path, td);
			this.htstm.put(path, FileTools.getLastModified(this.basepath + path));
			this.acache.add(path);
		}

		// evict the oldest entries
		while (this.acache.size() > 256) {
			// At most one path is added per call, so at most one entry is removed here.
			String path_ = this.acache.remove(0);

			this.hcache.remove(path_);
			this.htstm.remove(path_);
		}

		return td;
	}
	
	private final TransformDefinition getFromFile(String path)
	throws Exception
	{
		XMLParser xmlp = new XMLParser(FileTools.readFromTextFile(this.basepath + path));

		XMLElement rxe = xmlp.getRootElement();
		
		
		// Constraint packs keyed by their id; a repeated id replaces the earlier pack, and the
		// same holds for map packs and tables below.
		HashMap<String, RuleDefinition> hrules = new HashMap<String, RuleDefinition>();
		
		ArrayList<XMLElement> arules = rxe.getChildren("ConstraintPack");
		for (XMLElement xe : arules) {
			RuleDefinition rd = RuleTools.getConstraintPack(xe);
			
			hrules.put(rd.getId(), rd);
		}
		
		

		HashMap<String, MapDefinition> hmdis = new HashMap<String, MapDefinition>();
		
		ArrayList<XMLElement> axmle = rxe.getChildren("MapPack");
		for (XMLElement xe : axmle) {
			MapDefinition md = getMapPack(xe);
			
			hmdis.put(md.getId(), md);
		}
		
		
		HashMap<String, TableDefinition> htbis = new HashMap<String, TableDefinition>();
		
		ArrayList<XMLElement> atbis = rxe.getChildren("Table");
		for (XMLElement xe : atbis) {
			TableDefinition tb = getTableDefinition(xe);
			
			htbis.put(tb.getId(), tb);
		}
		
		String id = rxe.getAttribute("Id");
				
		return new TransformDefinition(id, hmdis, hrules, htbis);
	}
	
	/**
	 * Builds a lookup from each TableItem's FromValue to its ToValue; with a repeated FromValue,
	 * the later item wins.
	 */
	private final TableDefinition getTableDefinition(XMLElement eTable)
	{
		HashMap<String, String> hmap = new HashMap<String, String>();
		
		ArrayList<XMLElement> axmle = eTable.getChildren("TableItem");
		for (XMLElement xe : axmle) {
			hmap.put(xe.getAttribute("FromValue"),  xe.getAttribute("ToValue"));
		}
		
		return new TableDefinition(eTable.getAttribute("Id"), hmap);
	}
	
	/**
	 * Children other than Eval, Constraint and Debug are ignored, and the kept ones stay in
	 * document order.
	 */
	private final MapDefinition getMapPack(XMLElement eMap)
	{
		ArrayList<MapDefinitionAbstract> amdis = new ArrayList<MapDefinitionAbstract>();
		
		ArrayList<XMLElement> axmle = eMap.getChildren();
		for (XMLElement xe : axmle)
		{
			if (xe.getName().equalsIgnoreCase("Eval")) {
				EvalDefinition ev = getEvalDefinition(xe);
				
				amdis.add(ev);
			}
			else if (xe.getName().equalsIgnoreCase("Constraint"))
			{

				amdis.add(RuleTools.getConstraintDefinition(xe));
			}
			else if (xe.getName().equalsIgnoreCase("Debug"))
			{

				amdis.add(getDebugDefinition(xe));
			}
		}
		
		return new MapDefinition(eMap.getAttribute("Id"), amdis);
	}
	
	private final DebugDefinition getDebugDefinition(XMLElement eDebug)
	{
		String id = eDebug.getAttribute("Id");
		String src = eDebug.getAttribute("Source");
		String tgt = eDebug.getAttribute("Target");
		String wrk = eDebug.getAttribute("Workfield");
					
		return new DebugDefinition(id, src, tgt, wrk);
	}
	
	/**
	 * Combines the target settings from the Eval attributes, its Source and Replace children in
	 * document order, and an optional FormatDate child into one evaluation step.
	 */
	private final EvalDefinition getEvalDefinition(XMLElement eEval)
	{
		String path = eEval.getAttribute("Target");
		
		String format = eEval.getAttribute("Format");
		
		String justify = eEval.getAttribute("Justify");
		
		String fetchoccurs = eEval.getAttribute("IfNullFetchFirstOccurs");
		// Boolean.parseBoolean gives true only for "true" in any letter case, so absent or other
		// text means false.
		boolean fetchoccurs_ = false;
		if (fetchoccurs != null) {
			fetchoccurs_ = Boolean.parseBoolean(fetchoccurs);
		}
		
		// Justify defaults to 0 when absent; non-numeric text makes Integer.parseInt throw
		// NumberFormatException, which fails the whole transform load.
		int justify_ = 0;
		if (justify != null) {
			justify_ = Integer.parseInt(justify);
		}
		
		String math_opr = eEval.getAttribute("MathOperation");
		
		String encoding = eEval.getAttribute("Encoding");
		
		String substring = eEval.getAttribute("Substring");
		
		
		String workfield = eEval.getAttribute("Workfield");
		boolean workfield_ = false;
		if (workfield != null) {
			workfield_ = Boolean.parseBoolean(workfield);
		}	
		
		TargetDefinition tgt = new TargetDefinition(path, format, justify_, math_opr, encoding, substring, workfield_, fetchoccurs_);
		
		
		
		ArrayList<SourceDefinition> asrc = new ArrayList<SourceDefinition>();
		ArrayList<XMLElement> axmle_src = eEval.getChildren("Source");
		for (XMLElement xe : axmle_src) {
							
			boolean isWorkField = false;
			String isWorkField_ = xe.getAttribute("Workfield");
			if (isWorkField_ != null) {
				try {
					isWorkField = Boolean.parseBoolean(isWorkField_);
				} catch (Exception ex) {}
			}
			// The element's text is the source field; the Default, Initialize, Lookup, Format and
			// Substring attributes go through as read, possibly null.
			SourceDefinition src = new SourceDefinition(xe.getValue(), xe.getAttribute("Default"), xe.getAttribute("Initialize"), xe.getAttribute("Lookup"), xe.getAttribute("Format"), xe.getAttribute("Substring"), isWorkField);

			asrc.add(src);
		}
		
		// The arrays keep the order of the child elements; for example, two Source children become
		// src[0] and src[1].
		SourceDefinition[] src = new SourceDefinition[asrc.size()];
		asrc.toArray(src);
		
		

		ArrayList<ReplaceDefinition> arpl = new ArrayList<ReplaceDefinition>();
		ArrayList<XMLElement> axmle_rpl = eEval.getChildren("Replace");
		for (XMLElement xe : axmle_rpl) {
							
			boolean isFirst = false;
			String isFirst_ = xe.getAttribute("First");
			if (isFirst_ != null) {
				try {
					isFirst = Boolean.parseBoolean(isFirst_);
				} catch (Exception ex) {}
			}
			ReplaceDefinition rpl = new ReplaceDefinition(xe.getAttribute("Regex"), xe.getAttribute("Value"), isFirst);

			arpl.add(rpl);
		}
		
		ReplaceDefinition[] rpl = new ReplaceDefinition[arpl.size()];
		arpl.toArray(rpl);
		
		
		
		FormatDateDefinition fmd = null;
		// Only one FormatDate child is read; without it, fmd stays null and the step has no date
		// conversion.
		XMLElement eFormatDate = eEval.getChild("FormatDate");
		if (eFormatDate != null) {
			fmd = new FormatDateDefinition(eFormatDate.getAttribute("SourceFormat"), eFormatDate.getAttribute("TargetFormat"));
		}
		
		return new EvalDefinition(src, rpl, tgt, fmd);
	}
}
