package com.braledex.crossroads.iris.servers.core.webservices;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.EnabledEndpoint;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.RequestWrapper;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutWS;
import com.braledex.crossroads.iris.foundation.beans.BeanTransformRequest;
import com.braledex.crossroads.iris.gui.loader.MessageMapLoader;
import com.braledex.crossroads.iris.helpers.RESTAAMSHelper;
import com.braledex.crossroads.iris.helpers.RESTABCSHelper;
import com.braledex.crossroads.iris.helpers.RESTGEHelper;
import com.braledex.crossroads.iris.helpers.RESTMBASEHelper;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.helpers.SOAPAAMSHelper;
import com.braledex.crossroads.iris.helpers.SOAPABCSHelper;
import com.braledex.crossroads.iris.helpers.SOAPGEHelper;
import com.braledex.crossroads.iris.helpers.SOAPMBASEHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.CommData;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.ident.MessageIdentNode;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.DefinitionWrapper;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLAAMSParser;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLGEParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Worker thread that takes parsed requests from q_ws_request and resolves a web service definition
 * for each. It then either answers directly through q_parser_response or forwards the transformed
 * request to one of the endpoint queues in turn. Only the parser for the configured subtype is
 * ever built.
 */
public class ServerWSRequest extends ThreadChild implements ServerWSImpl {
  private String enginename;
  private String channelname;
  private String exthost; //external URL, if applicable
  private HTTPQueueImpl q_route_not_found; //used when a request path is not defined for this engine
  private ParseableQueueImpl q_ws_request;
  private EPQueueImpl[] q_endpoint_request;
  private ResponseQueueImpl q_parser_response;
  private BadRequestQueueImpl q_bad_request;
  private TransformLogQueueImpl q_transform_logger;
  private TimeoutWSObjectQueueImpl q_timer_ws;
  private CommsLogQueueImpl q_comms_log;
  private int idx_q_return;
  private String type; //defined as: SOAP or REST
  private String subtype; //defined as: MBASE, AAMS, GE, ABCS
  private String prefer; //preferred response format
  private boolean forbidalias;
  private HashMap<String,String> hprops;
  private ArrayList<AdditionalDataObject> aadds;
  private int gzipsize;
  private boolean gzip;
  private MessageIdentTableImpl mid;
  private boolean isHashMap;
  private int idx_q_tcp_request = 0;
  private String dftAppCode;
  private String phoenixpath;
  private SLAAMSParser aamsparser;
  private SLMBASEParser mbaseparser;
  private SLABCSParser abcsparser;
  private SLGEParser geparser;
  private final EnabledEndpoint enabledEndpoint = EnabledEndpoint.getInstance();

  public ServerWSRequest(ThreadParentImpl tparent, String oname, String oshortname, String enginename, String channelname,
                         String exthost, HTTPQueueImpl q_route_not_found, ParseableQueueImpl q_soap_request, EPQueueImpl[] q_tcp_request,
                         ResponseQueueImpl q_parser_response, BadRequestQueueImpl q_bad_request, TransformLogQueueImpl q_transform_logger,
                         TimeoutWSObjectQueueImpl q_timer_ws, CommsLogQueueImpl q_comms_log, int idx_q_return, boolean isHashMap,
                         String phoenixpath, String dftAppCode, String type, String subtype, String prefer, boolean forbidalias,
                         HashMap<String, String> hprops, ArrayList<AdditionalDataObject> aadds, int gzipsize, boolean gzip,
                         MessageIdentTableImpl mid) throws Exception {
    super(tparent, oname, oshortname);
    this.enginename = enginename;
    this.channelname = channelname;
    this.exthost = exthost;
    this.q_route_not_found = q_route_not_found;
    // q_soap_request is kept as q_ws_request, and q_tcp_request as q_endpoint_request.
    this.q_ws_request = q_soap_request;
    this.q_endpoint_request = q_tcp_request;
    this.q_parser_response = q_parser_response;
    this.q_bad_request = q_bad_request;
    this.q_transform_logger = q_transform_logger;
    this.q_timer_ws = q_timer_ws;
    this.q_comms_log = q_comms_log;
    this.idx_q_return = idx_q_return;
    this.dftAppCode = dftAppCode;
    this.isHashMap = isHashMap;
    this.phoenixpath = phoenixpath;
    this.type = type;
    this.subtype = subtype;
    this.prefer = prefer;
    this.forbidalias = forbidalias;
    this.hprops = hprops;
    this.aadds = aadds;
    this.gzipsize = gzipsize;
    this.gzip = gzip;
    this.mid = mid;
  }

  @Override
  public void run() {
    try {
      // A failure to set the priority is only logged.
      setPriority(8);
    } catch (Exception e) {
      ErrorLogger.log(e.getMessage(), e, null);
    }
    EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
    try {
      // A failure here is only logged. The loop still starts, and requests then fail one by one in
      // the catch below.
      createParser();
    } catch (Exception e) {
      ErrorLogger.log(e.getMessage(), e, null);
    }
    while (super.isEnd == false) {
      ParseableObject po = null;
      try {
        // A null from dequeue just loops back, so isEnd is rechecked after each wait.
        po = q_ws_request.dequeue(120000);
        if (po == null) continue;
        this.enqueueCommsLog(po);
        WebServiceObject wo = po.getWebServiceObject();
        //check if engine is part of configuration
        HTTPMessage ohttp = po.getHttpMessage();
        // A known service whose engine list lacks this engine is refused without processing.
        if (wo != null && !(wo.getEngines().contains(this.enginename)) ) {
          q_route_not_found.enqueue(ohttp);
          ErrorLogger.log("Route not allowed on " + ohttp.getURI() + " because " + this.enginename + " not defined. " +
                          "Found " + wo.getEngines().get(0) + " instead.", null, ohttp.getReferenceAndCount());
          continue;
        }
        boolean isNotDefined = false;
        // With no configured definition, the last path segment names the service. For "/svc/ABC1"
        // the definition "ABC1I" is loaded. A 55000 ms service is built on the fly only when that
        // load yields at least one message definition.
        if (wo == null) { //then, check if it's an auto-definition request
          isNotDefined = true;
          String name = ohttp.getURI().substring(ohttp.getURI().lastIndexOf("/") + 1);
          if (this.subtype.equalsIgnoreCase("MBASE")) {
            if (mbaseparser.getDefaultApplicationCode() != null) {
              DefinitionWrapper dw = mbaseparser.loadFrontMessageDefinition(name + "I", name + "I", null, null, 0, 0, true);
              if (dw.getMessageDefinitions() != null && dw.getMessageDefinitions().length > 0) {
                ArrayList<AdditionalDataObject> add = new ArrayList<AdditionalDataObject>();
                add.add(new AdditionalDataObject(mbaseparser.getTransactionCodeNode(), null, name));
                wo = new WebServiceObject(null, name, name, add, 55000, null, null, true);
              }
            }
          } else if (this.subtype.equalsIgnoreCase("AAMS")) {
            if (aamsparser.getDefaultApplicationCode() != null) {
              DefinitionWrapper dw = aamsparser.loadFrontMessageDefinition(name + "I", name + "I", null, null, 0, 0, true);
              if (dw.getMessageDefinitions() != null && dw.getMessageDefinitions().length > 0) {
                ArrayList<AdditionalDataObject> add = new ArrayList<AdditionalDataObject>();
                add.add(new AdditionalDataObject(aamsparser.getTransactionCodeNode(), null, name));
                wo = new WebServiceObject(null, name, name, add, 55000, null, null, true);
              }
            }
          } else if (this.subtype.equalsIgnoreCase("GE")) {
            if (geparser.getDefaultApplicationCode() != null) {
              DefinitionWrapper dw = geparser.loadFrontMessageDefinition(name + "I", name + "I", null, null, 0, 0, true);
              if (dw.getMessageDefinitions() != null && dw.getMessageDefinitions().length > 0) {
                ArrayList<AdditionalDataObject> add = new ArrayList<AdditionalDataObject>();
                add.add(new AdditionalDataObject(geparser.getTransactionCodeNode(), null, name));
                wo = new WebServiceObject(null, name, name, add, 55000, null, null, true);
              } else {
                // GE fallback for OperationsLoader: the query string names the request and
                // response ident trees, and the body is matched against them.
                if (name.equalsIgnoreCase("OperationsLoader")) {
                  String reqsIdTree = null;
                  String respIdTree = null;
                  CommData cd = new CommData(3, null, null, "UTF-8", ohttp.getData());
                  XMLParser xmlp = new XMLParser(ohttp.getData());
                  cd.setXMLElement(xmlp.getRootElement());
                  String uri_ = ohttp.getParameters();
                  if (uri_ != null && uri_.length() > 0) {
                    ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
                    PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
                    ArrayList<String> afields_ = paired.getFields();
                    ArrayList<String> avalues_ = paired.getValues();
                    for (int i = 0; i < afields_.size(); i++) {
                      // Keys match case-insensitively; when a key repeats, the last value wins.
                      if (afields_.get(i).equalsIgnoreCase("IDRequestTree")) {
                        reqsIdTree = avalues_.get(i);
                      } else if (afields_.get(i).equalsIgnoreCase("IDResponseTree")) {
                        respIdTree = avalues_.get(i);
                      }
                    }
                  }
                  if (reqsIdTree != null && reqsIdTree.trim().length() > 0) {
                    String identIdTree = null;
                    // IDRequestTree may list several trees separated by commas. They are tried in
                    // order, and the first node giving a non-empty match stops the search.
                    String idtrees[] = StringTools.tokenize(reqsIdTree, ",");
                    for (String idtree : idtrees) {
                      ArrayList<MessageIdentNode> anodes = mid.getMessageIdent(idtree).getNodes();
                      for (MessageIdentNode node : anodes) {
                        identIdTree = node.isMatch(cd);
                        if (identIdTree != null && identIdTree.length() > 0) break;
                      }
                      if (identIdTree != null && identIdTree.length() > 0) break;
                    }
                    if (identIdTree != null) {
                      dw = geparser.loadFrontMessageDefinition(identIdTree + "I", identIdTree + "I", null, null, 0, 0, true);
                      if (dw.getMessageDefinitions() != null && dw.getMessageDefinitions().length > 0) {
                        ArrayList<AdditionalDataObject> add = new ArrayList<AdditionalDataObject>();
                        add.add(new AdditionalDataObject(geparser.getTransactionCodeNode(), null, identIdTree));
                        wo = new WebServiceObject(null, identIdTree, identIdTree, add, 55000, null, null, true, reqsIdTree, respIdTree);
                      }
                    }
                  }
                }
              }
            }
          } else if (this.subtype.equalsIgnoreCase("ABCS")) {
          }
        }
        if (wo != null) {
          if (isNotDefined == true) {
            EventLogger.warn("Warning: " + po.getHttpMessage().getURI() + " not defined for " + this.enginename + ".");
          }
          processWebService(po, wo, ohttp);
        } else {
          q_route_not_found.enqueue(ohttp);
          ErrorLogger.log("Route not allowed on " + ohttp.getURI() + " because web service process returns null.", null, ohttp.getReferenceAndCount());
          continue;
        }
      } catch (Exception e) {
        // A failure in one request goes to the bad request queue and is logged with the request
        // reference. The loop then moves on to the next request.
        if (po != null) {
          try {
            q_bad_request.enqueue(new BadRequestObject(po.getHttpMessage(), e));
          } catch (Exception e_) {}
        }
        String ref = null;
        if (po != null) {
          HTTPMessage ohttp = po.getHttpMessage();
          if (ohttp != null) ref = ohttp.getReferenceAndCount();
        }
        ErrorLogger.log(e.getMessage(), e, ref);
      }
    }
    // Once the loop ends, a SHUTDOWN entry is queued to the transform logger before the parent is
    // told.
    try {
      q_transform_logger.enqueue(new TransformLogObject("", "SHUTDOWN", null, null, null, null, false, false, null, null, null, null, null,
                                                        null, null, null, null, null, null, null, null, null, null, -1, -1, null, null, null, null));
    } catch (Exception e_) {}
    shutdownParent();
  }

  private final void processWebService(ParseableObject po, WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    ResponseObject ro = null;
    EPObject to = null;
    // The keyless query parameter selects a description page: wsdl for SOAP, doc or document for
    // REST and SOAP, wadl and test for REST only, and mmap for any type. A page not offered for
    // the type gets the plain greeting from getOkay. Without such a parameter, REST accepts any
    // method and SOAP only POST; other SOAP methods also get the greeting.
    String wsdl = po.getHttpMessage().getNoKeyParameter();
    if (wsdl != null && wsdl.equalsIgnoreCase("wsdl")) { //Web Service Definition Language
      if (this.type.equalsIgnoreCase("SOAP")) {
        ro = getWSDL(po, wo, ohttp);
      } else {
        ro = getOkay(wo, ohttp);
      }
    } else if (wsdl != null && (wsdl.equalsIgnoreCase("document") || wsdl.equalsIgnoreCase("doc"))) {
      if (this.type.equalsIgnoreCase("REST")) {
        ro = getDocument(po, wo, ohttp);
      } else if (this.type.equalsIgnoreCase("SOAP")) {
        ro = getDocument(po, wo, ohttp);
      } else {
        ro = getOkay(wo, ohttp);
      }
    } else if (wsdl != null && wsdl.equalsIgnoreCase("wadl")) { //Web Application Description Language
      if (this.type.equalsIgnoreCase("REST")) {
        ro = getWADL(po, wo, ohttp);
      } else if (this.type.equalsIgnoreCase("SOAP")) {
        ro = getOkay(wo, ohttp);
      } else {
        ro = getOkay(wo, ohttp);
      }
    } else if (wsdl != null && wsdl.equalsIgnoreCase("test")) {
      if (this.type.equalsIgnoreCase("REST")) {
        ro = getForm(po, wo, ohttp);
      } else if (this.type.equalsIgnoreCase("SOAP")) {
        ro = getOkay(wo, ohttp);
      } else {
        ro = getOkay(wo, ohttp);
      }
    } else if (wsdl != null && wsdl.equalsIgnoreCase("mmap")) {
      ro = getMessageMap(wo, ohttp);
    } else if (this.type.equalsIgnoreCase("REST")) {
      to = processREST(po, wo, ohttp);
    } else if (this.type.equalsIgnoreCase("SOAP") && ohttp.getMethod().equalsIgnoreCase("POST")) {
      to = processSOAP(po, wo, ohttp);
    } else if (this.type.equalsIgnoreCase("SOAP")) {
      ro = getOkay(wo, ohttp);
    }
    if (ro != null) {
      q_parser_response.enqueue(ro);
    } else if (to != null) {
      // Round robin over q_endpoint_request. The request goes to the current queue when no
      // endpoint is inactive, or when this queue's name is an enabled endpoint. Otherwise the
      // request is not forwarded: its timer is set to fire at once, and the index still moves on,
      // so the next request tries the next queue.
      if (!enabledEndpoint.hasInactiveEndpoint() || (enabledEndpoint.hasInactiveEndpoint() && enabledEndpoint.isEndpoint(q_endpoint_request[idx_q_tcp_request].getName())) ) {
        // The timer entry is queued before the request reaches the endpoint queue.
        sendTimerMessage(to, po, wo, q_ws_request.getName(), false);
        q_endpoint_request[idx_q_tcp_request++].enqueue(to);
        // The index wraps back to 0: with 3 queues it runs 0, 1, 2, 0.
        if (idx_q_tcp_request >= q_endpoint_request.length) idx_q_tcp_request = 0;
      } else {
        sendTimerMessage(to, po, wo, q_ws_request.getName(), true);
        idx_q_tcp_request++;
        if (idx_q_tcp_request >= q_endpoint_request.length) idx_q_tcp_request = 0;
      }
    } else {
      // Reached when the type is neither REST nor SOAP, or when the transform produced neither
      // bytes nor a map.
      throw new Exception("Method not supported");
    }
  }

  private final EPObject processREST(ParseableObject po, WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    byte bdata[] = null;
    HashMap<String,String> hdata = null;
    EPObject to = null;

    RequestWrapper rw = null;
    String msgid = ohttp.getMessageId();
    String msgseq = ohttp.getMessageSequence();
    // Both values are replaced together, so message id and sequence stay a pair even when only one
    // was missing.
    if (msgid == null || msgseq == null) {
      msgid = ohttp.getReference();
      msgseq = ohttp.getCounter();
    }
    if (this.subtype.equalsIgnoreCase("MBASE")) {
      //REST MBASE
      rw = RESTMBASEHelper.processRESTMBASE(new BeanTransformRequest(ohttp, po, wo, aadds, mbaseparser, this.enginename, type, isHashMap, q_transform_logger));
      bdata = rw.getData();
      hdata = rw.getRequestHashMap();
    } else if (this.subtype.equalsIgnoreCase("AAMS")) {
      //REST AAMS
      rw = RESTAAMSHelper.processRESTAAMS(this.enginename, type, aamsparser, po, wo, aadds, q_transform_logger,
                                          ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(),
                                          ohttp.getNode(), ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(), msgid, msgseq);
      bdata = rw.getData();
      hdata = rw.getRequestHashMap();
    } else if (this.subtype.equalsIgnoreCase("GE")) {
      //REST GE
      rw = RESTGEHelper.processRESTGE(this.enginename, type, geparser, po, wo, aadds, q_transform_logger,
                                      ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(),
                                      ohttp.getNode(), ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(), msgid, msgseq);
      bdata = rw.getData();
      hdata = rw.getRequestHashMap();
    } else if (this.subtype.equalsIgnoreCase("ABCS")) {
      //REST ABCS
      rw = RESTABCSHelper.processRESTABCS(this.enginename, type, abcsparser, po, wo, aadds, q_transform_logger, isHashMap,
                                          ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(),
                                          ohttp.getNode(), ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(), msgid, msgseq);
      bdata = rw.getData();
      hdata = rw.getRequestHashMap();
    }
    // An EPObject exists only when the transform produced bytes or a map; otherwise this returns
    // null and the caller throws. An unknown subtype leaves rw null and also ends here.
    if (bdata != null || hdata != null) {
      // REST carries the preferred format from the "__prefer" system value, plus the transform
      // timings and record count.
      to = new EPObject(this.enginename, rw.getSystemValues().get("__prefer"), wo.getMessageMapName(),
                        ohttp.getHost(), ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getUserAgent(),
                        ohttp.getURI(), ohttp.getMethod(), ohttp.getAcceptEncoding(), ohttp.getReference(), ohttp.getCounter(),
                        ohttp.getNode(), ohttp.getTimestamp(), ohttp.getTimeout(), rw.getTimeStartTransform(), rw.getTimeFinishTransform(),
                        -1, -1, -1, -1, ohttp.getCookies(), bdata, hdata, idx_q_return, ohttp.isKeepAlive(), wo.getName(), rw.getRecordCount(),
                        rw.getSearchKey(), rw.getRequestedWith(), rw.getMaxRequestedAllowed(), rw.getCorrelationId(), rw.getMessageId(),
                        rw.getMessageSequence(), ohttp.getReturnQueue(), ohttp.getDSPParameters(), rw.getSystemValues(), rw.getDataValues(),
                        null, null, rw.getRequestIDTree(), rw.getResponseIDTree(), wo);
      to.setHashMap(hdata);
    }
    return to;
  }

  private final EPObject processSOAP(ParseableObject po, WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    byte bdata[] = null;
    HashMap<String,String> hdata = null;
    EPObject to = null;

    RequestWrapper rw = null;
    String msgid = ohttp.getMessageId();
    String msgseq = ohttp.getMessageSequence();
    if (msgid == null || msgseq == null) {
      msgid = ohttp.getReference();
      msgseq = ohttp.getCounter();
    }
    if (this.subtype.equalsIgnoreCase("MBASE")) {
      //SOAP MBASE
      rw = SOAPMBASEHelper.processSOAPMBASE(this.enginename, type, mbaseparser, po, wo, aadds, q_transform_logger, isHashMap,
                                            ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(),
                                            ohttp.getNode(), ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(), msgid, msgseq);
      bdata = rw.getData();
      hdata = rw.getRequestHashMap();
    } else if (this.subtype.equalsIgnoreCase("AAMS")) {
      //SOAP AAMS
      rw = SOAPAAMSHelper.processSOAPAAMS(this.enginename, type, aamsparser, po, wo, aadds, q_transform_logger,
                                          ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(),
                                          ohttp.getNode(), ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(), msgid, msgseq);
      bdata = rw.getData();
      hdata = rw.getRequestHashMap();
    } else if (this.subtype.equalsIgnoreCase("GE")) {
      //SOAP GE
      rw = SOAPGEHelper.processSOAPGE(this.enginename, type, geparser, po, wo, aadds, q_transform_logger,
                                      ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(),
                                      ohttp.getNode(), ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(), msgid, msgseq);
      bdata = rw.getData();
      hdata = rw.getRequestHashMap();
    } else if (this.subtype.equalsIgnoreCase("ABCS")) {
      //SOAP ABCS
      rw = SOAPABCSHelper.processSOAPABCS(this.enginename, type, abcsparser, po, wo, aadds, q_transform_logger, isHashMap,
                                          ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getURI(), ohttp.getReference(), ohttp.getCounter(),
                                          ohttp.getNode(), ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(), msgid, msgseq);
      bdata = rw.getData();
      hdata = rw.getRequestHashMap();
    }
    if (bdata != null || hdata != null) {
      // SOAP passes no preferred format, -1 for the transform timings, record count 0 and an empty
      // search key. Message id and sequence come from the fallback above.
      to = new EPObject(this.enginename, null, wo.getMessageMapName(),
                        ohttp.getHost(), ohttp.getRemoteIP(), ohttp.getRemotePort(), ohttp.getForwardedFor(), ohttp.getUserAgent(),
                        ohttp.getURI(), ohttp.getMethod(), ohttp.getAcceptEncoding(), ohttp.getReference(), ohttp.getCounter(),
                        ohttp.getNode(), ohttp.getTimestamp(), ohttp.getTimeout(), -1, -1, -1, -1,
                        -1, -1, ohttp.getCookies(), bdata, hdata, idx_q_return, ohttp.isKeepAlive(), wo.getName(), 0, "",
                        ohttp.getRequestedWith(), ohttp.getMaxAllowedPerRequest(), ohttp.getCorrelationId(), msgid, msgseq,
                        ohttp.getReturnQueue(), ohttp.getDSPParameters(), null, null, null, null, rw.getRequestIDTree(), rw.getResponseIDTree(), wo);
    }
    return to;
  }

  private final ResponseObject getForm(ParseableObject po, WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    if (this.subtype.equalsIgnoreCase("MBASE")) {
      return RESTMBASEHelper.getMBASEForm(mbaseparser, wo, ohttp, prefer, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("AAMS")) {
      return RESTAAMSHelper.getAAMSForm(aamsparser, wo, ohttp, prefer, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("GE")) {
      return RESTGEHelper.getGEForm(geparser, wo, ohttp, prefer, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("ABCS")) {
      return RESTABCSHelper.getABCSForm(abcsparser, wo, ohttp, prefer, gzip, gzipsize);
    }
    return null;
  }

  private final ResponseObject getDocument(ParseableObject po, WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    if (this.subtype.equalsIgnoreCase("MBASE")) {
      return RESTMBASEHelper.getMBASEDocument(exthost, mbaseparser, po.getRoutingObject(), wo, ohttp, prefer, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("AAMS")) {
      // AAMS and GE answer a document request with their WADL.
      return RESTAAMSHelper.getAAMSWADL(exthost, aamsparser, po.getRoutingObject(), wo, ohttp, prefer, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("GE")) {
      return RESTGEHelper.getGEWADL(exthost, geparser, po.getRoutingObject(), wo, ohttp, prefer, gzip, gzipsize);
    }
    // Any subtype other than MBASE, AAMS or GE falls through to ABCS.
    return RESTABCSHelper.getABCSDocument(exthost, abcsparser, po.getRoutingObject(), wo, ohttp, prefer, gzip, gzipsize);
  }

  private final ResponseObject getWADL(ParseableObject po, WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    if (this.subtype.equalsIgnoreCase("MBASE")) {
      return RESTMBASEHelper.getMBASEWADL(exthost, mbaseparser, po.getRoutingObject(), wo, ohttp, prefer, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("AAMS")) {
      return RESTAAMSHelper.getAAMSWADL(exthost, aamsparser, po.getRoutingObject(), wo, ohttp, prefer, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("GE")) {
      return RESTGEHelper.getGEWADL(exthost, geparser, po.getRoutingObject(), wo, ohttp, prefer, gzip, gzipsize);
    }
    return RESTABCSHelper.getABCSWADL(exthost, abcsparser, po.getRoutingObject(), wo, ohttp, prefer, gzip, gzipsize);
  }

  private final ResponseObject getWSDL(ParseableObject po, WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    if (this.subtype.equalsIgnoreCase("MBASE")) {
      return SOAPMBASEHelper.getMBASEWSDL(exthost, mbaseparser, wo, ohttp, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("AAMS")) {
      return SOAPAAMSHelper.getAAMSWSDL(exthost, aamsparser, wo, ohttp, gzip, gzipsize);
    } else if (this.subtype.equalsIgnoreCase("GE")) {
      return SOAPGEHelper.getGEWSDL(exthost, geparser, wo, ohttp, gzip, gzipsize);
    }
    return SOAPABCSHelper.getABCSWSDL(exthost, abcsparser, wo, ohttp, gzip, gzipsize);
  }

  private final ResponseObject getOkay(WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    byte bdata[] = StringTools.toByteArray(
        "Hello, this is " + wo.getName() + " web service for transaction code " + wo.getMessageMapName() + ".");
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Content-Type: text/plain\r\n");
    ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
    // Content-Length is the byte count of the encoded body, not its character count.
    ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (isKeepAlive == false) {
      ahead.add("Connection: close\r\n");
    } else {
      ahead.add("Connection: keep-alive\r\n");
    }
    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) head = true;
    String msgid = ohttp.getMessageId();
    String msgseq = ohttp.getMessageSequence();
    if (msgid == null || msgseq == null) {
      msgid = ohttp.getReference();
      msgseq = ohttp.getCounter();
    }
    // head is passed in two argument positions.
    return ResponseHelper.getResponseObjectOverrideMessageID(ohttp, ahead, gzipsize, head, isKeepAlive, head, msgid, msgseq, bdata);
  }

  private final ResponseObject getMessageMap(WebServiceObject wo, HTTPMessage ohttp) throws Exception {
    byte bdata[] = null;
    if (this.subtype.equalsIgnoreCase("ABCS")) {
      // ABCS needs its parser to build the map; other subtypes build it from phoenixpath and the
      // default application code.
      bdata = StringTools.toByteArray(MessageMapLoader.getABCSMessageMap(abcsparser, this.phoenixpath, this.dftAppCode, wo.getMessageMapName(), wo.getName()));
    } else {
      bdata = StringTools.toByteArray(MessageMapLoader.getMessageMap(this.phoenixpath, this.dftAppCode, wo.getMessageMapName(), wo.getName()));
    }
    ArrayList<String> ahead = new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Content-Type: text/xml\r\n");
    // Clients may not cache message maps, whereas the greeting may be cached for an hour.
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
    ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
    boolean isKeepAlive = ohttp.isKeepAlive();
    if (isKeepAlive == false) {
      ahead.add("Connection: close\r\n");
    } else {
      ahead.add("Connection: keep-alive\r\n");
    }
    String method = ohttp.getMethod();
    boolean head = false;
    if (method != null && method.equalsIgnoreCase("HEAD")) head = true;
    String msgid = ohttp.getMessageId();
    String msgseq = ohttp.getMessageSequence();
    if (msgid == null || msgseq == null) {
      msgid = ohttp.getReference();
      msgseq = ohttp.getCounter();
    }
    return ResponseHelper.getResponseObjectOverrideMessageID(ohttp, ahead, gzipsize, head, isKeepAlive, head, msgid, msgseq, bdata);
  }

  /**
   * Builds only the parser matching subtype and leaves the others null. A subtype matching none
   * leaves all four null. Missing hprops keys are passed as null.
   */
  private final void createParser() throws Exception {
    if (this.subtype.equalsIgnoreCase("MBASE")) {
      // MBASE takes no AppReference property, unlike AAMS and GE.
      this.mbaseparser = new SLMBASEParser(this.phoenixpath, this.dftAppCode, this.forbidalias,
                                           hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"), hprops.get("DestinationID"),
                                           hprops.get("MsgStatus"), hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"),
                                           hprops.get("AppMethod"), hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("HostReference"), hprops.get("Codepage"), hprops.get("CustomCode"));
      mbaseparser.setUseLastCache(false);
    } else if (this.subtype.equalsIgnoreCase("AAMS")) {
      this.aamsparser = new SLAAMSParser(this.phoenixpath, this.dftAppCode, this.forbidalias,
                                         hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"), hprops.get("DestinationID"),
                                         hprops.get("MsgStatus"), hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"),
                                         hprops.get("AppMethod"), hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("AppReference"), hprops.get("HostReference"), hprops.get("Codepage"), hprops.get("CustomCode"));
      aamsparser.setUseLastCache(false);
    } else if (this.subtype.equalsIgnoreCase("GE")) {
      this.geparser = new SLGEParser(this.phoenixpath, this.dftAppCode, this.forbidalias,
                                     hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"), hprops.get("DestinationID"),
                                     hprops.get("MsgStatus"), hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"),
                                     hprops.get("AppMethod"), hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("AppReference"), hprops.get("HostReference"), hprops.get("Codepage"), hprops.get("CustomCode"));
      geparser.setUseLastCache(false);
    } else if (this.subtype.equalsIgnoreCase("ABCS")) {
      // ABCS takes no default application code and a smaller set of properties.
      this.abcsparser = new SLABCSParser(this.phoenixpath, this.forbidalias,
                                         hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"), hprops.get("SourceID"), hprops.get("DestinationID"),
                                         hprops.get("MsgStatus"), hprops.get("AppTrcd"), hprops.get("HostReference"), hprops.get("Codepage"));
      abcsparser.setUseLastCache(false);
    }
  }

  public final TransformLogQueueImpl getLoggerQueue() {
    return this.q_transform_logger;
  }

  @Override
  public final String getEngineName() {
    return this.enginename;
  }
  
  @Override
  public final String getChannelName() {
    return this.channelname;
  }

  @Override
  public final ProprietaryInterface getParser() {
    if (this.subtype.equalsIgnoreCase("MBASE")) {
      return mbaseparser;
    } else if (this.subtype.equalsIgnoreCase("ABCS")) {
      return abcsparser;
    } else if (this.subtype.equalsIgnoreCase("AAMS")) {
      return aamsparser;
    } else if (this.subtype.equalsIgnoreCase("GE")) {
      return geparser;
    }
    // Returns null when subtype matches no known parser.
    return null;
  }

  @Override
  public final String getPreferredResponse() {
    return this.prefer;
  }

  private final void sendTimerMessage(EPObject epobj, ParseableObject po, WebServiceObject wo, String qname, boolean isImmediately) {
    try {
      long current = System.currentTimeMillis();
      // Service deadline as an absolute time in milliseconds.
      long service_timeout = current + (long) wo.getTimeout();
      long http_timeout = service_timeout;
      // If reading the HTTP deadline fails, the service deadline is kept.
      try { 
        http_timeout = po.getHttpMessage().getTimeout(); 
      } catch (Exception e_) {}
      // The deadline is the earlier of the service and HTTP deadlines, less one second. Example:
      // now is 10000 and the service timeout is 55000 ms, giving 65000. An HTTP deadline of 60000
      // yields 59000; with no readable HTTP deadline the result is 64000.
      if (http_timeout <= service_timeout) service_timeout = http_timeout - 1000L;
      else service_timeout -= 1000L;
      // A non-positive deadline, such as one from an HTTP timeout of 0, is logged and turned into
      // an immediate timeout.
      if (service_timeout <= 0) {
        ErrorLogger.log("Insufficient timeout value. Service timeout: " + service_timeout + "; " +
                        "HTTP timeout: " + http_timeout + ".", null, (epobj != null)?epobj.getReferenceAndCount():null);
        isImmediately = true;
      }
      if (isImmediately) {
        // Immediate timeouts fire 100 ms from now.
        service_timeout = (current + 100);
      }
      BeanTimeoutWS tmo = new BeanTimeoutWS(service_timeout, po.getHttpMessage().getReferenceAndCount(), current,
                                            po.getHttpMessage().getRemoteIP(), po.getHttpMessage().getRemotePort(), po.getHttpMessage().getURI(),
                                            po.getHttpMessage().getMethod(), qname, epobj, wo);
      q_timer_ws.enqueue(tmo);
    } catch (Exception e_) {
      ErrorLogger.log(e_.getMessage(), e_, (epobj != null)?epobj.getReferenceAndCount():null);
    }
  }

  private final void enqueueCommsLog(ParseableObject po) throws Exception {
  }

}
