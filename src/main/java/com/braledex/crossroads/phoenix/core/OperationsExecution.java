/*
 * Runs a transform's mapping over a parser's values and returns a Buffer of mapped targets. map()
 * copies the initial work fields and starts mapPack at the "Default" pack, which handles each
 * entry in order: an Eval goes through eval, resolve and set, and a Constraint picks a pack
 * through isSatisfied, findRule and solve, then recurses into mapPack. The Buffer and the work map
 * pass through every call and are changed in place, so an entry sees all targets and work fields
 * set before it. Bracketed references in rules and math operations are filled in by substitute.
 * After the passes, map() can fill unmapped output fields with their default values.
 */
package com.braledex.crossroads.phoenix.core;

import com.braledex.crossroads.phoenix.common.Masking;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.ConstraintDefinition;
import com.braledex.crossroads.phoenix.definitions.DebugDefinition;
import com.braledex.crossroads.phoenix.definitions.EvalDefinition;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDateDefinition;
import com.braledex.crossroads.phoenix.definitions.FormatDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinition;
import com.braledex.crossroads.phoenix.definitions.MapDefinitionAbstract;
import com.braledex.crossroads.phoenix.definitions.MappedDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.definitions.ReplaceDefinition;
import com.braledex.crossroads.phoenix.definitions.RuleDefinition;
import com.braledex.crossroads.phoenix.definitions.SourceDefinition;
import com.braledex.crossroads.phoenix.definitions.TargetDefinition;
import com.braledex.crossroads.phoenix.definitions.TransformDefinition;
import com.braledex.crossroads.phoenix.parser.ParserInterface;
import com.braledex.crossroads.phoenix.rules.Logic;
import com.braledex.crossroads.phoenix.rules.Maths;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * The mapping engine: runs the MapPacks of a TransformDefinition, from the "Default" one on, over the values of a parser
 * and returns the Buffer (target path -> MappedDefinition) that the builders lay out.
 * <ul>
 * <li>Eval: the values of its Sources (parser value or header, or work field) joined in order, each after Default (absent),
 * Initialize (blank), Lookup table, Substring ("begin,end") and Format (mask://); then the Replaces, FormatDate, the target
 * MathOperation (rules.Maths, an operation that starts with an operator applies to the value) and Substring. A Source
 * "prefix/*" copies every value under prefix to the Target "prefix/*".</li>
 * <li>Constraint: the rule (ConstraintPack Engine, Rule within it) decides whether the Positive or the Negative MapPack runs.</li>
 * <li>Debug: prints the values of its source, target and work field.</li>
 * </ul>
 * In expressions every [path] is replaced by the value of the work field, source or target of that path.
 */
public class OperationsExecution {

	/**
	 * Id of the only MapPack map() runs directly; any other pack runs only when a Constraint names
	 * it.
	 */
	private static final String DEFAULT_PACK = "Default";

	private String name;
	private FormatDefinition in_fd;
	private FormatDefinition out_fd;
	private ParserInterface parser;
	private TransformDefinition transform;
	/**
	 * Never written to, because map() copies it; every map() call starts from the same initial
	 * work fields.
	 */
	private HashMap<String, String> hwork;
	private boolean useDefault;
	private boolean debug;

	/**
	 * @param hwork initial work fields (may be null)
	 * @param useDefault output fields left unmapped take the default value of their FieldDefinition
	 * @param debug print every mapped value
	 */
	public OperationsExecution(String name, FormatDefinition in_fd, FormatDefinition out_fd, ParserInterface parser, TransformDefinition transform,
			HashMap<String, String> hwork, boolean useDefault, boolean debug) {
		this.name = name;
		this.in_fd = in_fd;
		this.out_fd = out_fd;
		this.parser = parser;
		this.transform = transform;
		this.hwork = hwork;
		this.useDefault = useDefault;
		this.debug = debug;
	}

	public final Buffer map() throws Exception {
		Buffer buffer = new Buffer(name);
		// Works on a copy so that work fields set during this run do not change hwork or carry
		// into a later call.
		HashMap<String, String> work = hwork == null ? new HashMap<String, String>() : new HashMap<String, String>(hwork);
		mapPack(DEFAULT_PACK, buffer, work);
		if (useDefault && out_fd != null) {
			for (MessageDefinition md : out_fd.getMessageDefinitions()) {
				for (FieldDefinition fd : md.getFields()) {
					// Buffer keys are "messageId/fieldId", or just fieldId when the message id is
					// empty; these must match the target paths used by Evals for the null check
					// below to find them.
					String key = md.getId().length() > 0 ? md.getId() + "/" + fd.getId() : fd.getId();
					if (buffer.getBuffer(key) == null && fd.getDefaultValue() != null) {
						TargetDefinition td = new TargetDefinition(key, fd.getFormat(), fd.getJustify(), null, fd.getEncoding(), null, false, false);
						// Default values skip set(), so no Replace, date format, math or substring
						// is applied, and the reference path is null.
						buffer.setBuffer(key, new MappedDefinition(key, td, fd.getDefaultValue(), null));
					}
				}
			}
		}
		return buffer;
	}

	public final String getInputType() {
		// Falls back to the parser's own type when there is no input format definition.
		return in_fd != null ? in_fd.getType() : parser.getType();
	}

	public final String getOutputType() {
		return out_fd.getType();
	}

	public final FormatDefinition getOutputFormatDefinition() {
		return out_fd;
	}

	private final void mapPack(String id, Buffer buffer, HashMap<String, String> work) throws Exception {
		// An unknown pack id, including a Positive or Negative path that names a missing pack,
		// stops the whole mapping with an exception.
		MapDefinition mdef = transform.getMapDefinitions().get(id);
		if (mdef == null) {
			throw new Exception("MapPack " + id + " not found in transform " + transform.getId());
		}
		for (MapDefinitionAbstract mda : mdef.getMapDefinition()) {
			if (mda instanceof EvalDefinition) {
				eval((EvalDefinition) mda, buffer, work);
			} else if (mda instanceof ConstraintDefinition) {
				ConstraintDefinition cd = (ConstraintDefinition) mda;
				String next = isSatisfied(cd, buffer, work) ? cd.getPositivePath() : cd.getNegativePath();
				// A null branch path runs nothing; either way, processing goes on with the next
				// entry of the current pack.
				if (next != null) {
					mapPack(next, buffer, work);
				}
			} else if (mda instanceof DebugDefinition) {
				DebugDefinition dd = (DebugDefinition) mda;
				MappedDefinition mapped = dd.getTarget() == null ? null : buffer.getBuffer(dd.getTarget());
				System.out.println("Debug " + dd.getId() + ": source " + dd.getSource() + "=" + (dd.getSource() == null ? null : getValue(dd.getSource(), false, work))
						+ ", target " + dd.getTarget() + "=" + (mapped == null ? null : mapped.getValue())
						+ ", workfield " + dd.getWork() + "=" + (dd.getWork() == null ? null : work.get(dd.getWork())));
			}
		}
	}

	private final void eval(EvalDefinition ed, Buffer buffer, HashMap<String, String> work) throws Exception {
		TargetDefinition tgt = ed.getTarget();
		SourceDefinition[] asrc = ed.getSource();
		if (asrc.length == 1 && asrc[0].getPath() != null && asrc[0].getPath().endsWith("*")) {
			SourceDefinition src = asrc[0];
			String prefix = src.getPath().substring(0, src.getPath().length() - 1);
			String tprefix = tgt.getPath().endsWith("*") ? tgt.getPath().substring(0, tgt.getPath().length() - 1) : tgt.getPath();
			HashMap<String, String> hsrc = new HashMap<String, String>();
			if (src.isWorkField()) {
				hsrc.putAll(work);
			} else {
				hsrc.putAll(parser.getHeaders());
				// Values are added after headers, so a value replaces a header that has the same
				// key.
				hsrc.putAll(parser.getValues());
			}
			for (String key : hsrc.keySet()) {
				if (key.startsWith(prefix)) {
					// Each matching key goes through resolve on its own, and a key that resolves
					// to null is skipped.
					String val = resolve(src, hsrc.get(key));
					if (val != null) {
						set(ed, tprefix + key.substring(prefix.length()), val, key, buffer, work);
					}
				}
			}
			return;
		}
		String val = null;
		// ref keeps the path of the first source that gave a value, even when that path is null.
		// For example, sources a="12", b absent with no default, and c="3" give "123" with ref
		// "a".
		String ref = null;
		for (SourceDefinition src : asrc) {
			String path = src.getPath();
			String raw = null;
			// A source with no path contributes only its default or initial value, so it acts as a
			// constant.
			if (path != null && path.length() > 0) {
				raw = getValue(path, src.isWorkField(), work);
				if (raw == null && tgt.isFetchOccurs()) {
					// With fetchOccurs, a missing path is retried as its first occurrence, e.g.
					// "amt" as "amt_@0".
					raw = getValue(path + "_@0", src.isWorkField(), work);
				}
			}
			String v = resolve(src, raw);
			if (v != null) {
				val = val == null ? v : val + v;
				if (ref == null) {
					ref = path;
				}
			}
		}
		// When no source yields a value the target is left untouched: an earlier value stays in
		// the buffer, or map() may later fill in the default.
		if (val != null) {
			set(ed, tgt.getPath(), val, ref, buffer, work);
		}
	}

	private final String resolve(SourceDefinition src, String val) throws Exception {
		if (val == null) {
			val = src.getDefaultValue();
		}
		// The default replaces only a missing value, while the initial value also replaces a blank
		// one. For example, "  " with initial "0" becomes "0", and null with default "" and
		// initial "X" becomes "X".
		if ((val == null || val.trim().length() == 0) && src.getInitialValue() != null) {
			val = src.getInitialValue();
		}
		if (val == null) {
			return null;
		}
		if (src.getLookup() != null) {
			// The table is keyed by the trimmed value; a key that is not found keeps the value
			// unchanged.
			String lookup = transform.getTableDefinition(src.getLookup()).getHashMap().get(val.trim());
			if (lookup != null) {
				val = lookup;
			}
		}
		val = substring(val, src.getSubstring());
		String fmt = src.getFormat();
		if (fmt != null && fmt.startsWith("mask://")) {
			String mask = fmt.substring(7);
			FieldDefinition fd = src.isWorkField() || src.getPath() == null ? null : parser.getFieldDefinition(src.getPath());
			if (fd == null) {
				val = Masking.mask(true, mask.length(), 0, mask, val);
			} else {
				// The first argument depends on whether the parser field's type lies outside 11 to
				// 20. Work fields, and sources without a field definition, use the mask's own
				// length and 0 decimals.
				val = Masking.mask(fd.getType() < 11 || fd.getType() >= 21, fd.getLength(), fd.getDecimal(), mask, val);
			}
		}
		return val;
	}

	private final void set(EvalDefinition ed, String path, String val, String ref, Buffer buffer, HashMap<String, String> work) throws Exception {
		TargetDefinition tgt = ed.getTarget();
		for (ReplaceDefinition rd : ed.getReplaceDefinition()) {
			String rv = rd.getReplacementValue() == null ? "" : rd.getReplacementValue();
			// Replaces run in order, each on the result of the previous one. A null replacement
			// removes every match, or only the first match when first-occurrence-only is set.
			val = rd.isFirstOccurrenceOnly() ? val.replaceFirst(rd.getRegularExpression(), rv) : val.replaceAll(rd.getRegularExpression(), rv);
		}
		FormatDateDefinition fmd = ed.getDateFormatDefinition();
		if (fmd != null && val.trim().length() > 0) {
			// Blank values skip date conversion; text that does not fit the source format makes
			// parse throw and ends map().
			val = new SimpleDateFormat(fmd.getTargetFormat()).format(new SimpleDateFormat(fmd.getSourceFormat()).parse(val.trim()));
		}
		String opr = tgt.getMathOperation();
		if (opr != null && opr.trim().length() > 0) {
			opr = opr.trim();
			// An operation starting with an operator is appended to the value, so "10" with "*2"
			// solves "10*2". Any other operation is solved alone, and the incoming value is not
			// used.
			val = Maths.solve(substitute("+-*/%".indexOf(opr.charAt(0)) >= 0 ? val.trim() + opr : opr, buffer, work));
		}
		val = substring(val, tgt.getSubstring());
		if (tgt.isWorkField()) {
			// Work field targets go only into the work map and never into the Buffer.
			work.put(path, val);
		} else {
			buffer.setBuffer(path, new MappedDefinition(path, tgt, val, ref));
		}
		if (debug) {
			System.out.println(name + ": " + ref + " -> " + path + (tgt.isWorkField() ? " (workfield)" : "") + " = " + val);
		}
	}

	private final boolean isSatisfied(ConstraintDefinition cd, Buffer buffer, HashMap<String, String> work) throws Exception {
		RuleDefinition rd = transform.getConstraintDefinitions().get(cd.getEngineId());
		if (rd != null && cd.getRuleId() != null) {
			// A rule id is searched for within the engine's rule tree, the engine rule included; a
			// missing engine or rule throws.
			rd = findRule(rd, cd.getRuleId());
		}
		if (rd == null) {
			throw new Exception("Rule " + cd.getEngineId() + (cd.getRuleId() == null ? "" : "/" + cd.getRuleId()) + " not found in transform " + transform.getId());
		}
		return solve(rd, buffer, work);
	}

	private static final RuleDefinition findRule(RuleDefinition rd, String id) {
		// Depth-first search in which a rule is checked before its sub rules; the first match is
		// returned.
		if (id.equals(rd.getId())) {
			return rd;
		}
		if (rd.hasSubRule()) {
			for (RuleDefinition sub : rd.getRules()) {
				RuleDefinition found = findRule(sub, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// a rule holds when its expression and all its sub rules hold
	private final boolean solve(RuleDefinition rd, Buffer buffer, HashMap<String, String> work) throws Exception {
		// A rule without an expression counts as holding. Evaluation stops at the first failing
		// rule, so the sub rules after it are not substituted or solved.
		if (rd.getExpression() != null && !Logic.solve(substitute(rd.getExpression(), buffer, work))) {
			return false;
		}
		if (rd.hasSubRule()) {
			for (RuleDefinition sub : rd.getRules()) {
				if (!solve(sub, buffer, work)) {
					return false;
				}
			}
		}
		return true;
	}

	private final String substitute(String exp, Buffer buffer, HashMap<String, String> work) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int start;
		int end;
		// A '[' with no later ']' ends the loop, and that text is kept as it is. A key runs up to
		// the first ']' after its '['.
		while ((start = exp.indexOf('[', from)) >= 0 && (end = exp.indexOf(']', start + 1)) > 0) {
			String key = exp.substring(start + 1, end);
			// Lookup order is work field, then parser value or header, then an already mapped
			// target. A path found nowhere becomes the empty string, so "[amt] > 100" with
			// amt="50" becomes "50 > 100".
			String val = work.get(key);
			if (val == null) {
				val = getValue(key, false, work);
			}
			if (val == null && buffer.getBuffer(key) != null) {
				val = buffer.getBuffer(key).getValue();
			}
			// Single quotes inside a substituted value are doubled.
			sb.append(exp, from, start).append(val == null ? "" : val.replace("'", "''"));
			from = end + 1;
		}
		return sb.append(exp.substring(from)).toString();
	}

	private final String getValue(String path, boolean workfield, HashMap<String, String> work) {
		if (workfield) {
			return work.get(path);
		}
		String val = parser.getValue(path);
		// A parser value takes precedence over a header with the same path.
		return val != null ? val : parser.getHeader(path);
	}

	// "begin" or "begin,end" as String.substring, bounded by the value
	private static final String substring(String val, String sub) {
		if (sub == null || sub.trim().length() == 0) {
			return val;
		}
		String[] idx = StringTools.tokenize(sub, ",");
		int begin = Math.min(Integer.parseInt(idx[0].trim()), val.length());
		int end = idx.length > 1 ? Math.min(Integer.parseInt(idx[1].trim()), val.length()) : val.length();
		// Both indexes are capped at the value's length, and an end before begin gives an empty
		// string. For "ABCDEF", "2,4" gives "CD", "4,99" gives "EF" and "5,2" gives "".
		// Non-numeric indexes throw NumberFormatException.
		return val.substring(begin, Math.max(begin, end));
	}
}
