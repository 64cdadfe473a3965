/*
 * Turns the Constraint elements into a RuleTable. Each constraint's Rule children, each holding
 * its Compare children, are collected into lists. The lists are stored under the constraint's name
 * together with its OnTrue and OnFalse attributes.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.tables.RuleCompareObject;
import com.braledex.crossroads.iris.tables.RuleRulesObject;
import com.braledex.crossroads.iris.tables.RuleTable;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.ArrayList;

public class LoadRules {

  public static final RuleTable loadRuleTable(XMLElement eRootConstraints) throws Exception {
    RuleTable ru = new RuleTable();
    ArrayList<XMLElement> eConstraints = eRootConstraints.getChildren("Constraint");
    for (XMLElement eConstraint : eConstraints) {
      // rules are kept in document order: OPEN/CLOSE blocks and OR* operators depend on it
      ArrayList<RuleRulesObject> arules = new ArrayList<RuleRulesObject>();
      ArrayList<XMLElement> eRules = eConstraint.getChildren("Rule");
      for (XMLElement eRule : eRules) {
        // A new compare list is made for each rule, so compares never leak from one rule into the
        // next.
        ArrayList<RuleCompareObject> acompares = new ArrayList<RuleCompareObject>();
        ArrayList<XMLElement> eCompares = eRule.getChildren("Compare");
        for (XMLElement eCompare : eCompares) {
          // A compare carries a value plus StartPos, EndPos and DataType read as integers; a rule
          // carries the same three positions for its own context.
          acompares.add(new RuleCompareObject(eCompare.getAttribute("Value"),
              eCompare.getAttributeInt("StartPos"), eCompare.getAttributeInt("EndPos"),
              eCompare.getAttributeInt("DataType")));
        }
        arules.add(new RuleRulesObject(eRule.getAttribute("Operator"), eRule.getAttribute("Context"),
            eRule.getAttributeInt("StartPos"), eRule.getAttributeInt("EndPos"),
            eRule.getAttributeInt("DataType"), acompares));
      }
      // The constraint is stored only after all its rules are built, so the table never holds a
      // partly read constraint.
      ru.setRuleContraint(eConstraint.getAttribute("Name"), eConstraint.getAttribute("OnTrue"),
          eConstraint.getAttribute("OnFalse"), arules);
    }
    return ru;
  }

}
