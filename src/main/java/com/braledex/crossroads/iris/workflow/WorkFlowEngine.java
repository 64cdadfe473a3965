package com.braledex.crossroads.iris.workflow;

import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.rules.Logic;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLABCSParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * <code><pre>
 * CLASS:
 *  Implements the workflow engine.
 * </pre></code>
 */
public class WorkFlowEngine {

  /**
   * Method to evaluate the condition of a rule.
   * @param fro The FlowRuleObject describing the rule.
   * @param wfs WorkFlowState object for the flow.
   * @throws Exception
   */
  public static final void checkRule(FlowRuleObject fro, WorkFlowState wfs) throws Exception {
    Logic.solve(fro.getCondition());
  }

  /**
   * Method to handle declaration of a variable.
   * @param fdo The FlowDeclareObject describing the declaration.
   * @param wfs WorkFlowState object for the flow.
   * @throws Exception
   */
  public static final void declareVariable(FlowDeclareObject fdo, WorkFlowState wfs) throws Exception {

  }

  /**
   * Method to handle mapping of a variable to context.
   * @param fmo The FlowMapObject describing the mapping.
   * @param wfs WorkFlowState object for the flow.
   * @param wt WebServiceTableImpl object for looking up web service definitions.
   * @param wsrequest HashMap used to access protocol specific parsers.
   * @throws Exception
   */
  public static final void mapVariable(FlowMapObject fmo, WorkFlowState wfs,
                                       WebServiceTableImpl wt,
                                       HashMap<String, ServerWSImpl> wsrequest) throws Exception {
    // Source and target are dotted paths. Two parts, such as "Ctx.Name", copy a whole structure;
    // three parts, such as "Ctx.Name.field", copy one field. Any other combination, including
    // mismatched lengths, changes nothing.
    String stgt = fmo.getTarget();
    String ssrc = fmo.getSource();
    String sval = fmo.getDefaultValue();
    if (ssrc != null && ssrc.length() > 0) {
      String[] atgt = StringTools.tokenize(stgt, ".");
      String[] asrc = StringTools.tokenize(ssrc, ".");
      if (atgt.length == asrc.length && atgt.length == 2) {
        // Perform a structure assignment.
        mapStructure(fmo, wfs, atgt, asrc, wt, wsrequest);
      } else if (atgt.length == asrc.length && atgt.length == 3) {
        // Perform a field assignment.
        mapField(fmo, wfs, atgt, asrc, wt, wsrequest);
      }
    } else {
      // Perform a default assignment.
      String[] atgt = StringTools.tokenize(stgt, ".");
      // Without a source the default value is written. The target must then have three parts, or
      // atgt[2] is out of range.
      mapField(wfs, sval, atgt);
    }
  }

  /**
   * Method to map a default value to the target. A null value removes the target field.
   * @param wfs WorkFlowState object for the flow.
   * @param val String equal to the default value.
   * @param atgt String[] containing the target variable information.
   * @throws Exception
   */
  private static final void mapField(WorkFlowState wfs, String val, String[] atgt) throws Exception {
    // The context key is the first two target parts; the third names the field.
    String tgtctx = atgt[0] + "." + atgt[1];
    HashMap<String, String> hm_tgt = wfs.getContext(tgtctx);
    // A missing target context is created, so the context is always written back, even after a
    // removal.
    if (hm_tgt == null) {
      hm_tgt = new LinkedHashMap<String, String>();
    }
    if (val != null) {
      hm_tgt.put(atgt[2], val);
    } else {
      if (hm_tgt.containsKey(atgt[2])) {
        hm_tgt.remove(atgt[2]);
      }
    }
    wfs.setContext(tgtctx, hm_tgt);
  }

  /**
   * Method to map a structure to a target context.
   * @param fmo The FlowMapObject describing the mapping.
   * @param wfs WorkFlowState object for the flow.
   * @param atgt String[] containing the target variable information.
   * @param asrc String[] containing the source variable information.
   * @param wt WebServiceTableImpl object for looking up web service definitions.
   * @param wsrequest HashMap used to access protocol specific parsers.
   * @throws Exception
   */
  private static final void mapStructure(FlowMapObject fmo, WorkFlowState wfs,
                                         String[] atgt, String[] asrc, WebServiceTableImpl wt,
                                         HashMap<String, ServerWSImpl> wsrequest) throws Exception {
    // Nothing happens when the source context is missing; the target context is not created then.
    HashMap<String, String> hm_src = wfs.getContext(fmo.getSource());
    if (hm_src != null) {
      HashMap<String, String> hm_tgt = wfs.getContext(fmo.getTarget());
      if (hm_tgt == null) {
        hm_tgt = new LinkedHashMap<String, String>();
      }
      // Output.Final is checked before Input.Init, so a map from Input.Init to Output.Final takes
      // the Output.Final path. Both names compare ignoring case.
      if (fmo.getTarget().equalsIgnoreCase("Output.Final")) {
        mapOutputFinal(wfs, fmo, hm_src, hm_tgt);
      } else if (!fmo.getSource().equalsIgnoreCase("Input.Init")) {
        // Every REST flow whose id equals the second target part (case-sensitive) is mapped with
        // the first part as context: target "Input.call1" uses flow "call1" and context "Input".
        for (FlowAbstractObject fao : wfs.getWebWorkflowObject().getFlows()) {
          if (fao instanceof FlowRestObject) {
            FlowRestObject fro = (FlowRestObject)fao;
            if (fro.getId().equals(atgt[1])) {
              getRESTFields(atgt[0], hm_src, hm_tgt, fro, wt, wsrequest);
            }
          }
        }
      } else {
        mapInputInit(wfs.getWebWorkflowObject().getInputMessageDefinitions(), fmo, hm_src, hm_tgt);
      }
      // Written back even when no flow matched.
      wfs.setContext(fmo.getTarget(), hm_tgt);
    }
  }

  /**
   * Method to map the Output.Final structure.
   * @param wfs WorkFlowState object for the flow.
   * @param fmo The FlowMapObject describing the mapping.
   * @param hm_src HashMap containing the source data.
   * @param hm_tgt HashMap containing the target data.
   */
  private static final void mapOutputFinal(WorkFlowState wfs, FlowMapObject fmo,
                                           HashMap<String, String> hm_src, HashMap<String, String> hm_tgt) {
    // Walks the output message definitions and copies each defined field found in the source;
    // source keys with no definition are dropped.
    ArrayList<MessageDefinition> amds = wfs.getWebWorkflowObject().getOutputMessageDefinitions();
    for (MessageDefinition md : amds) {
      ArrayList<FieldDefinition> afds = md.getFields();
      for (FieldDefinition fd : afds) {
        String key_alias = null;
        String key_base = null;
        String val = null;
        // Keys are "<messageId>/<fieldId>"; when aliases exist, only the first alias is used.
        if (fd.getAlias() != null && fd.getAlias().size() > 0) {
          key_alias = md.getId()+"/"+fd.getAlias().get(0);
          key_base = md.getId()+"/"+fd.getId();
        } else {
          key_base = md.getId()+"/"+fd.getId();
        }
        // The alias key is tried first and the base key is the fallback. The value is stored under
        // the alias whenever one exists.
        if (key_alias != null) {
          val = hm_src.get(key_alias);
          if (val == null) {
            val = hm_src.get(key_base);
          }
        } else {
          val = hm_src.get(key_base);
        }
        // Transposition runs only for a field that is still unresolved, and moves values between
        // body and body/subBody.
        if (val == null && fmo.getTranspose() != null) {
          // Attempt to transpose values.
          if (fmo.getTranspose().equalsIgnoreCase("subBodyToBody")) {
            String key_transpose = null;
            if (key_alias != null) {
              if (key_alias.indexOf("subBody") < 0) {
                // subBodyToBody reads the subBody copy of a body key: "M1/message/body/AMT" looks
                // up "M1/message/body/subBody/AMT". replaceFirst changes the first "body" anywhere
                // in the key, including inside the message id.
                key_transpose = key_alias.replaceFirst("body", "body/subBody");
                val = hm_src.get(key_transpose);
              }
            } else {
              if (key_base.indexOf("subBody") < 0) {
                key_transpose = key_base.replaceFirst("body", "body/subBody");
                val = hm_src.get(key_transpose);
              }
            }
          } else if (fmo.getTranspose().equalsIgnoreCase("bodyToSubBody")) {
            String key_transpose = null;
            if (key_alias != null) {
              // bodyToSubBody works the other way: "M1/message/body/subBody/AMT" looks up
              // "M1/message/body/AMT". The check is "> 0", so a key that starts with "subBody" is
              // not transposed.
              if (key_alias.indexOf("subBody") > 0) {
                key_transpose = key_alias.replaceFirst("body/subBody", "body");
                val = hm_src.get(key_transpose);
              }
            } else {
              if (key_base.indexOf("subBody") > 0) {
                key_transpose = key_base.replaceFirst("body/subBody", "body");
                val = hm_src.get(key_transpose);
              }
            }
          }
        }
        if (val != null) {
          if (key_alias != null) {
            hm_tgt.put(key_alias, val);
          } else {
            hm_tgt.put(key_base, val);
          }
        }
      }
    }
  }

  /**
   * Method to map the Input.Init structure.
   * @param amds ArrayList of MessageDefinition objects.
   * @param fmo The FlowMapObject describing the mapping.
   * @param hm_src HashMap containing the source data.
   * @param hm_tgt HashMap containing the target data.
   */
  private static final void mapInputInit(ArrayList<MessageDefinition> amds, FlowMapObject fmo,
                                         HashMap<String, String> hm_src, HashMap<String, String> hm_tgt) {
    // Copies defined input fields from the source. Fields with the I13 or HD prefix are dropped
    // unless they begin with one of the listed names.
    for (MessageDefinition md : amds) {
      ArrayList<FieldDefinition> afds = md.getFields();
      for (FieldDefinition fd : afds) {
        String key_alias = null;
        String key_base = null;
        String val = null;
        // Skip common header fields except the listed ones.
        boolean isSkipped = false;
        String k_ = fd.getId();
        if (k_.startsWith("I13")) {
          isSkipped = true;
          // These are prefix checks, so "I13SIDX" is kept too. This list also keeps I13DID, which
          // the filters in the field and REST mappings drop.
          if (k_.startsWith("I13SID") || k_.startsWith("I13DID") || k_.startsWith("I13USER") || k_.startsWith("I13TMID") || k_.startsWith("I13SUPV") || k_.startsWith("I13RCNM")) {
            isSkipped = false;
          }
        } else if (k_.startsWith("HD")) {
          isSkipped = true;
          if (k_.startsWith("HDUSID") || k_.startsWith("HDRNUM") || k_.startsWith("HDSRID") ||
              k_.startsWith("HDTMID") || k_.startsWith("HDBKNO") || k_.startsWith("HDBRNO") ||
              k_.startsWith("HDRSID") || k_.startsWith("HDTSID") || k_.startsWith("HDHSID") || k_.startsWith("HDACCD") ||
              k_.startsWith("HDTMOD") || k_.startsWith("HDMREC") || k_.startsWith("HDSMTD") ||
              k_.startsWith("HDDTIN") || k_.startsWith("HDTMIN") || k_.startsWith("HDACTN") || k_.startsWith("HDACTY") ||
              k_.startsWith("HDCIFN")) {
            isSkipped = false;
          }
        }
        if (isSkipped) {
          continue;
        }
        if (fd.getAlias() != null && fd.getAlias().size() > 0) {
          key_alias = md.getId()+"/"+fd.getAlias().get(0);
          key_base = md.getId()+"/"+fd.getId();
        } else {
          key_base = md.getId()+"/"+fd.getId();
        }
        if (key_alias != null) {
          val = hm_src.get(key_alias);
          if (val == null) {
            val = hm_src.get(key_base);
          }
        } else {
          val = hm_src.get(key_base);
        }
        String key_transpose = null;
        // TransposeFrom is a regular expression applied with replaceFirst, so characters such as
        // "." or "$" in it, and in TransposeTo, carry regex meaning. Both must be set.
        if (val != null && fmo.getTransposeFrom() != null && fmo.getTransposeTo() != null) {
          // Transpose the target key.
          if (key_alias != null) {
            key_transpose = key_alias.replaceFirst(fmo.getTransposeFrom(), fmo.getTransposeTo());
          } else {
            key_transpose = key_base.replaceFirst(fmo.getTransposeFrom(), fmo.getTransposeTo());
          }
        }
        // A transposed key takes precedence over the alias, which takes precedence over the base
        // key.
        if (val != null) {
          if (key_transpose != null) {
            hm_tgt.put(key_transpose, val);
          } else if (key_alias != null) {
            hm_tgt.put(key_alias, val);
          } else {
            hm_tgt.put(key_base, val);
          }
        }
      }
    }
  }

  /**
   * Method to map a individual field to a target context.
   * @param fmo The FlowMapObject describing the mapping.
   * @param wfs WorkFlowState object for the flow.
   * @param atgt String[] containing the target variable information.
   * @param asrc String[] containing the source variable information.
   * @param wt WebServiceTableImpl object for looking up web service definitions.
   * @param wsrequest HashMap used to access protocol specific parsers.
   * @throws Exception
   */
  private static final void mapField(FlowMapObject fmo, WorkFlowState wfs,
                                     String[] atgt, String[] asrc,
                                     WebServiceTableImpl wt, HashMap<String, ServerWSImpl> wsrequest) throws Exception {
    // Copies one field by exact key. When that key is absent, it copies every direct child of that
    // path instead.
    String srcctx = asrc[0] + "." + asrc[1];
    String tgtctx = atgt[0] + "." + atgt[1];
    HashMap<String, String> hm_src = wfs.getContext(srcctx);
    if (hm_src != null) {
      HashMap<String, String> hm_tgt = wfs.getContext(tgtctx);
      if (hm_tgt == null) {
        hm_tgt = new LinkedHashMap<String, String>();
      }
      // An exact match wins, and no prefix search is done.
      String val = hm_src.get(asrc[2]);
      if (val != null) {
        hm_tgt.put(atgt[2], val);
      } else if (val == null) {
        // Collect all source keys that start with the given field.
        ArrayList<String> aksrc = new ArrayList<String>();
        ArrayList<String> avsrc = new ArrayList<String>();
        Iterator<String> iksrc = hm_src.keySet().iterator();
        while (iksrc.hasNext()) {
          String k = iksrc.next();
          // The prefix match is case-sensitive and also catches siblings such as "message/bodyX";
          // the parent check below removes them.
          if (k.startsWith(asrc[2])) {
            aksrc.add(k);
            avsrc.add(hm_src.get(k));
          }
        }
        if (aksrc.size() > 0) {
          for (int i=0; i<aksrc.size(); i++) {
            String k = aksrc.get(i);
            String k_ = k;
            int n = k.lastIndexOf("/");
            if (n > 0) {
              k_ = k.substring(n+1);
            }
            // Verify that the field matches the structural definition.
            String node_given = n > 0 ? k.substring(0, n) : "";
            String node_compare = asrc[2];
            if (node_compare.endsWith("/")) {
              node_compare = node_compare.substring(0, node_compare.length()-1);
            }
            if (node_compare.equalsIgnoreCase(node_given)) {
              // Skip common header fields except the listed ones.
              boolean isSkipped = false;
              if (k_.startsWith("I13")) {
                isSkipped = true;
                if (k_.startsWith("I13SID") || k_.startsWith("I13USER") || k_.startsWith("I13TMID") || k_.startsWith("I13SUPV") || k_.startsWith("I13RCNM")) {
                  isSkipped = false;
                }
              } else if (k_.startsWith("HD")) {
                isSkipped = true;
                if (k_.startsWith("HDUSID") || k_.startsWith("HDRNUM") || k_.startsWith("HDSRID") ||
                    k_.startsWith("HDTMID") || k_.startsWith("HDBKNO") || k_.startsWith("HDBRNO") ||
                    k_.startsWith("HDRSID") || k_.startsWith("HDTSID") || k_.startsWith("HDHSID") || k_.startsWith("HDACCD") ||
                    k_.startsWith("HDTMOD") || k_.startsWith("HDMREC") || k_.startsWith("HDSMTD") ||
                    k_.startsWith("HDDTIN") || k_.startsWith("HDTMIN") || k_.startsWith("HDACTN") || k_.startsWith("HDACTY") ||
                    k_.startsWith("HDCIFN")) {
                  isSkipped = false;
                }
              }
              if (isSkipped) {
                continue;
              }
              // The child name is appended to the target field: target "message/in" and child
              // "AMT" give "message/in/AMT".
              String k2 = atgt[2];
              if (!k2.endsWith("/")) {
                k2 += "/";
              }
              k2 += k_;
              hm_tgt.put(k2, avsrc.get(i));
            }
          }
        }
      }
      // The target context is stored even if no child was copied.
      wfs.setContext(tgtctx, hm_tgt);
    }
  }

  /**
   * Method to retrieve and map a REST message definition.
   * @param context String equal to the context.
   * @param hm_src HashMap containing the source data.
   * @param hm_tgt HashMap containing the target data.
   * @param fro FlowRestObject describing the REST call.
   * @param wt WebServiceTableImpl containing web service definitions.
   * @param wsrequest HashMap used to reference protocol specific parsers.
   * @throws Exception
   */
  private static final void getRESTFields(String context, HashMap<String, String> hm_src, HashMap<String, String> hm_tgt,
                                          FlowRestObject fro, WebServiceTableImpl wt, HashMap<String, ServerWSImpl> wsrequest) throws Exception {
    // Get the name of the web service.
    String name = fro.getURI();
    // The service name is the last path segment of the URI without its query: "/svc/LOOKUP?id=1"
    // gives "LOOKUP". A "?" at index 0 is not stripped.
    int x = name.indexOf("?");
    if (x > 0) {
      name = name.substring(0, x);
    }
    int y = name.lastIndexOf("/");
    name = name.substring(y+1);
    WebServiceObject wso = wt.getWebService(null, name);
    // Only the first engine of the service is used. Its name must be a key of wsrequest, or the
    // null from get makes getParser throw.
    String wsenginename = wso.getEngines().get(0);
    ServerWSImpl wsengine = wsrequest.get(wsenginename);
    ProprietaryInterface phintf = wsengine.getParser();
    MessageDefinition mdhdr = phintf.getHeaderDefinitions();
    if (mdhdr != null) {
      ArrayList<FieldDefinition> afds = mdhdr.getFields();
      if (afds != null) {
        for (FieldDefinition fd : afds) {
          String key_alias = null;
          String key_base = null;
          String val = null;
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            // Header keys are always "message/header/<field>", matched with the alias first and
            // the base key as the fallback.
            key_alias = "message/header/"+fd.getAlias().get(0);
            key_base = "message/header/"+fd.getId();
          } else {
            key_base = "message/header/"+fd.getId();
          }
          // Skip common header fields except the listed ones.
          String k_ = fd.getId();
          boolean isSkipped = false;
          // Same prefix filter as in mapInputInit, but without I13DID.
          if (k_.startsWith("I13")) {
            isSkipped = true;
            if (k_.startsWith("I13SID") || k_.startsWith("I13USER") || k_.startsWith("I13TMID") || k_.startsWith("I13SUPV") || k_.startsWith("I13RCNM")) {
              isSkipped = false;
            }
          } else if (k_.startsWith("HD")) {
            isSkipped = true;
            if (k_.startsWith("HDUSID") || k_.startsWith("HDRNUM") || k_.startsWith("HDSRID") ||
                k_.startsWith("HDTMID") || k_.startsWith("HDBKNO") || k_.startsWith("HDBRNO") ||
                k_.startsWith("HDRSID") || k_.startsWith("HDTSID") || k_.startsWith("HDHSID") || k_.startsWith("HDACCD") ||
                k_.startsWith("HDTMOD") || k_.startsWith("HDMREC") || k_.startsWith("HDSMTD") ||
                k_.startsWith("HDDTIN") || k_.startsWith("HDTMIN") || k_.startsWith("HDACTN") || k_.startsWith("HDACTY") ||
                k_.startsWith("HDCIFN")) {
              isSkipped = false;
            }
          }
          if (isSkipped) {
            continue;
          }
          if (key_alias != null) {
            val = hm_src.get(key_alias);
            if (val == null) {
              val = hm_src.get(key_base);
            }
          } else {
            val = hm_src.get(key_base);
          }
          if (val != null) {
            if (key_alias != null) {
              hm_tgt.put(key_alias, val);
            } else {
              hm_tgt.put(key_base, val);
            }
          }
        }
      }
    }
    // Get all fields in the body. Extract Input/Output/Request message fields.
    if (phintf instanceof SLABCSParser) {
      // The ABCS loader receives the engine name for its map lookups, while the MBASE loader
      // receives the service name.
      loadABCSContext(wso, wsenginename, context, phintf, hm_src, hm_tgt);
    } else {
      loadMBASEContext(wso, name, context, phintf, hm_src, hm_tgt);
    }
  }

  /**
   * Method to lookup and map a ABCS message definition.
   * @param wso WebServiceObject containing the service definitions.
   * @param name String equal to the name used to look up the message maps.
   * @param context String equal to the context.
   * @param phintf ProprietaryInterface containing the parser.
   * @param hm_src HashMap containing the source data.
   * @param hm_tgt HashMap containing the target data.
   * @throws Exception
   */
  private static final void loadABCSContext(WebServiceObject wso, String name, String context, ProprietaryInterface phintf, HashMap<String, String> hm_src, HashMap<String, String> hm_tgt) throws Exception {
    // Get all fields in the body. Extract Input/Output/Request message fields.
    String mmap_name_I = null;
    // Only the "Input" and "Output" contexts copy fields (ignoring case); any other context adds
    // nothing.
    String mmap_name_O = null;
    String mmap_name_R = null;
    // Input uses the service's message map name unchanged, with no suffix and no fallback.
    if (context.equalsIgnoreCase("Input")) {
      // Get the map for the Input fields under the service's message map name.
      mmap_name_I = wso.getMessageMapName();
      ArrayList<FieldDefinition> afds_I = phintf.getApplicationMessageMap(mmap_name_I);
      if (afds_I != null) {
        // Copy the matching fields into the target map.
        for (FieldDefinition fd : afds_I) {
          String key_alias = null;
          String key_base = null;
          String val = null;
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            key_alias = "message/body/"+fd.getAlias().get(0);
            key_base = "message/body/"+fd.getId();
          } else {
            key_base = "message/body/"+fd.getId();
          }
          if (key_alias != null) {
            val = hm_src.get(key_alias);
            if (val == null) {
              val = hm_src.get(key_base);
            }
          } else {
            val = hm_src.get(key_base);
          }
          if (val != null) {
            if (key_alias != null) {
              hm_tgt.put(key_alias, val);
            } else {
              hm_tgt.put(key_base, val);
            }
          }
        }
      }
    } else if (context.equalsIgnoreCase("Output")) {
      // Get the map for the Output fields in the [WEBSERVICENAME]O format.
      mmap_name_O = name.concat("O");
      // If "<name>O" has no map, "<messageMapName>O" is used. If that is missing too, no output
      // fields are copied.
      if (phintf.getApplicationMessageMap(mmap_name_O) == null) {
        mmap_name_O = wso.getMessageMapName().concat("O");
      }
      ArrayList<FieldDefinition> afds_O = phintf.getApplicationMessageMap(mmap_name_O);
      if (afds_O != null) {
        // Copy the matching fields into the target map.
        for (FieldDefinition fd : afds_O) {
          String key_alias = null;
          String key_base = null;
          String val = null;
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            key_alias = "message/body/"+fd.getAlias().get(0);
            key_base = "message/body/"+fd.getId();
          } else {
            key_base = "message/body/"+fd.getId();
          }
          if (key_alias != null) {
            val = hm_src.get(key_alias);
            if (val == null) {
              val = hm_src.get(key_base);
            }
          } else {
            val = hm_src.get(key_base);
          }
          if (val != null) {
            if (key_alias != null) {
              hm_tgt.put(key_alias, val);
            } else {
              hm_tgt.put(key_base, val);
            }
          }
        }
      }
      // Fields of the R map go under message/body/subBody, not message/body.
      mmap_name_R = name.concat("R");
      if (phintf.getApplicationMessageMap(mmap_name_R) == null) {
        mmap_name_R = wso.getMessageMapName().concat("R");
      }
      ArrayList<FieldDefinition> afds_R = phintf.getApplicationMessageMap(mmap_name_R);
      if (afds_R != null) {
        // Copy the matching fields into the target map.
        for (FieldDefinition fd : afds_R) {
          String key_alias = null;
          String key_base = null;
          String val = null;
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            key_alias = "message/body/subBody/"+fd.getAlias().get(0);
            key_base = "message/body/subBody/"+fd.getId();
          } else {
            key_base = "message/body/subBody/"+fd.getId();
          }
          if (key_alias != null) {
            val = hm_src.get(key_alias);
            if (val == null) {
              val = hm_src.get(key_base);
            }
          } else {
            val = hm_src.get(key_base);
          }
          if (val != null) {
            if (key_alias != null) {
              hm_tgt.put(key_alias, val);
            } else {
              hm_tgt.put(key_base, val);
            }
          }
        }
      }
    }
  }

  /**
   * Method to lookup and map a MBASE message definition.
   * @param wso WebServiceObject containing the service definitions.
   * @param name String equal to the service definitions name.
   * @param context String equal to the context.
   * @param phintf ProprietaryInterface containing the parser.
   * @param hm_src HashMap containing the source data.
   * @param hm_tgt HashMap containing the target data.
   * @throws Exception
   */
  private static final void loadMBASEContext(WebServiceObject wso, String name, String context, ProprietaryInterface phintf, HashMap<String, String> hm_src, HashMap<String, String> hm_tgt) throws Exception {
    // Get all fields in the body. Extract Input/Output/Request message fields.
    String mmap_name_I = null;
    // Same layout as the ABCS loader, but Input also uses suffixes: "I" fields go under
    // message/body and "M" fields under message/body/subBody.
    String mmap_name_O = null;
    String mmap_name_M = null;
    String mmap_name_R = null;
    if (context.equalsIgnoreCase("Input")) {
      // Get the map for the Input and InputMany fields in the [WEBSERVICENAME]I/[WEBSERVICENAME]M format.
      mmap_name_I = name.concat("I");
      // Service "LOOKUP" tries map "LOOKUPI" first, then the service's message map name plus "I".
      if (phintf.getApplicationMessageMap(mmap_name_I) == null) {
        mmap_name_I = wso.getMessageMapName().concat("I");
      }
      ArrayList<FieldDefinition> afds_I = phintf.getApplicationMessageMap(mmap_name_I);
      if (afds_I != null) {
        // Copy the matching fields into the target map.
        for (FieldDefinition fd : afds_I) {
          String key_alias = null;
          String key_base = null;
          String val = null;
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            key_alias = "message/body/"+fd.getAlias().get(0);
            key_base = "message/body/"+fd.getId();
          } else {
            key_base = "message/body/"+fd.getId();
          }
          if (key_alias != null) {
            val = hm_src.get(key_alias);
            if (val == null) {
              val = hm_src.get(key_base);
            }
          } else {
            val = hm_src.get(key_base);
          }
          if (val != null) {
            if (key_alias != null) {
              hm_tgt.put(key_alias, val);
            } else {
              hm_tgt.put(key_base, val);
            }
          }
        }
      }
      // Fields of the M map go under message/body/subBody.
      mmap_name_M = name.concat("M");
      if (phintf.getApplicationMessageMap(mmap_name_M) == null) {
        mmap_name_M = wso.getMessageMapName().concat("M");
      }
      ArrayList<FieldDefinition> afds_M = phintf.getApplicationMessageMap(mmap_name_M);
      if (afds_M != null) {
        // Copy the matching fields into the target map.
        for (FieldDefinition fd : afds_M) {
          String key_alias = null;
          String key_base = null;
          String val = null;
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            key_alias = "message/body/subBody/"+fd.getAlias().get(0);
            key_base = "message/body/subBody/"+fd.getId();
          } else {
            key_base = "message/body/subBody/"+fd.getId();
          }
          if (key_alias != null) {
            val = hm_src.get(key_alias);
            if (val == null) {
              val = hm_src.get(key_base);
            }
          } else {
            val = hm_src.get(key_base);
          }
          if (val != null) {
            if (key_alias != null) {
              hm_tgt.put(key_alias, val);
            } else {
              hm_tgt.put(key_base, val);
            }
          }
        }
      }
    } else if (context.equalsIgnoreCase("Output")) {
      // Get the map for the Output fields in the [WEBSERVICENAME]O format.
      // Get the map for the ReturnMany fields in the [WEBSERVICENAME]R format.
      mmap_name_O = name.concat("O");
      if (phintf.getApplicationMessageMap(mmap_name_O) == null) {
        mmap_name_O = wso.getMessageMapName().concat("O");
      }
      ArrayList<FieldDefinition> afds_O = phintf.getApplicationMessageMap(mmap_name_O);
      if (afds_O != null) {
        // Copy the matching fields into the target map.
        for (FieldDefinition fd : afds_O) {
          String key_alias = null;
          String key_base = null;
          String val = null;
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            key_alias = "message/body/"+fd.getAlias().get(0);
            key_base = "message/body/"+fd.getId();
          } else {
            key_base = "message/body/"+fd.getId();
          }
          if (key_alias != null) {
            val = hm_src.get(key_alias);
            if (val == null) {
              val = hm_src.get(key_base);
            }
          } else {
            val = hm_src.get(key_base);
          }
          if (val != null) {
            if (key_alias != null) {
              hm_tgt.put(key_alias, val);
            } else {
              hm_tgt.put(key_base, val);
            }
          }
        }
      }
      // R fields go under message/body/subBody, while the O fields above stay under message/body.
      mmap_name_R = name.concat("R");
      if (phintf.getApplicationMessageMap(mmap_name_R) == null) {
        mmap_name_R = wso.getMessageMapName().concat("R");
      }
      ArrayList<FieldDefinition> afds_R = phintf.getApplicationMessageMap(mmap_name_R);
      if (afds_R != null) {
        // Copy the matching fields into the target map.
        for (FieldDefinition fd : afds_R) {
          String key_alias = null;
          String key_base = null;
          String val = null;
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            key_alias = "message/body/subBody/"+fd.getAlias().get(0);
            key_base = "message/body/subBody/"+fd.getId();
          } else {
            key_base = "message/body/subBody/"+fd.getId();
          }
          if (key_alias != null) {
            val = hm_src.get(key_alias);
            if (val == null) {
              val = hm_src.get(key_base);
            }
          } else {
            val = hm_src.get(key_base);
          }
          if (val != null) {
            if (key_alias != null) {
              hm_tgt.put(key_alias, val);
            } else {
              hm_tgt.put(key_base, val);
            }
          }
        }
      }
    }
  }
}
