/*
 * Map step that bundles source definitions, replace definitions, one target and one date format
 * for a single evaluation; the arrays are stored and returned as given, so callers share them.
 */
package com.braledex.crossroads.phoenix.definitions;

public class EvalDefinition extends MapDefinitionAbstract {

	private SourceDefinition[] src;
	private ReplaceDefinition[] rpl;
	private TargetDefinition tgt;
	private FormatDateDefinition fmd;
	
	public EvalDefinition(SourceDefinition[] src, ReplaceDefinition[] rpl, TargetDefinition tgt, FormatDateDefinition fmd) {
		this.src = src;
		this.rpl = rpl;
		this.tgt = tgt;
		this.fmd = fmd;
	}
	
	public SourceDefinition[] getSource() {
		return src;
	}
	

	public ReplaceDefinition[] getReplaceDefinition() {
		return rpl;
	}
	
	public TargetDefinition getTarget() {
		return tgt;
	}
	
	public FormatDateDefinition getDateFormatDefinition() {
		return fmd;
	}	

}
