/*
 * Evaluates a rule constraint against named field values by turning its ordered rule list into a
 * text boolean expression and passing it to Logic.solve. evaluate walks the rules in order and
 * writes one quoted comparison per rule. getData reads and slices the field value, from the map or
 * through searchField from a request or response map of an event message, and getCompare slices
 * the comparison value. getNextOperator reads the following rule to choose the joining " && " or "
 * || ". OBLOCK and EBLOCK rules become parentheses.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.EventMsgObj;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.tables.RuleCompareObject;
import com.braledex.crossroads.iris.tables.RuleConstraintObject;
import com.braledex.crossroads.iris.tables.RuleRulesObject;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.rules.Logic;

import java.util.ArrayList;
import java.util.HashMap;

public class RuleHelper
{
  /**
   * Same as the three-argument form with no event messages, so every context is looked up directly
   * in hvalues.
   */
  public static final boolean evaluate(RuleConstraintObject rco, HashMap<String, String> hvalues)
    throws Exception
  {
    return evaluate(rco, hvalues, null);
  }
  
  /**
   * Builds the expression in rule order and returns the Logic result. Any exception is logged, not
   * thrown, and the result is false. For example, EQ on a field holding x against 1, followed by
   * ORNE on a field holding y against 2, yields ('x' == '1') || ('y' != '2').
   */
  public static final boolean evaluate(RuleConstraintObject rco, HashMap<String, String> hvalues, EventMsgObj[] evtMsgObjSet)
    throws Exception
  {
    StringBuilder sbsynx = new StringBuilder();
    boolean isMatched = false;
    boolean isNotMyRule = false;
    
    ArrayList<RuleRulesObject> arro = rco.getRules();
    try
    {
      for (int i = 0; i < arro.size(); i++)
      {
        RuleRulesObject rro = arro.get(i);
        
        String operator = rro.getOperator();
        if (operator.equalsIgnoreCase("OBLOCK")) {
          sbsynx.append("(");
        } else if (operator.equalsIgnoreCase("EBLOCK"))
        {
          sbsynx.append(")");
          // A closing block takes its own joiner, so a block can be followed by further terms.
          sbsynx.append(getNextOperator(arro, i));
        }
        else if ((operator.equalsIgnoreCase("EQ")) || (operator.equalsIgnoreCase("OREQ")))
        {
          String data = getData(rro, hvalues, evtMsgObjSet);
          if (data != null)
          {
            // Only the first comparison is used for the single-value operators.
            RuleCompareObject compo = rro.getComparisons().get(0);
            String scompo = getCompare(compo);
            // When the comparison value is null, the term and its joiner are both left out.
            if (scompo != null)
            {
              sbsynx.append("('").append(data).append("'").append(" == ").append("'").append(scompo).append("'").append(")");
              sbsynx.append(getNextOperator(arro, i));
            } 
          } else {
            isNotMyRule = true;
          }
        }
        else if ((operator.equalsIgnoreCase("NE")) || (operator.equalsIgnoreCase("ORNE")))
        {
          String data = getData(rro, hvalues, evtMsgObjSet);
          if (data != null)
          {
            RuleCompareObject compo = rro.getComparisons().get(0);
            String scompo = getCompare(compo);
            if (scompo != null)
            {
              sbsynx.append("('").append(data).append("'").append(" != ").append("'").append(scompo).append("'").append(")");
              sbsynx.append(getNextOperator(arro, i));
            } 
          } else {
            isNotMyRule = true;
          }
        }
        else if ((operator.equalsIgnoreCase("GT")) || (operator.equalsIgnoreCase("ORGT")))
        {
          String data = getData(rro, hvalues, evtMsgObjSet);
          if (data != null)
          {
            RuleCompareObject compo = rro.getComparisons().get(0);
            String scompo = getCompare(compo);
            if (scompo != null)
            {
              sbsynx.append("('").append(data).append("'").append(" > ").append("'").append(scompo).append("'").append(")");
              sbsynx.append(getNextOperator(arro, i));
            } 
          } else {
            isNotMyRule = true;
          }
        }
        else if ((operator.equalsIgnoreCase("GE")) || (operator.equalsIgnoreCase("ORGE")))
        {
          String data = getData(rro, hvalues, evtMsgObjSet);
          if (data != null)
          {
            RuleCompareObject compo = rro.getComparisons().get(0);
            String scompo = getCompare(compo);
            if (scompo != null)
            {
              sbsynx.append("('").append(data).append("'").append(" >= ").append("'").append(scompo).append("'").append(")");
              sbsynx.append(getNextOperator(arro, i));
            } 
          } else {
            isNotMyRule = true;
          }
        }
        else if ((operator.equalsIgnoreCase("LT")) || (operator.equalsIgnoreCase("ORLT")))
        {
          String data = getData(rro, hvalues, evtMsgObjSet);
          if (data != null)
          {
            RuleCompareObject compo = rro.getComparisons().get(0);
            String scompo = getCompare(compo);
            if (scompo != null)
            {
              sbsynx.append("('").append(data).append("'").append(" < ").append("'").append(scompo).append("'").append(")");
              sbsynx.append(getNextOperator(arro, i));
            } 
          } else {
            isNotMyRule = true;
          }
        }
        else if ((operator.equalsIgnoreCase("LE")) || (operator.equalsIgnoreCase("ORLE")))
        {
          String data = getData(rro, hvalues, evtMsgObjSet);
          if (data != null)
          {
            RuleCompareObject compo = rro.getComparisons().get(0);
            String scompo = getCompare(compo);
            if (scompo != null)
            {
              sbsynx.append("('").append(data).append("'").append(" <= ").append("'").append(scompo).append("'").append(")");
              sbsynx.append(getNextOperator(arro, i));
            } 
          } else {
            isNotMyRule = true;
          }
        }
        else if (operator.equalsIgnoreCase("RANGE"))
        {
          String data = getData(rro, hvalues, evtMsgObjSet);
          if (data != null)
          {
            RuleCompareObject compo1 = rro.getComparisons().get(0);
            // RANGE needs two comparisons, the lower bound first, and tests both bounds
            // inclusively.
            RuleCompareObject compo2 = rro.getComparisons().get(1);
            String scompo1 = getCompare(compo1);
            String scompo2 = getCompare(compo2);
            if ((scompo1 != null) && (scompo2 != null))
            {
              sbsynx.append("(('").append(data).append("'").append(" >= ").append("'").append(scompo1).append("'").append(")").append(" && (").append("'").append(data).append("'").append("<= ").append("'").append(scompo2).append("'").append("))");
              
              sbsynx.append(getNextOperator(arro, i));
            } 
          } else {
            isNotMyRule = true;
          }
        }
        else if (operator.equalsIgnoreCase("IN"))
        {
          String data = getData(rro, hvalues, evtMsgObjSet);
          if (data != null)
          {
            ArrayList<RuleCompareObject> acompares = rro.getComparisons();
            if ((acompares != null) && (acompares.size() >= 1))
            {
              StringBuilder sbcompare = new StringBuilder();
              sbcompare.append("(");
              
              for (RuleCompareObject compare : acompares)
              {
                String scompo = getCompare(compare);
                if (scompo != null)
                {
                  sbcompare.append("('").append(data).append("'").append(" == ").append("'").append(scompo).append("'").append(")");
                  // Each alternative is followed by " || ", and the last one is cut off below.
                  sbcompare.append(" || ");
                }
              }
              String stcompare = sbcompare.toString();
              // The 4 characters removed are the length of " || ", and the group is then closed.
              stcompare = stcompare.substring(0, stcompare.length() - 4) + ")";
              
              sbsynx.append(stcompare);
              sbsynx.append(getNextOperator(arro, i));
            } 
          } else {
            isNotMyRule = true;
          }
        }
      }
      if (!isNotMyRule)
      {
        String syntax = sbsynx.toString();
        // A joiner can be left at the end when the last rules add no term, for example because
        // their comparison value was null. Four characters are cut, the length of " && " and of "
        // || ".
        if ((syntax.endsWith(" && ")) || (syntax.endsWith(" || "))) {
          syntax = syntax.substring(0, syntax.length() - 4);
        }
        isMatched = Logic.solve(syntax);
      }
    }
    catch (Exception ex)
    {
      // The partial expression is logged with the message, so the rules that failed can be traced.
      String errmsg = ex.getMessage() + "\r\n" + sbsynx.toString();
      ErrorLogger.log(errmsg, ex, null);
    }
    
    return isMatched;
  }
  
  // Composite contexts have the form "comp.<index>.<req|res>.<field>"
  public static final String searchField(String context, HashMap<String, String> hvalues, EventMsgObj[] evtMsgSet)
  {
    // A null, blank or non-composite context, or a missing message array, falls back to a plain
    // map lookup. HashMap accepts a null key, so a null context just returns whatever is stored
    // under null.
    if ((context == null) || (context.trim().length() <= 0) || (!context.startsWith("comp.")) || (evtMsgSet == null)) {
      return hvalues.get(context);
    }
    // For comp.1.res.status, index 1 selects evtMsgSet[1], and its response map is read at key
    // status.
    String[] st = StringTools.tokenize(context, ".");
    // A non-numeric index throws here. Inside evaluate, that exception ends in a logged false.
    int idx = Integer.parseInt(st[1].trim());
    HashMap<String, String> compositeMap = null;
    // An index past the end of the array, or a third part other than req or res, yields null.
    if (evtMsgSet.length >= idx + 1)
    {
      if (st[2].equalsIgnoreCase("req")) {
        compositeMap = evtMsgSet[idx].getRequestMap();
      } else if (st[2].equalsIgnoreCase("res")) {
        compositeMap = evtMsgSet[idx].getResponseMap();
      }
      if (compositeMap != null) {
        return compositeMap.get(st[3]);
      }
    }
    return null;
  }
  
  /**
   * Returns the rule's field value, optionally cut to a substring and with quotes doubled for the
   * expression.
   */
  private static final String getData(RuleRulesObject rro, HashMap<String, String> hvalues, EventMsgObj[] evtMsgSet)
    throws Exception
  {
    String data = null;
    
    if (evtMsgSet != null) {
      data = searchField(rro.getContext(), hvalues, evtMsgSet);
    } else {
      data = hvalues.get(rro.getContext());
    }
    if (data != null)
    {
      int startPos = 0;
      int endPos = 0;
      
      // Positions are 1-based and inclusive. For ABCDEF, start 2 and end 4 give substring(1,4),
      // which is BCD. Start 3 with no end runs to the trimmed length 6, giving CDEF. The end is
      // read only when the start is positive, so the end stays 0 otherwise and no cut is made.
      startPos = rro.getContextStartPos();
      if (startPos > 0) {
        endPos = rro.getContextEndPos();
      }
      if ((startPos > 0) && (endPos <= 0)) {
        endPos = data.trim().length();
      } else if (endPos < startPos)
      {
        startPos = 0;
        endPos = 0;
      }
      if (endPos > 0) {
        data = data.substring(startPos - 1, endPos);
      }
    } else {
      // A missing field becomes empty text, so it is compared as '' and this method never returns
      // null.
      data = "";
    }
    // a quote inside a quoted value of the expression is written twice, so Logic reads the value whole
    return data.replace("'", "''");
  }
  
  /**
   * Applies the same 1-based slicing and quote doubling to the comparison value. A null value is
   * returned unchanged, and the caller drops that term.
   */
  private static final String getCompare(RuleCompareObject rco)
    throws Exception
  {
    String data = rco.getCompareValue();
    if (data != null)
    {
      int startPos = 0;
      int endPos = 0;
      
      startPos = rco.getCompareStartPos();
      if (startPos > 0) {
        endPos = rco.getCompareEndPos();
      }
      if ((startPos > 0) && (endPos <= 0)) {
        endPos = data.trim().length();
      } else if (endPos < startPos)
      {
        startPos = 0;
        endPos = 0;
      }
      // This tests the start where getData tests the end. Both come to the same thing, because the
      // end is left at 0 whenever the start is not positive.
      if (startPos > 0) {
        data = data.substring(startPos - 1, endPos);
      }
      data = data.replace("'", "''");
    }
    return data;
  }
  
  /**
   * Picks the joiner after the current term by looking at the next rule. After the last rule, or
   * before EBLOCK, RTT or RTF, nothing is added. A following OBLOCK is always joined with " && ",
   * except right after another OBLOCK, where two brackets sit side by side. Any other next
   * operator gives " || " if it starts with OR, matched case-sensitively, and " && " otherwise.
   */
  private static final String getNextOperator(ArrayList<RuleRulesObject> arro, int currentIndex)
  {
    String concat = "";
    if (currentIndex < arro.size() - 1)
    {
      RuleRulesObject rro = arro.get(currentIndex + 1);
      String operator = rro.getOperator();
      if (operator.equalsIgnoreCase("OBLOCK"))
      {
        String currentOperator = arro.get(currentIndex).getOperator();
        if (!currentOperator.equalsIgnoreCase("OBLOCK")) {
          concat = " && ";
        }
      }
      else if ((!operator.equalsIgnoreCase("EBLOCK")) && (!operator.equalsIgnoreCase("RTT")) && (!operator.equalsIgnoreCase("RTF")))
      {
        if (operator.startsWith("OR")) {
          concat = " || ";
        } else {
          concat = " && ";
        }
      }
    }
    return concat;
  }
}
