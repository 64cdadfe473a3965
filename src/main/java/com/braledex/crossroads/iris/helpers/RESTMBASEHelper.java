/*
 * Turns REST HTTP calls into requests for an SLMBASEParser and turns back-end replies into
 * response wrappers. It also serves pages that describe a service. processRESTMBASE builds a
 * path-keyed value map from query parameters, the POST or PUT body and configured additional data,
 * then has the parser produce encoded request bytes, a field map, or both.
 * processRESTMBASEIteration rebuilds a request for more records from the bean's stored values, and
 * processRESTMBASEResponse decodes the reply and sets a completion status from the host response
 * prefix. The three page builders load the front definitions whose names end in I, O and R, and
 * render them as a form page, WADL XML or an HTML page with sample JSON.
 */
package com.braledex.crossroads.iris.helpers;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.RESTDefinition;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ResponseWrapper;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformRequest;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformResponse;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.WebCommonObjectImpl;
import com.braledex.crossroads.phoenix.common.JSONElement;
import com.braledex.crossroads.phoenix.common.JSONTools;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.JSONParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.TransformationResponseWrapper;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds only static helpers and keeps no state between calls. It inherits makeHTTPFormSubmit,
 * getWADL, getAllElementsXML and getAllElementsJSON from AbstractRESTHelper, and each call works
 * only on its arguments.
 */
public class RESTMBASEHelper extends AbstractRESTHelper {
    /**
     * Makes one pass over the string and replaces each of the five HTML-special characters with
     * its entity, copying every other character as is. A null input gives null. For example,
     * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. The pass is single, so the '&' of an entity it has
     * just written is never escaped again.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;

        // The extra 16 characters of capacity leave room for a few entity expansions before the
        // builder has to grow.
        StringBuilder out = new StringBuilder(s.length() + 16);

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }

        return out.toString();
    }

    /**
     * Requires obean.getParser() to be an SLMBASEParser, or the cast throws ClassCastException.
     * Values land in hmap in this order: query string, then body, then additional data. A body
     * leaf with the same key replaces a query value, while additional data only fills keys that
     * are still absent. The returned wrapper carries the "__" system values, the path map, and,
     * depending on mode, the encoded bytes, the field map or both, along with the occurs count and
     * timing.
     */
    public static final RequestWrapper processRESTMBASE(BeanTransformRequest obean) throws Exception {
        long start = System.currentTimeMillis();

        SLMBASEParser parser = (SLMBASEParser)obean.getParser();

        HTTPMessage ohttp = obean.getHttpMessage();

        // Get the URI parameters first, values set here can be overwritten.
        HashMap<String, String> hmap = new HashMap<String, String>();
        // Holds parameters whose names start with "__" under their raw names. They never reach the
        // parser and are passed through in the RequestWrapper.
        HashMap<String, String> hsys = new HashMap<String, String>();
        // Maps each repeated "." parameter name to the last index it was given, so that every
        // repeat gets the next _@n suffix.
        HashMap<String, Integer> hkey = new HashMap<String, Integer>();
        // Highest repeat index seen over all "." parameters. It stays -1 when there are none and 0
        // when no name repeats.
        int highoccurs = -1;
        // Becomes true only for an application/octet-stream body with non-null data. It then
        // selects the decode, merge and re-encode branch below.
        boolean isFixedLength = false;
        byte[] bdata = null;

        // Parse query strings now
        String uri_ = ohttp.getParameters();

        // A null or empty query string skips this block. The string is split on "&" into pairs,
        // and each pair is split on "=" into parallel name and value lists.
        if (uri_ != null && uri_.length() > 0) {
            ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
            PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
            ArrayList<String> afields_ = paired.getFields();
            ArrayList<String> avalues_ = paired.getValues();

            for (int n = 0; n < afields_.size(); n++) {
                String key = afields_.get(n);
                String val = avalues_.get(n);

                // When sanitizing fails, the raw value is kept.
                try { val = Sanitizer.sanitizeHTTPValue(val, "UTF-8"); } catch (Exception ex) { }

                // Prefixes are checked in this order because "__x" also starts with "_". "__" keys
                // go to hsys, "_" keys go under the root header node, "." keys become indexed
                // entries under the body sub-node, and all others go under the root body node.
                // Parameters with a null name are dropped.
                if (key != null) {
                    if (key.startsWith("__"))
                        hsys.put(key, val);
                    else if (key.startsWith("_"))
                        hmap.put(new StringBuilder().append(parser.getRootHeaderNode()).append("/").append(key.substring(0x1).trim()).toString(), val);
                    else if (key.startsWith(".")) {
                        // Track repeated entries
                        String keyx = key.substring(0x1);

                        int nn = 0;
                        // The entry is removed and then put back with the incremented index. The
                        // first use of a name gets 0 and each repeat gets one more.
                        Integer ii = hkey.remove(keyx);

                        if (ii != null) {
                            nn = ii;
                            nn++;
                        }

                        // Example: ".item=a&.item=b" stores a at <sub-node>/item_@0 and b at
                        // <sub-node>/item_@1, and leaves highoccurs at 1.
                        hkey.put(keyx, nn);

                        // The name is trimmed before the _@n suffix is added, so " item" and
                        // "item" share one counter only if they also match untrimmed in hkey.
                        hmap.put(new StringBuilder().append(parser.getRootBodySubNode()).append("/").append(keyx.trim()).append("_@").append(Integer.toString(nn)).toString(), val);

                        if (nn > highoccurs)
                            highoccurs = nn;
                    }
                    else
                        hmap.put(new StringBuilder().append(parser.getRootBodyNode()).append("/").append(key.trim()).toString(), val);
                }
            }
        }

        // Update body if method is POST or PUT
        String method = ohttp.getMethod();

        // A body is read only for POST and PUT, and the method name is compared without regard to
        // case. For any other method, any body data is ignored and only the query string and
        // additional data count.
        if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
            String typ = ohttp.getContentType();

            // The content type is matched by suffix, so both application/xml and text/xml select
            // the XML path, and any type ending in json selects the JSON path. Leaf keys returned
            // by the helper replace query values under the same key.
            if (typ.endsWith("xml")) {
                XMLParser xmlp = new XMLParser(obean.getHttpMessage().getData());
                XMLElement eRoot = xmlp.getRootElement();

                // Get all leaves into hashmap
                hmap.putAll(getAllElementsXML(eRoot));
            }
            else if (typ.endsWith("json")) {
                JSONParser jsonp = new JSONParser(obean.getHttpMessage().getData());
                JSONElement eRoot = jsonp.getRootElement();

                // Get all leaves into hashmap
                hmap.putAll(getAllElementsJSON(eRoot));
            }
            else if (typ.equalsIgnoreCase("application/x-www-form-urlencoded")) {
                // The form body is split on "&" and then on "=". A token that doesn't split into
                // exactly two parts is dropped. Unlike query values, a sanitize failure here is
                // not caught and propagates to the caller.
                String data_ = StringTools.toString(obean.getHttpMessage().getData());

                String[] tokens = StringTools.tokenize(data_, "&");

                for (String token : tokens) {
                    String[] tokenized = StringTools.tokenize(token, "=");

                    if (tokenized.length == 2) {
                        String val = Sanitizer.sanitizeHTTPValue(tokenized[1], "UTF-8");
                        hmap.put(new StringBuilder().append(parser.getRootBodyNode()).append("/").append(tokenized[0]).toString(), val);
                    }
                }
            }
            else if (typ.equalsIgnoreCase("application/octet-stream")) {
                // Octets only
                bdata = ohttp.getData();

                if (bdata != null)
                    isFixedLength = true;
            }
        }

        /* Add additional headers and parameters */
        ArrayList<AdditionalDataObject> woaadds = obean.getWebCommonObject().getAdditionalData();

        // A source of "X-Reference" or "X-Count" (in any case) reads the message reference or
        // counter. Any other source names the HTTP header to copy.
        for (AdditionalDataObject add : woaadds) {
            if (!hmap.containsKey(add.getName())) {
                if (add.getValue() != null)
                    hmap.put(add.getName(), add.getValue());
                else if (add.getSource() != null) {
                    // Get reserved value
                    if (add.getSource().equalsIgnoreCase("X-Reference"))
                        hmap.put(add.getName(), ohttp.getReference());
                    else if (add.getSource().equalsIgnoreCase("X-Count"))
                        hmap.put(add.getName(), ohttp.getCounter());
                    else
                        hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
                }
            }
        }

        // Entries from the bean follow the same rules. Because they run second, they only fill
        // names that the web common object entries left unset.
        for (AdditionalDataObject add : obean.getAdditionalData()) {
            if (!hmap.containsKey(add.getName())) {
                if (add.getValue() != null)
                    hmap.put(add.getName(), add.getValue());
                else if (add.getSource() != null) {
                    // Get reserved value
                    if (add.getSource().equalsIgnoreCase("X-Reference"))
                        hmap.put(add.getName(), ohttp.getReference());
                    else if (add.getSource().equalsIgnoreCase("X-Count"))
                        hmap.put(add.getName(), ohttp.getCounter());
                    else
                        hmap.put(add.getName(), ohttp.getHeader(add.getSource()));
                }
            }
        }

        int recordCount = 0;

        // The occurs node is set only when some "." name repeated, and it stores the count, not
        // the last index. For example, highoccurs 1 gives "2". Since this put comes last, it
        // replaces any occurs value supplied by the body or by additional data.
        if (highoccurs > 0)
            hmap.put(parser.getOccursNode(), Integer.toString((highoccurs + 1)));

        byte[] bout = null;
        HashMap<String, String> hout = null;
        String cp_in = null;
        String cp_ou = null;

        // There are three outcomes. In byte mode without an octet body, hmap is encoded to bytes.
        // With an octet body, the bytes are decoded to a map, merged with hmap and re-encoded;
        // this branch runs even in hash-map mode. In hash-map mode without an octet body, only a
        // field map is built and bout stays null.
        if (!obean.isHashMap() && !isFixedLength) {
            bout = parser.getRequest(hmap, obean.getWebCommonObject().getMessageMapName(), obean.getWebCommonObject().getName(), true);
        }
        else if (isFixedLength) {
            hout = parser.getRequestHashMap(bdata, obean.getWebCommonObject().getMessageMapName(), obean.getWebCommonObject().getName(), true);

            // Swap in values where applicable
            Iterator<String> ikeys = hmap.keySet().iterator();

            // Each hmap key is merged into the decoded map. The hmap value replaces the decoded
            // one when the decoded value is missing, blank, or parses as integer zero. Example: a
            // decoded "0007" or "ABC" is kept, while "000" or "   " is replaced. Keys that appear
            // only in hmap are added.
            while (ikeys.hasNext()) {
                String k = ikeys.next();
                String v = hout.get(k);

                if (v == null)
                    hout.put(k, hmap.get(k));
                else if (v != null && v.trim().length() == 0)
                    hout.put(k, hmap.get(k));
                else if (v != null) {
                    // Check for zero (vs. space)
                    try {
                        // Non-numeric text makes parseInt throw. The exception is swallowed, so
                        // that decoded value is kept.
                        int n = Integer.parseInt(v);

                        if (n == 0)
                            hout.put(k, hmap.get(k));
                    }
                    catch (Exception ex) { }
                }
            }

            bout = parser.getRequest(hout, obean.getWebCommonObject().getMessageMapName(), obean.getWebCommonObject().getName(), true);

            // Code pages recorded in the log entry
            cp_in = "Cp037";
            // Only this branch records code pages, so the log shows Cp037 for octet requests and
            // null for the others.
            cp_ou = "Cp037";
        }
        else {
            hout = parser.getRequestHashMap(hmap, obean.getWebCommonObject().getMessageMapName(), obean.getWebCommonObject().getName(), true);
        }

        // The count comes from the occurs node, so it reflects the value set from highoccurs or
        // any value supplied under that key. A missing or non-numeric value leaves recordCount at
        // 0.
        String recordCount_ = hmap.get(parser.getOccursNode());

        if (recordCount_ != null) {
            try { recordCount = Integer.parseInt(recordCount_); } catch (Exception ex) {}
        }

        // Logging
        if (obean.getTransformLoggerQueue() != null) {
            // The logged input is the raw body when one exists, otherwise the query string as
            // bytes. It stays null when there is neither.
            byte[] binp = null;

            if (obean.getHttpMessage().getData() != null)
                binp = obean.getHttpMessage().getData();
            else if (ohttp.getParameters() != null)
                binp = StringTools.toByteArray(ohttp.getParameters());

            // The two false flags and the -1 TCP times are fixed for requests. The response method
            // fills the matching slots with real values.
            TransformLogObject to = new TransformLogObject(obean.getEngineName(), obean.getWebServiceType(), "MBASE", obean.getWebCommonObject().getName(), obean.getWebCommonObject().getMessageMapName(), null, false, false, null,
                                                            cp_in, binp, hmap, cp_ou, bout, hout,
                                                            obean.getRemoteIP(), obean.getRemotePort(), obean.getForwardedFor(), obean.getURI(), obean.getReference(), obean.getCounter(), obean.getNode(), obean.getRequestedWith(), -1L, -1L, null, null, null, null);
            obean.getTransformLoggerQueue().enqueue(to);
        }

        long end = System.currentTimeMillis();

        // An empty search key marks this as a first request. processRESTMBASEIteration passes the
        // bean's search key in the same position.
        return new RequestWrapper(hsys, hmap, obean.getWebCommonObject().getMessageMapName(), obean.getWebCommonObject().getName(), "",
                                  obean.getRequestedWith(), obean.getMaxRequestAllowed(), obean.getCorrelationId(), obean.getMessageId(), obean.getMessageSequence(),
                                  bout, hout, recordCount, start, end, obean.getWebCommonObject().getRequestIDTree(), obean.getWebCommonObject().getResponseIDTree());

    }

    /**
     * Builds the follow-up request for more records. It starts from the bean's data values, sets
     * the more-records flag, search key and occurs count, and encodes them unless hash-map mode is
     * on. No field map is built, so hout is null in both modes, and in hash-map mode bout is null
     * too. The occurs count doubles as the wrapper's record count.
     */
    public static final RequestWrapper processRESTMBASEIteration(BeanTransformRequest obean) throws Exception {
        long start = System.currentTimeMillis();

        SLMBASEParser parser = (SLMBASEParser)obean.getParser();

        // Go with what we have
        HashMap<String, String> hmap_ = new HashMap<String, String>();
        // The values are copied into a new map, so the puts below never change the bean's own map.
        hmap_.putAll(obean.getDataValues());

        // Example: 50 records with 20 search records gives an occurs value of 30. The difference
        // is used as computed.
        int nrec = (obean.getRecordsCount() - obean.getSearchRecordsCount());

        // Set search values
        hmap_.put(parser.getMoreRecordNode(), "Y");
        // These three puts replace any value under the same keys taken from the bean's data
        // values.
        hmap_.put(parser.getSearchKey(), obean.getSearchKey());
        hmap_.put(parser.getOccursNode(), Integer.toString(nrec));

        byte[] bout = null;
        HashMap<String, String> hout = null;

        if (!obean.isHashMap())
            bout = parser.getRequest(hmap_, obean.getMessageMap(), obean.getServiceName(), true);

        // Logging
        if (obean.getTransformLoggerQueue() != null) {
            TransformLogObject to = new TransformLogObject(obean.getEngineName(), obean.getWebServiceType(), "MBASE", obean.getServiceName(), obean.getMessageMap(), null, false, false, null,
                                                            null, null, hmap_, null, bout, hout,
                                                            obean.getRemoteIP(), obean.getRemotePort(), obean.getForwardedFor(), obean.getURI(), obean.getReference(), obean.getCounter(), obean.getNode(), obean.getRequestedWith(), -1L, -1L, null, null, null, null);
            obean.getTransformLoggerQueue().enqueue(to);
        }

        long end = System.currentTimeMillis();

        return new RequestWrapper(obean.getSystemValues(), hmap_, obean.getMessageMap(), obean.getServiceName(), obean.getSearchKey(),
                                  obean.getRequestedWith(), obean.getMaxRequestAllowed(), obean.getCorrelationId(), obean.getMessageId(), obean.getMessageSequence(),
                                  bout, hout, nrec, start, end, obean.getRequestIDTree(), obean.getResponseIDTree());

    }

    /**
     * Requires an SLMBASEParser from the bean. "__alias" defaults to "Y", and only "N" (any case)
     * turns the alias flag off; "__etp" is passed through and may be null. The decode path depends
     * on hash-map mode and on the preferred type "mbase". The completion status is then set on the
     * bean from the host response prefix, and the result pairs the log entry, which may be null,
     * with the transformation wrapper and timing.
     */
    public static final ResponseWrapper processRESTMBASEResponse(BeanTransformResponse obean) throws Exception {
        long start = System.currentTimeMillis();

        SLMBASEParser parser = (SLMBASEParser)obean.getParser();

        boolean isFixedLength = false;
        TransformationResponseWrapper tw = null;
        String messageMapName = obean.getMessageMap();
        String serviceMapName = obean.getServiceName();
        String cp_in = null;
        String cp_ou = null;

        // Alias
        HashMap<String, String> hsys = obean.getSystemValues();

        String alias_ = hsys.get("__alias");

        if (alias_ == null)
            alias_ = "Y";

        String etp_ = hsys.get("__etp");

        // In byte mode, preferred "mbase" (any case) decodes as fixed with Cp037 for both
        // directions. Any other preferred type is decoded under its own name with UTF-8.
        if (!obean.isHashMap()) {
            String type_ = obean.getPreferred();
            String ccsid_ = "UTF-8";

            if (obean.getPreferred().equalsIgnoreCase("mbase")) {
                type_ = "fixed";
                ccsid_ = "Cp037";
            }

            tw = parser.getResponseWrapper(obean.isTimeout(), obean.getData(), true, messageMapName, serviceMapName, type_, etp_, !alias_.equalsIgnoreCase("N"), ccsid_);
            cp_in = ccsid_;
            cp_ou = ccsid_;
        }
        else if (obean.getHashMap() != null && obean.getHashMap().size() > 0) {
            String type_ = null;
            boolean nofilter_ = false;
            String ccsid_ = null;

            if (obean.getPreferred().equalsIgnoreCase("mbase")) {
                type_ = "fixed";
                nofilter_ = true;
                ccsid_ = "Cp037";
            }
            else {
                type_ = obean.getPreferred();
                nofilter_ = false;
                ccsid_ = null;
            }

            tw = parser.getResponseWrapperHashMap(obean.getHashMap(), true, messageMapName, serviceMapName, type_, etp_, !alias_.equalsIgnoreCase("N"), nofilter_, ccsid_);
            cp_ou = ccsid_;
        }
        else {
            // This covers hash-map mode with a null or empty map. It decodes the byte data
            // instead, with null data replaced by an empty array, and marks the result as fixed
            // length.
            tw = parser.getResponseWrapper(obean.isTimeout(), (obean.getData() == null ? new byte[0] : obean.getData()), true, messageMapName, serviceMapName, obean.getPreferred(), etp_, !alias_.equalsIgnoreCase("N"), "UTF-8");

            isFixedLength = true;
        }

        // For that last path, the decoded data in the wrapper is replaced by the bean's raw bytes,
        // typed "binary". The log entry then omits the wrapper data.
        if (isFixedLength) {
            tw.setData(obean.getData());
            tw.setDataType("binary");
        }

        // The status is set only when there was no timeout, and the first matching prefix decides
        // it. Example: ".DSP0012 ..." gives "T" and sets the DSP timeout flag. ".DPC9992 ..." also
        // gives "T" but leaves that flag alone. A response starting "/" gives "C", and any
        // unmatched text gives "R". On a timeout the status is left unchanged.
        if (!obean.isTimeout()) {
            if (tw.getHostResponse().startsWith("/"))
                obean.setCompletionStatus("C");
            else if (tw.getHostResponse().startsWith(".DSP0003") || tw.getHostResponse().startsWith(".DSP0012")) {
                obean.setCompletionStatus("T");
                obean.setDSPTimeout(true);
            }
            else if (tw.getHostResponse().startsWith(".DSP9991") || tw.getHostResponse().startsWith(".DPC9991"))
                obean.setCompletionStatus("E");
            else if (tw.getHostResponse().startsWith(".DSP9992") || tw.getHostResponse().startsWith(".DPC9992"))
                obean.setCompletionStatus("T");
            else
                obean.setCompletionStatus("R");
        }

        // Logging
        TransformLogObject to = null;

        // When there is no logger queue, the entry stays null and ResponseWrapper receives null.
        if (obean.getTransformLoggerQueue() != null) {
            // The true flag and the real timeout flag, status and TCP read and write times
            // distinguish response entries from request entries. Input and output definitions come
            // from the wrapper.
            to = new TransformLogObject(obean.getEngineName(), obean.getWebServiceType(), "MBASE", obean.getServiceName(), obean.getMessageMap(), obean.getOverrideServiceObjectName(), true, obean.isTimeout(), obean.getCompletionStatus(),
                                                            cp_in, obean.getData(), obean.getHashMap(), cp_ou, tw == null ? null : (isFixedLength ? null : tw.getData()), null,
                                                            obean.getRemoteIP(), obean.getRemotePort(), obean.getForwardedFor(), obean.getURI(), obean.getReference(), obean.getCounter(), obean.getNode(), obean.getRequestedWith(), obean.getTCPWriteTime(), obean.getTCPReadTime(), null, tw == null ? null : tw.getInputDefinition(), tw == null ? null : tw.getOutputDefinition(), null);
            obean.getTransformLoggerQueue().enqueue(to);
        }

        long end = System.currentTimeMillis();

        ResponseWrapper ow = new ResponseWrapper(to, tw, start, end);

        return ow;
    }

    /**
     * Each front definition name is built by appending I, O or R to the service name and to the
     * message map name. For example, service ACCT with map M1 loads ACCTI/M1I, ACCTO/M1O and
     * ACCTR/M1R. Only the first definition of each array supplies fields, and an empty array gives
     * null. req1 is always null, so the second request slot is passed as null. The result is a GET
     * form submit built by makeHTTPFormSubmit.
     */
    public static final ResponseObject getMBASEForm(SLMBASEParser parser, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception {
        MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
        MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();

        DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("I").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("I").toString(), null, null, 0, 0, true);
        MessageDefinition req0[] = dw_req0.getMessageDefinitions();
        MessageDefinition req1[] = null;

        DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("O").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("O").toString(), null, null, 0, 0, true);
        MessageDefinition rsp0[] = dw_rsp0.getMessageDefinitions();

        DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("R").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("R").toString(), null, null, 0, 0, true);
        MessageDefinition rsp1[] = dw_rsp1.getMessageDefinitions();

        MessageDefinition apperr = parser.getFrontErrorFormat();

        String uri = ohttp.getURI();
        String res_base = ohttp.getHost();
        if (!res_base.endsWith("/"))
            res_base = new StringBuilder().append(res_base).append("/").toString();
        String res_path = uri;

        return makeHTTPFormSubmit(ohttp, new RESTDefinition("GET",
                                                        wo.getName(),
                                                        prefer,
                                                        hdrin == null ? null : hdrin.getFields(),
                                                        hdrout == null ? null : hdrout.getFields(),
                                                        req0 == null || req0.length <= 0 ? null : req0[0].getFields(),
                                                        req1 == null || req1.length <= 0 ? null : req1[0].getFields(),
                                                        rsp0 == null || rsp0.length <= 0 ? null : rsp0[0].getFields(),
                                                        rsp1 == null || rsp1.length <= 0 ? null : rsp1[0].getFields(),
                                                        apperr == null ? null : apperr.getFields()), res_path, "GET", gzip, gzipsize);
    }

    /**
     * Loads the same header, I, O, R and error definitions as getMBASEForm and renders them
     * through getWADL as XML. The base URL is exthost when one is given, otherwise the request
     * host, and it always ends in "/". The response carries a one-hour cache header and a
     * Connection header that follows the request's keep-alive state.
     */
    public static final ResponseObject getMBASEWADL(String exthost, SLMBASEParser parser, RoutingObject route, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception {
        MessageDefinition hdrin = parser.getFrontHeaderFormatInput();
        MessageDefinition hdrout = parser.getFrontHeaderFormatOutput();

        DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("I").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("I").toString(), null, null, 0, 0, true);
        MessageDefinition req0[] = dw_req0.getMessageDefinitions();
        MessageDefinition req1[] = null;

        DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("O").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("O").toString(), null, null, 0, 0, true);
        MessageDefinition rsp0[] = dw_rsp0.getMessageDefinitions();

        DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("R").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("R").toString(), null, null, 0, 0, true);
        MessageDefinition rsp1[] = dw_rsp1.getMessageDefinitions();

        MessageDefinition apperr = parser.getFrontErrorFormat();

        String uri = ohttp.getURI();
        String res_base = (exthost == null ? ohttp.getHost() : exthost);
        if (!res_base.endsWith("/"))
            res_base = new StringBuilder().append(res_base).append("/").toString();
        String res_path = uri;

        String wadl = getWADL("mbase.services.rest.gateway.example/", res_base, res_path, new RESTDefinition("GET",
                                                                                                                    wo.getName(),
                                                                                                                    prefer,
                                                                                                                    hdrin == null ? null : hdrin.getFields(),
                                                                                                                    hdrout == null ? null : hdrout.getFields(),
                                                                                                                    req0 == null || req0.length <= 0 ? null : req0[0].getFields(),
                                                                                                                    req1 == null || req1.length <= 0 ? null : req1[0].getFields(),
                                                                                                                    rsp0 == null || rsp0.length <= 0 ? null : rsp0[0].getFields(),
                                                                                                                    rsp1 == null || rsp1.length <= 0 ? null : rsp1[0].getFields(),
                                                                                                                    apperr == null ? null : apperr.getFields()));

        byte[] bdata = StringTools.toByteArray(wadl);
        ArrayList<String> ahead = new ArrayList<String>(20);
        ahead.add("HTTP/1.1 200 OK\r\n");
        ahead.add("Server: scc\r\n");
        ahead.add("Content-Type: text/xml\r\n");
        ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
        // Content-Length counts the encoded bytes, not the characters of the WADL string, so it
        // stays correct for multi-byte text.
        ahead.add(new StringBuilder().append("Content-Length: ").append(Integer.toString(bdata.length)).append("\r\n").toString());

        boolean isKeepAlive = ohttp.isKeepAlive();

        if (!isKeepAlive)
            ahead.add("Connection: close\r\n");
        else
            ahead.add("Connection: keep-alive\r\n");

        String method = ohttp.getMethod();
        boolean head = false;
        // The HEAD flag is passed to ResponseHelper together with the body bytes, and
        // Content-Length still reflects the full body.
        if (method != null && method.equalsIgnoreCase("HEAD"))
            head = true;

        return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
    }

    public static final ResponseObject getMBASEDocument(String exthost, SLMBASEParser parser, RoutingObject route, WebCommonObjectImpl wo, HTTPMessage ohttp, String prefer, boolean gzip, int gzipsize) throws Exception {
        DefinitionWrapper dw_req0 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("I").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("I").toString(), null, null, 0, 0, true);
        MessageDefinition req0[] = dw_req0.getMessageDefinitions();

        DefinitionWrapper dw_rsp0 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("O").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("O").toString(), null, null, 0, 0, true);
        MessageDefinition rsp0[] = dw_rsp0.getMessageDefinitions();

        DefinitionWrapper dw_rsp1 = parser.loadFrontMessageDefinition(new StringBuilder().append(wo.getName()).append("R").toString(),
                                                                       new StringBuilder().append(wo.getMessageMapName()).append("R").toString(), null, null, 0, 0, true);
        MessageDefinition rsp1[] = dw_rsp1.getMessageDefinitions();

        String uri = ohttp.getURI();
        String res_base = (exthost == null ? ohttp.getHost() : exthost);
        String res_path = uri;

        StringBuilder sb = new StringBuilder();

        sb.append("<html>");
        sb.append("<head>");
        sb.append(new StringBuilder().append("<title>").append(wo.getName()).append("</title>").toString());
        sb.append("<link rel=\"stylesheet\" href=\"/font-awesome/css/font-awesome.min.css\">");
        sb.append("<style type=\"text/css\">");
        sb.append("#tbl-div {width: 60%; margin: 40px auto; font-family: 'Helvetica', 'Helvetica', Arial; font-size: 12px; color: #000000; }");
        sb.append("table {*border-collapse: collapse; /* IE7 and lower */ border-spacing: 0; width: 80%; box-shadow: 5px 5px 5px #888888; -moz-border-radius: 0px 0px 0px 0px; -webkit-border: 0px 0px 0px 0px; font-family: 'Helvetica', 'Helvetica', Arial; font-size: 12px;}");
        sb.append("thead { background-color: #B6ECFF; }");
        sb.append("tr:nth-of-type(even) { background: #F4F8FA; }");
        sb.append("th { background: #4F80B0; color: white; font-weight: bold; }");
        sb.append("td, th { padding: 6px; border: 1px solid #ccc; text-align: left; }");
        sb.append("</style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("<div class=\"tbl-div\">");
        sb.append(new StringBuilder().append("<h2>").append(wo.getName()).append("</h2>").toString());

        sb.append("<b>Endpoint:</b><br/>");
        sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\"><tr><td bgcolor=\"#F4F8FA\">");
        sb.append(new StringBuilder().append("<b>POST</b> http://").append(escapeHtml(res_base)).append(escapeHtml(res_path)).append("<br/>").toString());
        sb.append("</td></tr></table>");
        sb.append("<br/>");

        sb.append("<b>Request Format:</b><br/>");
        sb.append("<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\">");
        sb.append("<tr>");
        sb.append("<th>Field Name</th>");
        sb.append("<th>Size</th>");
        sb.append("<th>Data Type</th>");
        sb.append("<th>Description</th>");
        sb.append("<th>Default Value</th>");
        sb.append("</tr>");

        for (MessageDefinition rq : req0) {
            ArrayList<FieldDefinition> afds = rq.getFields();

            for (FieldDefinition fd : afds) {
                sb.append("<tr>");
                sb.append("<td>");
                sb.append(new StringBuilder().append("message/body/").append(fd.getId()).append("<br/>").toString());
                sb.append("</td>");
                sb.append("<td>");
                sb.append("<center>");
                sb.append(new StringBuilder().append(fd.getSize()).append("<br/>").toString());
                sb.append("</center>");
                sb.append("</td>");
                sb.append("<td>");
                sb.append("<center>");
                // The data type label comes from AbstractSOAPHelper.getType using the field's type
                // code, length and decimal count.
                sb.append(new StringBuilder().append(AbstractSOAPHelper.getType(fd.getType(), fd.getLength(), fd.getDecimal())).append("<br/>").toString());
                sb.append("</center>");
                sb.append("</td>");
                sb.append("<td>");
                sb.append(new StringBuilder().append(fd.getDescription()).append("<br/>").toString());
                sb.append("</td>");
                sb.append("<td>");
                // A field with no default value gets an empty cell rather than "null".
                sb.append(fd.getDefaultValue() == null ? "" : new StringBuilder().append(fd.getDefaultValue()).append("<br/>").toString());
                sb.append("</td>");
                sb.append("</tr>");
            }
        }

        sb.append("</table>");
        sb.append("<br/>");

        sb.append("<b>Response Format:</b><br/>");
        sb.append("<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\">");
        sb.append("<tr>");
        sb.append("<th>Field Name</th>");
        sb.append("<th>Size</th>");
        sb.append("<th>Data Type</th>");
        sb.append("<th>Description</th>");
        sb.append("<th>Default Value</th>");
        sb.append("</tr>");

        for (MessageDefinition rs : rsp0) {
            ArrayList<FieldDefinition> afds = rs.getFields();

            for (FieldDefinition fd : afds) {
                sb.append("<tr>");
                sb.append("<td>");
                sb.append(new StringBuilder().append("message/body/").append(fd.getId()).append("<br/>").toString());
                sb.append("</td>");
                sb.append("<td>");
                sb.append("<center>");
                sb.append(new StringBuilder().append(fd.getSize()).append("<br/>").toString());
                sb.append("</center>");
                sb.append("</td>");
                sb.append("<td>");
                sb.append("<center>");
                sb.append(new StringBuilder().append(AbstractSOAPHelper.getType(fd.getType(), fd.getLength(), fd.getDecimal())).append("<br/>").toString());
                sb.append("</center>");
                sb.append("</td>");
                sb.append("<td>");
                sb.append(new StringBuilder().append(fd.getDescription()).append("<br/>").toString());
                sb.append("</td>");
                sb.append("<td>");
                sb.append(fd.getDefaultValue() == null ? "" : new StringBuilder().append(fd.getDefaultValue()).append("<br/>").toString());
                sb.append("</td>");
                sb.append("</tr>");
            }
        }

        // R rows extend the same response table. They are named under message/body/ when there is
        // no O definition or its first one has no fields, and otherwise under
        // message/body/subBody/. This matches where the sample response nests them.
        if (rsp1 != null) {
            for (MessageDefinition rs : rsp1) {
                ArrayList<FieldDefinition> afds = rs.getFields();

                for (FieldDefinition fd : afds) {
                    sb.append("<tr>");
                    sb.append("<td>");
                    if (rsp0.length == 0 || rsp0[0].getFields().size() == 0)
                        sb.append(new StringBuilder().append("message/body/").append(fd.getId()).append("<br/>").toString());
                    else
                        sb.append(new StringBuilder().append("message/body/subBody/").append(fd.getId()).append("<br/>").toString());
                    sb.append("</td>");
                    sb.append("<td>");
                    sb.append("<center>");
                    sb.append(new StringBuilder().append(fd.getSize()).append("<br/>").toString());
                    sb.append("</center>");
                    sb.append("</td>");
                    sb.append("<td>");
                    sb.append("<center>");
                    sb.append(new StringBuilder().append(AbstractSOAPHelper.getType(fd.getType(), fd.getLength(), fd.getDecimal())).append("<br/>").toString());
                    sb.append("</center>");
                    sb.append("</td>");
                    sb.append("<td>");
                    sb.append(new StringBuilder().append(fd.getDescription()).append("<br/>").toString());
                    sb.append("</td>");
                    sb.append("<td>");
                    sb.append(fd.getDefaultValue() == null ? "" : new StringBuilder().append(fd.getDefaultValue()).append("<br/>").toString());
                    sb.append("</td>");
                    sb.append("</tr>");
                }
            }
        }

        sb.append("</table>");
        sb.append("<br/>");

        sb.append("<b>Sample Request:</b><br/>");
        sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\"><tr><td bgcolor=\"#F4F8FA\">");
        sb.append("<pre>");

        // The sample request is nested as message and then body, and the four close calls below
        // mirror these four opens in reverse order.
        JSONTools json_req = new JSONTools();
        json_req.openGroup();
        json_req.openDataGroup("message");
        json_req.openGroup();
        json_req.openGroup("body");

        for (MessageDefinition rq : req0) {
            // The last-element flag is true only for the final field of each definition.
            for (int i = 0; i < rq.getFields().size(); i++) {
                FieldDefinition fd = rq.getFields().get(i);

                // Type codes from 21 up are shown as strings
                if (fd.getType() >= 21)
                    json_req.appendPair(fd.getId(), "", i + 1 >= rq.getFields().size());
                else if (fd.getDecimal() > 0)
                    json_req.appendPairDecimal(fd.getId(), new StringBuilder().append("0.").append("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, fd.getDecimal())).toString(), i + 1 >= rq.getFields().size());
                else
                    json_req.appendPair(fd.getId(), 0, i + 1 >= rq.getFields().size());
            }
        }

        json_req.closeGroup(true);
        json_req.closeGroup(true);
        json_req.closeDataGroup(true);
        json_req.closeGroup(true);

        String sdata_req = json_req.getString();

        sb.append(sdata_req);
        sb.append("</pre>");
        sb.append("</td></tr></table>");
        sb.append("<br/>");

        sb.append("<b>Sample Response:</b><br/>");
        sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\"><tr><td bgcolor=\"#F4F8FA\">");
        sb.append("<pre>");

        JSONTools json_resp = new JSONTools();
        json_resp.openGroup();
        json_resp.openDataGroup("message");
        json_resp.openGroup();

        // When R definitions exist and the first O definition has fields, body is opened as a
        // plain group so it can hold the O fields and then subBody. In every other case body is
        // opened as a data group.
        if (rsp1 != null && 0 != rsp1.length) {
            // Do we have a body tag?
            if (0 != rsp0.length && rsp0[0].getFields().size() != 0)
                json_resp.openGroup("body");
            else
                json_resp.openDataGroup("body");
        }
        else
            json_resp.openDataGroup("body");

        // Without R definitions, each O definition is wrapped in its own group, and only the final
        // group is closed with the last flag. With R definitions present, the O fields share the
        // body group.
        for (int j = 0; j < rsp0.length; j++) {
            MessageDefinition rs = rsp0[j];
            if (rsp1 == null || rsp1.length == 0)
                json_resp.openGroup();

            boolean isLast = false;

            for (int i = 0; i < rs.getFields().size(); i++) {
                // A field is flagged last only when it is the final field and there are no R
                // definitions. When R definitions exist, more content follows, so no O field is
                // ever flagged last.
                if (i + 1 >= rs.getFields().size() && (rsp1 == null || rsp1 != null && rsp1.length == 0))
                    isLast = true;

                FieldDefinition fd = rs.getFields().get(i);

                if (fd.getType() >= 21)
                    json_resp.appendPair(fd.getId(), "", isLast);
                else if (fd.getDecimal() > 0)
                    json_resp.appendPairDecimal(fd.getId(), new StringBuilder().append("0.").append("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, fd.getDecimal())).toString(), isLast);
                else
                    json_resp.appendPair(fd.getId(), 0, isLast);
            }

            if (rsp1 == null || rsp1.length == 0)
                json_resp.closeGroup(j + 1 >= rsp0.length);
        }

        // Without R definitions, this closes the body data group opened above.
        if (rsp1 == null || rsp1.length == 0) {
            json_resp.closeDataGroup(true);
        }

        if (rsp1 != null && rsp1.length > 0) {
            if (0 != rsp0.length && rsp0[0].getFields().size() != 0)
                json_resp.openDataGroup("subBody");

            for (int j = 0; j < rsp1.length; j++) {
                MessageDefinition rs = rsp1[j];

                // Each R definition becomes its own group, and its final field and final group
                // carry the last flag.
                json_resp.openGroup();

                for (int i = 0; i < rs.getFields().size(); i++) {
                    FieldDefinition fd = rs.getFields().get(i);

                    if (fd.getType() >= 21)
                        json_resp.appendPair(fd.getId(), "", i + 1 >= rs.getFields().size());
                    else if (fd.getDecimal() > 0)
                        json_resp.appendPairDecimal(fd.getId(), new StringBuilder().append("0.").append("00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".substring(0, fd.getDecimal())).toString(), i + 1 >= rs.getFields().size());
                    else
                        json_resp.appendPair(fd.getId(), 0, i + 1 >= rs.getFields().size());
                }

                json_resp.closeGroup(j + 1 >= rsp1.length);
            }

            json_resp.closeDataGroup(true);
        }

        // When both the first O and first R definitions carry fields, this closes the plain body
        // group that enclosed the O fields and subBody.
        if (rsp0.length > 0 && rsp0[0].getFields().size() > 0 && rsp1 != null && rsp1.length > 0 && rsp1[0].getFields().size() > 0) {
            json_resp.closeGroup(true);
        }
        // These three closes mirror the opening group, the message data group and the outer group
        // opened at the start of the sample response.
        json_resp.closeGroup(true);
        json_resp.closeDataGroup(true);
        json_resp.closeGroup(true);

        String sdata_resp = json_resp.getString();

        sb.append(sdata_resp);
        sb.append("</pre>");
        sb.append("</td></tr></table>");
        sb.append("<br/>");

        sb.append("<br/>");
        sb.append("</body>");
        sb.append("</html>");

        // Content-Length is taken from the encoded page bytes, and the other headers match the
        // WADL response apart from the text/html content type.
        byte[] bdata = StringTools.toByteArray(sb.toString());
        ArrayList<String> ahead = new ArrayList<String>(20);
        ahead.add("HTTP/1.1 200 OK\r\n");
        ahead.add("Server: scc\r\n");
        ahead.add("Content-Type: text/html\r\n");
        ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
        ahead.add(new StringBuilder().append("Content-Length: ").append(Integer.toString(bdata.length)).append("\r\n").toString());

        boolean isKeepAlive = ohttp.isKeepAlive();

        if (!isKeepAlive)
            ahead.add("Connection: close\r\n");
        else
            ahead.add("Connection: keep-alive\r\n");

        String method = ohttp.getMethod();
        boolean head = false;
        if (method != null && method.equalsIgnoreCase("HEAD"))
            head = true;

        return ResponseHelper.getResponseObjectWSDL(ohttp, ahead, gzipsize, gzip, isKeepAlive, head, bdata);
    }
}
