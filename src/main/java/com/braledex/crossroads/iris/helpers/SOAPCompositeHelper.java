/*
 * Turns a composite workflow's SOAP traffic into flat key/value maps and back, and serves the WSDL
 * for the workflow. processSOAP parses the request envelope into "message/header/..." and
 * "message/body/..." keys, adds configured additional data and wraps the map in a RequestWrapper.
 * processSOAPResponse reads the workflow state's last output context, sorts values by output
 * message definition into header, body, sub-body, other-body and error maps, writes the response
 * XML and HTTP headers, and passes them to ResponseHelper. getWorkflowWSDL splits the workflow's
 * message definitions the same way and has SOAPMBASEHelper build the WSDL text. Each entry point
 * can optionally enqueue a TransformLogObject.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformRequest;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformResponse;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.workflow.WorkFlowControl;
import com.braledex.crossroads.iris.workflow.WorkFlowState;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.SOAPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class SOAPCompositeHelper extends AbstractSOAPHelper {

  /**
   * Later puts overwrite earlier ones with the same key. Web common object additional data
   * therefore wins over the bean's additional data, which in turn wins over parsed SOAP values of
   * the same name.
   */
  public static final RequestWrapper processSOAP(BeanTransformRequest obean) throws Exception {

    long start = System.currentTimeMillis();

    HTTPMessage ohttp = obean.getHttpMessage();

    HashMap<String, String> hmap = new HashMap<String, String>();

    // Only the raw body bytes are parsed; request parameters are not used for the map, though the
    // log below can fall back to them.
    SOAPParser soapparser = new SOAPParser(obean.getHttpMessage().getData());

    HashMap<String, String> hsoap_head = soapparser.getHeaders();
    Iterator<String> ikeys_head = hsoap_head.keySet().iterator();
    while (ikeys_head.hasNext()) {
      String key = ikeys_head.next();
      String val = hsoap_head.get(key);
      // Keys are trimmed and prefixed, so header key " user " becomes "message/header/user";
      // values are stored untrimmed.
      hmap.put("message/header/" + key.trim(), val);
    }

    HashMap<String, String> hsoap = soapparser.getValues();
    Iterator<String> ikeys = hsoap.keySet().iterator();
    while (ikeys.hasNext()) {
      String key = ikeys.next();
      String val = hsoap.get(key);
      hmap.put("message/body/" + key.trim(), val);
    }

    // A literal value takes precedence over a source, and an entry with neither is skipped. Source
    // names are compared case-insensitively; any source other than the three X- names is read as
    // the HTTP header of that name.
    if (obean.getAdditionalData() != null) {
      for (AdditionalDataObject add : obean.getAdditionalData()) {
        if (add.getValue() != null) {
          hmap.put(add.getName(), add.getValue());
        } else if (add.getSource() != null) {
          if (add.getSource().equalsIgnoreCase("X-Reference")) {
            hmap.put(add.getName(), ohttp.getReference());
          } else if (add.getSource().equalsIgnoreCase("X-Count")) {
            hmap.put(add.getName(), ohttp.getCounter());
          } else if (add.getSource().equalsIgnoreCase("X-Node")) {
            hmap.put(add.getName(), ohttp.getNode());
          } else {
            hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
          }
        }
      }
    }

    // Same resolution as the bean's list, but without an X-Node case, so "X-Node" here is looked
    // up as an ordinary HTTP header. This list is iterated with no null check, so it must be
    // non-null.
    ArrayList<AdditionalDataObject> woaadds = obean.getWebCommonObject().getAdditionalData();
    for (AdditionalDataObject add : woaadds) {
      if (add.getValue() != null) {
        hmap.put(add.getName(), add.getValue());
      } else if (add.getSource() != null) {
        if (add.getSource().equalsIgnoreCase("X-Reference")) {
          hmap.put(add.getName(), ohttp.getReference());
        } else if (add.getSource().equalsIgnoreCase("X-Count")) {
          hmap.put(add.getName(), ohttp.getCounter());
        } else {
          hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
        }
      }
    }

    // Nothing below changes this, so the wrapper always receives 0.
    int recordCount = 0;

    // Logging happens only when a queue is configured. The logged input is the body bytes, else
    // the parameters converted to bytes, else null.
    if (obean.getTransformLoggerQueue() != null) {
      byte[] binp = null;
      if (obean.getHttpMessage().getData() != null) {
        binp = obean.getHttpMessage().getData();
      } else if (ohttp.getParameters() != null) {
        binp = StringTools.toByteArray(ohttp.getParameters());
      }
      TransformLogObject to = new TransformLogObject(obean.getEngineName(), obean.getWebServiceType(), "COMPOSITE",
          obean.getWebCommonObject().getName(), obean.getWebCommonObject().getMessageMapName(), null, false,
          false, null, "UTF-8", binp, hmap, null, null, null, obean.getRemoteIP(), obean.getRemotePort(),
          obean.getForwardedFor(), obean.getURI(), obean.getReference(), obean.getCounter(), obean.getNode(),
          obean.getRequestedWith(), -1, -1, null, null, null, null);
      obean.getTransformLoggerQueue().enqueue(to);
    }

    // start and end cover parsing, map building and the optional enqueue.
    long end = System.currentTimeMillis();

    return new RequestWrapper(null, hmap, obean.getWebCommonObject().getMessageMapName(), obean.getWebCommonObject()
        .getName(), "", obean.getRequestedWith(), obean.getMaxRequestAllowed(), obean.getCorrelationId(), obean
        .getMessageId(), obean.getMessageSequence(), null, null, recordCount, start, end, obean.getWebCommonObject()
        .getRequestIDTree(), obean.getWebCommonObject().getResponseIDTree());

  }

  public static final ResponseObject processSOAPResponse(BeanTransformResponse obean) throws Exception {

    LinkedHashMap<String, String> hm_head = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> hm_body = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> hm_bdys = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> hm_errd = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> hm_oths = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> hm_outp = new LinkedHashMap<String, String>();

    WorkFlowState wfs = obean.getWorkflowState();
    WebWorkflowObject wo = wfs.getWebWorkflowObject();
    HTTPMessage ohttp = wfs.getHTTPMessage();
    // A null context is treated as empty, so every field then resolves to null.
    HashMap<String, String> hm_vals = wfs.getLastOutputContext();
    if (hm_vals == null) {
      hm_vals = new HashMap<String, String>();
    }

    // Shared by every message definition: once set to true it stays true for later definitions and
    // for the other-body XML writing below.
    boolean isRecurrence = false;
    ArrayList<MessageDefinition> amds = wo.getOutputMessageDefinitions();
    for (MessageDefinition md : amds) {
      ArrayList<FieldDefinition> afds = md.getFields();
      int cntLoop = 1;
      // For repeating definitions, cnt becomes the largest numeric suffix after the first "_@"
      // among keys starting with the definition id. For example, ".../price_@1" and ".../price_@3"
      // give 3. Non-numeric suffixes are skipped.
      if (md.isWorkflowOccurs()) {
        Iterator<String> ik = hm_vals.keySet().iterator();
        int cnt = -1;
        while (ik.hasNext()) {
          String k = ik.next();
          if (!k.startsWith(md.getId())) {
            continue;
          }
          int num_;
          int pos = -1;
          if ((pos = k.indexOf("_@")) > 0) {
            String num = k.substring(pos + 2).trim();
            num_ = -1;
            try {
              num_ = Integer.parseInt(num);
              if (num_ > cnt) {
                cnt = num_;
              }
            } catch (NumberFormatException nfe) {
            }
          }
        }
        // cntLoop starts at 1 and only grows, so it ends as the larger of 1 and the highest index
        // found.
        if (cnt > cntLoop) {
          cntLoop = cnt;
        }
      }
      if (cntLoop > 1) {
        isRecurrence = true;
      }
      // Runs from 0 to cntLoop inclusive; cntLoop 3 tries indices 0 to 3. A non-repeating
      // definition still makes two passes, putting the same plain key again, which the
      // LinkedHashMap keeps in its first position.
      for (int i = 0; i <= cntLoop; i++) {
        for (FieldDefinition fd : afds) {
          String key = null;
          String val = null;
          // The first alias, when present, replaces the field id in the key.
          if (fd.getAlias() != null && fd.getAlias().size() > 0) {
            key = md.getId() + "/" + fd.getAlias().get(0);
          } else {
            key = md.getId() + "/" + fd.getId();
          }
          String recurKey = key + "_@" + Integer.toString(i);
          // In recurrence mode the indexed key is preferred and the plain key is the fallback,
          // stored under its plain name. Otherwise the plain key is preferred, and finding only an
          // indexed key switches recurrence on from here onward.
          if (isRecurrence) {
            val = hm_vals.get(recurKey);
            if (val == null) {
              val = hm_vals.get(key);
            } else {
              key = recurKey;
            }
          } else {
            val = hm_vals.get(key);
            if (val == null) {
              val = hm_vals.get(recurKey);
              if (val != null) {
                key = recurKey;
                isRecurrence = true;
              }
            }
          }
          // The four fixed ids are matched case-insensitively and keep null values, which later
          // render as empty elements. Only the case-sensitive "message/body" prefix branch drops
          // nulls. Ids matching nothing are discarded. hm_outp gathers every kept entry for
          // logging.
          if (md.getId().equalsIgnoreCase("message/header")) {
            hm_head.put(key, val);
            hm_outp.put(key, val);
          } else if (md.getId().equalsIgnoreCase("message/body")) {
            hm_body.put(key, val);
            hm_outp.put(key, val);
          } else if (md.getId().equalsIgnoreCase("message/body/subBody")) {
            hm_bdys.put(key, val);
            hm_outp.put(key, val);
          } else if (md.getId().equalsIgnoreCase("message/error")) {
            hm_errd.put(key, val);
            hm_outp.put(key, val);
          } else if (md.getId().startsWith("message/body")) {
            if (val != null) {
              hm_oths.put(key, val);
              hm_outp.put(key, val);
            }
          }
        }
      }
    }

    // The element name is the workflow name up to its first "Service" plus "Response":
    // "CustomerService" gives getCustomerResponse. A name without "Service" makes n -1, and
    // substring then throws.
    int n = wfs.getWebWorkflowObject().getName().indexOf("Service");
    String ns = wfs.getWebWorkflowObject().getName().substring(0, n) + "Response";

    StringBuilder sb = new StringBuilder(65536);

    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
    sb.append("<soap:Body>");
    sb.append("<ns2:get" + ns + " xmlns:ns2=\"http://composites.services.soap.acme.example/\">");

    sb.append("<response>");

    // responseControl always carries host elapsed time and completion code, even when all other
    // sections are empty.
    sb.append("<responseControl>");
    sb.append("<sy_hselps>" + wfs.getHostElapsedTime() + "</sy_hselps>");
    sb.append("<sy_hscomp>" + wfs.getCompletionCode() + "</sy_hscomp>");
    sb.append("</responseControl>");

    // responseHeader is always written; with no header fields it is an empty pair of tags.
    sb.append("<responseHeader>");
    if (hm_head != null && hm_head.size() > 0) {

      Iterator<String> ikeys = hm_head.keySet().iterator();
      while (ikeys.hasNext()) {
        String k = ikeys.next();
        String v = hm_head.get(k);
        // Element names come from the whole map key via sanitizeCompositeNode. Values pass through
        // sanitizeXMLValue, and a null value becomes a self-closing element.
        String k_ = Sanitizer.sanitizeCompositeNode(k);
        if (v != null) {
          v = Sanitizer.sanitizeXMLValue(v);
          sb.append("<" + k_ + ">" + v + "</" + k_ + ">");
        } else {
          sb.append("<" + k_ + "/>");
        }
      }

    }
    sb.append("</responseHeader>");

    // responseBody is written only if one of the three body maps has an entry; sub-body fields get
    // their own responseSubBody wrapper inside it.
    if ((hm_body != null && hm_body.size() > 0) || (hm_bdys != null && hm_bdys.size() > 0)
        || (hm_oths != null && hm_oths.size() > 0)) {
      sb.append("<responseBody>");
      if (hm_body.size() > 0) {
        Iterator<String> ikeys = hm_body.keySet().iterator();
        while (ikeys.hasNext()) {
          String k = ikeys.next();
          String v = hm_body.get(k);
          String k_ = Sanitizer.sanitizeCompositeNode(k);
          if (v != null) {
            v = Sanitizer.sanitizeXMLValue(v);
            sb.append("<" + k_ + ">" + v + "</" + k_ + ">");
          } else {
            sb.append("<" + k_ + "/>");
          }
        }
      }
      if (hm_bdys != null && hm_bdys.size() > 0) {
        sb.append("<responseSubBody>");
        Iterator<String> ikeys = hm_bdys.keySet().iterator();
        while (ikeys.hasNext()) {
          String k = ikeys.next();
          String v = hm_bdys.get(k);
          String k_ = Sanitizer.sanitizeCompositeNode(k);
          if (v != null) {
            v = Sanitizer.sanitizeXMLValue(v);
            sb.append("<" + k_ + ">" + v + "</" + k_ + ">");
          } else {
            sb.append("<" + k_ + "/>");
          }
        }
        sb.append("</responseSubBody>");
      }
      // Grouping relies on insertion order, so consecutive keys with the same parent segment share
      // one node. The parent is the path segment before the last "/": "message/body/orders/total"
      // gives "orders".
      if (hm_oths != null && hm_oths.size() > 0) {

        /*
         * A node is written only if at least one of its fields has data (not blank and not "0"); otherwise the whole
         * node is left out. Fields without a value are tagged <tag/>.
         */
        String last_idx = null;
        String last_node = null;
        Iterator<String> ikeys = hm_oths.keySet().iterator();
        StringBuilder sb_others = null;
        boolean isNoData = true;
        while (ikeys.hasNext()) {

          String cur_key = ikeys.next();
          int pos_sep = cur_key.lastIndexOf("/");
          String node_name = cur_key.substring(cur_key.lastIndexOf("/", pos_sep - 1) + 1, pos_sep);
          String cur_val = hm_oths.get(cur_key);
          // In recurrence mode the index after the last "_@" is appended to the node name, so
          // ".../orders/total_@2" opens node "orders_@2", a separate node per occurrence. A
          // non-numeric suffix leaves the name unchanged.
          if (isRecurrence) {
            int idx_recur = -1;
            int pos_recur = cur_key.lastIndexOf("_@");
            if (pos_recur > 0) {
              String str_cur = cur_key.substring(pos_recur + 2);
              try {
                idx_recur = Integer.parseInt(str_cur);
                last_idx = Integer.toString(idx_recur);
                node_name = node_name + "_@" + last_idx;
              } catch (NumberFormatException nfe) {
              }
            }
          }
          // On a change of node, the previous buffer is closed and copied into the response only
          // if it held data; a fresh buffer then opens the new node.
          if (last_node == null || !node_name.equals(last_node)) {
            if (last_node != null) {
              sb_others.append("</" + Sanitizer.sanitizeCompositeNode(last_node) + ">");
              if (!isNoData) {
                sb.append(sb_others);
              }
            }
            isNoData = true;
            sb_others = new StringBuilder();
            sb_others.append("<" + Sanitizer.sanitizeNode(node_name) + ">");
            last_node = node_name;
          }
          String field_name = Sanitizer.sanitizeCompositeNode(cur_key);
          if (cur_val != null) {
            cur_val = Sanitizer.sanitizeXMLValue(cur_val);
            sb_others.append("<" + field_name + ">" + cur_val + "</" + field_name + ">");
          } else {
            sb_others.append("<" + field_name + "/>");
          }
          // A value counts as data only if it is non-null, non-blank and not exactly "0". An empty
          // string or "0" alone leaves the node marked empty.
          if (isNoData && cur_val != null && cur_val.trim().length() > 0 && !cur_val.equals("0")) {
            isNoData = false;
          }

        }

        // The final node is closed and flushed after the loop under the same data rule; last_node
        // stays null only if the map was empty.
        if (last_node != null) {
          sb_others.append("</" + Sanitizer.sanitizeCompositeNode(last_node) + ">");
          if (!isNoData) {
            sb.append(sb_others);
          }
        }

      }
      sb.append("</responseBody>");
    }

    // responseError appears only when error fields were collected.
    if (hm_errd != null && hm_errd.size() > 0) {
      sb.append("<responseError>");
      Iterator<String> ikeys = hm_errd.keySet().iterator();
      while (ikeys.hasNext()) {
        String k = ikeys.next();
        String v = hm_errd.get(k);
        String k_ = Sanitizer.sanitizeCompositeNode(k);
        if (v != null) {
          v = Sanitizer.sanitizeXMLValue(v);
          sb.append("<" + k_ + ">" + v + "</" + k_ + ">");
        } else {
          sb.append("<" + k_ + "/>");
        }
      }
      sb.append("</responseError>");
    }

    sb.append("</response>");

    sb.append("</ns2:get" + ns + ">");
    sb.append("</soap:Body>");
    sb.append("</soap:Envelope>");

    // Content-Length is taken from these bytes, so it matches the body actually sent rather than
    // the string length.
    byte[] bdata = StringTools.toByteArray(sb.toString());

    // Each header line carries its own CRLF terminator.
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Content-Type: text/xml\r\n");
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
    ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

    // The Connection header mirrors the request's keep-alive state, and the same flag goes to
    // ResponseHelper.
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (!isKeepAlive) {
      ahead.add("Connection: close\r\n");
    } else {
      ahead.add("Connection: keep-alive\r\n");
    }

    ahead.add("X-hselps: " + wfs.getHostElapsedTime() + "\r\n");
    ahead.add("X-hscomp: " + wfs.getCompletionCode() + "\r\n");

    // One group of headers per workflow control step, with the step index passed through
    // ensureSufficientZeros(2, ...) in each name. Elapsed time and completion code are always
    // added; response, hasmore, recordcount, searchmethod and error are added only when non-blank.
    for (int i = 0; i < wfs.getControl().size(); i++) {
      WorkFlowControl wfc = wfs.getControl().get(i);
      ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-hselps: " + wfc.getElapsed()
          + "\r\n");
      ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-hscomp: "
          + wfc.getCompletionCode() + "\r\n");

      String respcd = wfc.getResponse();
      if (respcd != null && respcd.trim().length() > 0) {
        ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-response: " + respcd + "\r\n");
      }

      String morerecord = wfc.getHasMore();
      if (morerecord != null && morerecord.trim().length() > 0) {
        ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-hasmore: " + morerecord + "\r\n");
      }
      String numberRecord = wfc.getRecordCount();
      if (numberRecord != null && numberRecord.trim().length() > 0) {
        ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-recordcount: " + numberRecord
            + "\r\n");
      }
      String searchMethod = wfc.getSearchMethod();
      if (searchMethod != null && searchMethod.trim().length() > 0) {
        ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-searchmethod: " + searchMethod
            + "\r\n");
      }
      String error = wfc.getError();
      if (error != null && error.trim().length() > 0) {
        ahead.add("X-" + StringTools.ensureSufficientZeros(2, Integer.toString(i)) + "-error: " + error + "\r\n");
      }
    }

    // HEAD is matched case-insensitively; a null method counts as not HEAD.
    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) {
      head = true;
    }

    // The response log carries the exact body bytes and hm_outp, the merged map of all kept output
    // fields.
    if (obean.getTransformLoggerQueue() != null) {
      TransformLogObject to = new TransformLogObject(obean.getEngineName(), obean.getWebServiceType(), "COMPOSITE",
          wfs.getWebWorkflowObject().getName(), wfs.getWebWorkflowObject().getMessageMapName(), null, true, false,
          wfs.getCompletionCode(), null, null, null, "UTF-8", bdata, hm_outp, wfs.getHTTPMessage().getRemoteIP(), wfs
              .getHTTPMessage().getRemotePort(), wfs.getHTTPMessage().getForwardedFor(), wfs.getHTTPMessage().getURI(),
          wfs.getHTTPMessage().getReference(), wfs.getHTTPMessage().getCounter(), wfs.getHTTPMessage().getNode(), wfs
              .getHTTPMessage().getRequestedWith(), -1, -1, null, null, null, wfs.getHostReference());
      obean.getTransformLoggerQueue().enqueue(to);
    }

    // Compression size and flag come from the bean; the body bytes are passed uncompressed.
    return ResponseHelper.getResponseWorkflow(ohttp, ahead, obean.getZIPSize(), obean.isGZIP(), isKeepAlive, head,
        bdata);

  }

  public static final ResponseObject getWorkflowWSDL(String exthost, WebWorkflowObject wo, HTTPMessage ohttp,
      boolean gzip, int gzipsize) throws Exception {

    ArrayList<MessageDefinition> amds_reqs = new ArrayList<MessageDefinition>();
    ArrayList<FieldDefinition> afds_head_in = new ArrayList<FieldDefinition>();
    // Input header fields are flattened into one list; every "message/body..." definition is
    // copied via cloneWSDL; other input definitions are ignored.
    for (MessageDefinition md : wo.getInputMessageDefinitions()) {
      if (md.getId().equalsIgnoreCase("message/header")) {
        afds_head_in.addAll(md.getFields());
      } else if (md.getId().startsWith("message/body")) {
        amds_reqs.add(md.cloneWSDL());
      }
    }

    ArrayList<MessageDefinition> amds_resp = new ArrayList<MessageDefinition>();
    ArrayList<FieldDefinition> afds_head_ou = new ArrayList<FieldDefinition>();
    ArrayList<FieldDefinition> afds_errd_ou = new ArrayList<FieldDefinition>();
    // Output definitions are split the same way, plus error fields. Because "message/error" does
    // not start with "message/body", the branch order causes no overlap.
    for (MessageDefinition md : wo.getOutputMessageDefinitions()) {
      if (md.getId().equalsIgnoreCase("message/header")) {
        afds_head_ou.addAll(md.getFields());
      } else if (md.getId().startsWith("message/body")) {
        amds_resp.add(md.cloneWSDL());
      } else if (md.getId().equalsIgnoreCase("message/error")) {
        afds_errd_ou.addAll(md.getFields());
      }
    }

    // Empty lists become null, and the ternaries below pass these values unchanged.
    if (afds_head_in.size() == 0) {
      afds_head_in = null;
    }
    if (afds_head_ou.size() == 0) {
      afds_head_ou = null;
    }
    if (afds_errd_ou.size() == 0) {
      afds_errd_ou = null;
    }

    // When exthost is given it replaces the request's host; the request URI is always appended to
    // form the service address.
    String wsdl = SOAPMBASEHelper.getWorkflowWSDL("composites.services.soap.acme.example/",
        wo.getName(), exthost == null ? ohttp.getHost() + ohttp.getURI() : exthost + ohttp.getURI(),
        afds_head_in != null ? afds_head_in : null, afds_head_ou != null ? afds_head_ou : null, amds_reqs, amds_resp, afds_errd_ou != null ? afds_errd_ou : null);

    byte[] bdata = StringTools.toByteArray(wsdl);

    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Content-Type: text/xml\r\n");
    // Unlike SOAP responses, which are sent with no-cache headers, the WSDL may be cached for an
    // hour.
    ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
    ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");

    // Keep-alive and HEAD handling match processSOAPResponse; compression settings come from the
    // caller's arguments.
    boolean isKeepAlive = ohttp.isKeepAlive();

    if (!isKeepAlive) {
      ahead.add("Connection: close\r\n");
    } else {
      ahead.add("Connection: keep-alive\r\n");
    }

    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) {
      head = true;
    }

    return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
  }

}
