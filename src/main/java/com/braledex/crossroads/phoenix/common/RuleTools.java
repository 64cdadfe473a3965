package com.braledex.crossroads.phoenix.common;

import com.braledex.crossroads.phoenix.definitions.ConstraintDefinition;
import com.braledex.crossroads.phoenix.definitions.RuleDefinition;

import java.util.ArrayList;

/**
 * Rules of a transform file.
 * <pre>
 * &lt;ConstraintPack Id="engine"&gt;
 *   &lt;Rule Id="rule" Expression="'[message/body/TYPE]' == 'D'"/&gt;
 *   &lt;Rule Id="group"&gt; &lt;Rule Expression="..."/&gt; &lt;Rule Expression="..."/&gt; &lt;/Rule&gt;
 * &lt;/ConstraintPack&gt;
 * &lt;MapPack Id="Default"&gt; ... &lt;Constraint Engine="engine" Rule="rule" Positive="MapPackId" Negative="MapPackId"/&gt; ... &lt;/MapPack&gt;
 * </pre>
 * An element with an Id holds when all its rules hold; an Expression is solved by rules.Logic
 * once every [path] in it is replaced by its value.
 */
public class RuleTools {

	/**
	 * Recursive: nested Rule elements come first in document order, then the element's own
	 * Expression. A nested rule without an Id gets a null Id.
	 */
	public static final RuleDefinition getConstraintPack(XMLElement xe) throws Exception {
		ArrayList<RuleDefinition> arules = new ArrayList<RuleDefinition>();
		for (XMLElement xrule : xe.getChildren("Rule")) {
			arules.add(getConstraintPack(xrule));
		}
		String exp = xe.getAttribute("Expression");
		if (exp != null) {
			arules.add(new RuleDefinition(null, exp));
		}
		return new RuleDefinition(xe.getAttribute("Id"), arules);
	}

	public static final ConstraintDefinition getConstraintDefinition(XMLElement xe) {
		return new ConstraintDefinition(xe.getAttribute("Engine"), xe.getAttribute("Rule"), xe.getAttribute("Positive"), xe.getAttribute("Negative"));
	}
}
