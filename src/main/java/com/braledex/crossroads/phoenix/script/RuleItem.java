/*
 * Holds a rule id, its condition text and three command lists, used when the condition is true,
 * false or throws.
 */
package com.braledex.crossroads.phoenix.script;

public class RuleItem {
	private String id = null;
	private String rule = null;
	private String[] resp = null;
	private String[] resn = null;
	private String[] rese = null;
	public RuleItem(String id, String rule, String[] resp, String[] resn, String[] rese) {
		this.id = id;
		this.rule = rule;
		this.resp = resp;
		this.resn = resn;
		this.rese = rese;
		// A single-element array holding null becomes null, so null arguments to the String
		// constructor mean "no results"; RuleEngine then leaves the variables unchanged, or
		// rethrows for the error list. A null array itself fails here at length.
		if( (resp.length == 1) && (resp[0] == null) ) { this.resp = null; }
		if( (resn.length == 1) && (resn[0] == null) ) { this.resn = null; }
		if( (rese.length == 1) && (rese[0] == null) ) { this.rese = null; }
	}
	
	public RuleItem(String id, String rule, String resp, String resn, String rese) {
		this(id, rule, new String[]{resp}, new String[]{resn}, new String[]{rese});
	}
	
	public final String getId() { return this.id; }
	public final String getRule() { return this.rule; }
	public final String[] getPositiveResult() { return this.resp; }
	public final String[] getNegativeResult() { return this.resn; }
	public final String[] getErrorResult() { return this.rese; }
}
