/*
 * Dispatches incoming HTTP requests, taken one at a time from a request queue, to the downstream
 * queue that handles each kind of work. The run loop normalizes host, URI and method and looks up
 * a route. It then checks methods and fixed URI prefixes before falling back on the route's type
 * to pick a web service, workflow, SQL, file, proxy or redirect handler. Requests handed to worker
 * queues also get a timeout entry on the timer queue through sendTimer, while replies built here
 * go straight onto the response queue. routeWebService keeps the last matched route name and queue
 * in fields, so that cache carries over between requests on this thread.
 */
package com.braledex.crossroads.iris.servers.core;

import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.ListWebServices;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.ShutdownObject;
import com.braledex.crossroads.iris.foundation.WorkflowMessageObject;
import com.braledex.crossroads.iris.foundation.beans.BeanEventMessage;
import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutHTTP;
import com.braledex.crossroads.iris.gui.loader.MessageMapLoader;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowQueueImpl;
import com.braledex.crossroads.iris.staticpages.HTTP202Accepted;
import com.braledex.crossroads.iris.staticpages.HTTP302Redirect;
import com.braledex.crossroads.iris.tables.BlockedTableImpl;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.iris.tables.WebSQLServiceObject;
import com.braledex.crossroads.iris.tables.WebSQLServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadIrisSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerParserInput extends ThreadChild {
  private ThreadIrisSessionImpl          ts;
  private boolean                        isAdminInstance;
  private HTTPQueueImpl                  q_parser_request;
  private ResponseQueueImpl              q_parser_response;
  private ParseableQueueImpl             q_files;
  private ParseableQueueImpl             q_proxy;
  private EventQueueImpl                 q_event;
  /**
   * Keyed by "WSSQL-" followed by the route path, as built in routeSQLWebService.
   */
  private HashMap<String,ParseableQueueImpl> hmap_q_sql;
  /**
   * Keyed by "WS-" followed by the route path; the workflow map below uses the same key form.
   */
  private HashMap<String,ParseableQueueImpl> hmap_q_soap_request;
  private HashMap<String,WorkflowQueueImpl> hmap_q_ws_workflow;
  private HTTPQueueImpl                  q_route_not_found;
  private HTTPQueueImpl                  q_error_images;
  private BadRequestQueueImpl            q_bad_request;
  private HTTPQueueImpl                  q_unavailable;
  private HTTPQueueImpl                  q_status;
  private HTTPQueueImpl                  q_blocking;
  private TimeoutHTTPObjectQueueImpl     q_timer;
  private CommsLogQueueImpl              q_comms_log;
  private RoutingTableImpl               ri;
  private WebWorkflowTableImpl           wc;
  private WebServiceTableImpl            wi;
  private WebSQLServiceTableImpl         si;
  private BlockedTableImpl               bi;
  /**
   * One-entry cache for the plain web service lookup: the last key found and its queue, compared
   * case-insensitively and only ever set to a non-null queue.
   */
  private String                         wsLastRouteName;
  private ParseableQueueImpl             wsLastRouteQueue;
  /**
   * Same one-entry cache, kept separately for workflow queues.
   */
  private String                         wsLastRouteName_workflow;
  private WorkflowQueueImpl              wsLastRouteQueue_workflow;
  /**
   * Process-wide shutdown flag, read for every request and set by a matching /kill.nio request.
   */
  private ShutdownObject                 oshut;

  /**
   * Route type names, compared case-insensitively against RoutingObject.getType in run.
   */
  public static final String             WEBSERVICE     = "WEBSERVICE";
  public static final String             PROXY          = "PROXY";
  public static final String             SQL            = "SQL";
  public static final String             FILE           = "FILE";
  public static final String             REDIRECT       = "REDIRECT";
  public static final String             WEBAPPS        = "WEBAPPS";
  
  

  /**
   * q_parser_request is the only input; every other queue receives work or replies, and the tables
   * are used only for lookups.
   */
  public ServerParserInput(ThreadParentImpl ti,ThreadIrisSessionImpl ts,String name,String pi,boolean isAdminInstance,HTTPQueueImpl q_parser_request,ResponseQueueImpl q_parser_response,ParseableQueueImpl q_files,ParseableQueueImpl q_proxy,EventQueueImpl q_event,HashMap<String,ParseableQueueImpl> hmap_q_sql,HashMap<String,ParseableQueueImpl> hmap_q_soap_request,HashMap<String,WorkflowQueueImpl> hmap_q_ws_workflow,HTTPQueueImpl q_route_not_found,HTTPQueueImpl q_error_images,BadRequestQueueImpl q_bad_request,HTTPQueueImpl q_unavailable,HTTPQueueImpl q_status,HTTPQueueImpl q_blocking,TimeoutHTTPObjectQueueImpl q_timer,CommsLogQueueImpl q_comms_log,RoutingTableImpl ri,WebWorkflowTableImpl wc,WebServiceTableImpl wi,WebSQLServiceTableImpl si,BlockedTableImpl bi) {
    super(ti,name,pi);
    this.ts=ts;
    this.isAdminInstance=isAdminInstance;
    this.q_parser_request=q_parser_request;
    this.q_parser_response=q_parser_response;
    this.q_files=q_files;
    this.q_proxy=q_proxy;
    this.q_event=q_event;
    this.hmap_q_sql=hmap_q_sql;
    this.hmap_q_soap_request=hmap_q_soap_request;
    this.hmap_q_ws_workflow=hmap_q_ws_workflow;
    this.q_route_not_found=q_route_not_found;
    this.q_error_images=q_error_images;
    this.q_bad_request=q_bad_request;
    this.q_unavailable=q_unavailable;
    this.q_status=q_status;
    this.q_blocking=q_blocking;
    this.q_timer=q_timer;
    this.q_comms_log=q_comms_log;
    this.ri=ri;
    this.wc=wc;
    this.wi=wi;
    this.si=si;
    this.bi=bi;
    this.oshut=ShutdownObject.getInstance();
  }

  @Override
  public void run() {
    try {
      // Runs one step above normal priority; if that fails it is only logged and the thread still
      // starts its loop.
      setPriority(Thread.NORM_PRIORITY+1);
    } catch(Exception ex) {ErrorLogger.log(ex.getMessage(),ex,null);}
    
    EventLogger.debug(new StringBuilder().append("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(this.getFullName()).append(".").toString());

    // Reset on every pass so the catch block can tell a rejected DELETE or PROPFIND from a real
    // failure.
    boolean isUnsupportedMethod=false;

    String uri=null;
    String host=null;
    String method=null;
    while(!isEnd) {
      HTTPMessage ohttp=null;
      isUnsupportedMethod=false;
      try {
        // Waits up to 120000 ms; a null result skips the body so the loop re-checks isEnd.
        ohttp=q_parser_request.dequeue(120000);
        if(ohttp!=null) {
          enqueueCommsLog(ohttp);
          host=ohttp.getHost();
          uri=ohttp.getURI();
          method=ohttp.getMethod();
          // Defaults keep the route lookup and the equalsIgnoreCase checks below from receiving
          // null.
          if(host==null) {host="*:0";}
          if(method==null) {method="";}
          try {
            // Strip the scheme and host from an absolute URI
            if(uri.startsWith("http://")) {
              int x=uri.indexOf("/",uri.indexOf("://")+3);
              uri=uri.substring(x);
            }
          } catch(Exception ex) {ErrorLogger.log(ex.getMessage(),ex,ohttp.getReferenceAndCount());}
          // Looked up before any branch so that the fixed file names below can pass the route,
          // possibly null, to ParseableObject.
          RoutingObject ro=ri.getRoute(host,uri);
          // Order matters: rejected methods come first, OPTIONS is answered even during shutdown,
          // and only after that are all other requests diverted to the unavailable queue. The
          // throw plus the flag sends the request to the catch block, which answers 405 without
          // logging.
          if(method.equalsIgnoreCase("DELETE") || method.equalsIgnoreCase("PROPFIND")) {
            isUnsupportedMethod=true;
            throw new Exception(new StringBuilder().append(method).append(" method not supported").toString());
          } else if(method.equalsIgnoreCase("OPTIONS")) {
            listOptions(ohttp);
          } else if(oshut.isShutdown()) {
            q_unavailable.enqueue(ohttp);
          } else if(uri.startsWith("/error/images/")) {
            q_error_images.enqueue(ohttp);
          } else if(uri.startsWith("/status.nio")) {
            q_status.enqueue(ohttp);
          } else if(uri.startsWith("/eventsproc.nio")) {
            // With no event queue configured the endpoint is treated as not found; otherwise the
            // event is queued and a 202 is returned at once.
            if(q_event!=null) {
              q_event.enqueue(new BeanEventMessage(ohttp));
              q_parser_response.enqueue(HTTP202Accepted.getAccepted(ohttp));
            } else {
              q_route_not_found.enqueue(ohttp);
            }
          } else if(uri.equalsIgnoreCase("/favicon.ico") || uri.equalsIgnoreCase("/apple-touch-icon.png") || uri.equalsIgnoreCase("/apple-touch-icon-precomposed.png") || uri.startsWith("/irisconfig.zip")) {
            // These fixed names go to the file queue without a timeout entry, unlike
            // routeFileService.
            q_files.enqueue(new ParseableObject(ro,ohttp));
          } else if(uri.startsWith("/parse.nio") || uri.startsWith("/postmmap.nio") || uri.startsWith("/blocking.nio") || uri.startsWith("/as400mmap.nio")  || uri.startsWith("/font-awesome")) {
            q_blocking.enqueue(ohttp);
          } else if(uri.startsWith("/webservices.nio")) {
            q_parser_response.enqueue(MessageMapLoader.getWebServiceRoutes(ri,ohttp));
          } else if(uri.startsWith("/kill.nio")) {
            // The query string is split into "&"-separated key=value pairs; shutdown happens only
            // when a key starting with "__counter" has a value that parses to the session start
            // count. For example, with a start count of 3, "__counter=3" matches, while
            // "__counter=abc" parses to -1.
            boolean isCanKill=false;
            String uri_=ohttp.getParameters();
            if(uri_!=null && uri_.length()>0) {
              ArrayList<String> apairs=StringTools.parseDelimiter(uri_,"&",null);
              PairedString paired=StringTools.parsePropertyValue(apairs,"=",null);
              ArrayList<String> afields_=paired.getFields();
              ArrayList<String> avalues_=paired.getValues();
              for(int n=0;n<afields_.size();n++) {
                String key=afields_.get(n);
                String val=avalues_.get(n);
                try {
                  // If sanitizing fails, the raw value is kept and still compared.
                  val=Sanitizer.sanitizeHTTPValue(val,"UTF-8");
                } catch(Exception ex) {}
                if(key!=null && key.startsWith("__counter")) {
                  int nval=-1;
                  try {
                    nval=Integer.parseInt(val);
                  } catch(Exception ex) {}
                  if(nval==ts.getStartCount()) {
                    EventLogger.info(new StringBuilder().append("Shutdown requested ").append(uri_).toString());
                    isCanKill=true;
                    break;
                  }
                }
              }
            }
            if(isCanKill) {
              oshut.setShutdown(true);
              new ServerShutDown(ts).start();
              // The exception leads to the catch block, which queues this request as a bad request
              // and logs the message.
              throw new Exception("Server shutting down");
            }
          } else if(ro!=null) {
            // Built once here and used by the proxy and file branches.
            ParseableObject po=new ParseableObject(ro,ohttp);
            if(ro.getType().equalsIgnoreCase(WEBSERVICE)) {
              // Admin instances do not serve web service routes and answer them as not found.
              if(!isAdminInstance) routeWebService(uri,ro,ohttp);
              else q_route_not_found.enqueue(ohttp);
            } else if(ro.getType().equalsIgnoreCase(PROXY)) {
              routeProxy(po,ohttp);
            } else if(ro.getType().equalsIgnoreCase(SQL)) {
              routeSQLWebService(uri,ro,ohttp);
            } else if(ro.getType().equalsIgnoreCase(FILE)) {	
              // Multipart bodies are accepted only on routes whose subtype is "upload". Otherwise
              // the request is answered as not found and the temporary file named in the
              // X-UploadedPath header is deleted; a delete failure is only logged.
              if(ohttp.getContentType()!=null && ohttp.getContentType().indexOf("multipart/form-data")>=0 && !ro.getSubType().equalsIgnoreCase("upload")) {
                q_route_not_found.enqueue(ohttp);
                ErrorLogger.log(new StringBuilder().append("Unsuitable route on ").append(uri).toString(),null,null);
                String tempPath=ohttp.getHeader("X-UploadedPath");
                if(tempPath!=null && tempPath.length()>0) {
                  try {
                    FileTools.deleteFile(tempPath);
                  } catch(Exception ex) {ErrorLogger.log(ex.getMessage(),ex,null);}
                }
              } else {
                routeFileService(po,ohttp);
              }
            } else if(ro.getType().equalsIgnoreCase(REDIRECT)) {
              routeRedirect(ro,ohttp);
            } else {
              q_route_not_found.enqueue(ohttp);
            }
          } else {
            q_route_not_found.enqueue(ohttp);
          }
        }
      } catch(Exception ex) {
        // A failure after a request was taken is answered through the bad-request queue, or with a
        // 405 for rejected methods. Errors while doing that are swallowed so the loop keeps
        // running.
        if(ohttp!=null) {
          try{
            if(!isUnsupportedMethod) {
              q_bad_request.enqueue(new BadRequestObject(ohttp,ex));
            } else {
              unsupportedMethod(ohttp);
            }
          } catch(Exception nex) {}
        }
        if(!isUnsupportedMethod) {
          ErrorLogger.log(ex.getMessage(),ex,null);
        }
      }
    }
    // Reached only once isEnd is set; notifies the parent thread.
    shutdownParent();
  }

  /**
   * The service name is the last path segment, so "/ws/getOrders" gives "getOrders". Web services
   * are looked up first, and workflows only when no web service matches. When neither matches and
   * the request targets the route's own URI, GET returns a listing, or the message map when the
   * query is exactly "mmap". Disabled or currently blocked names get the unavailable reply.
   */
  private final void routeWebService(String uri,RoutingObject ro,HTTPMessage ohttp) throws Exception {
    String name=uri.substring(uri.lastIndexOf("/")+1);
    WebServiceObject wo=wi==null?null:wi.getWebService(null,name);
    WebWorkflowObject cs=null;
    if(wo==null) {
      cs=wc==null?null:wc.getWorkflows(null,name);
    }
    if(wo==null && cs==null && ro.getURI().endsWith(name.trim()) && ohttp.getMethod().equalsIgnoreCase("GET") && ohttp.getParameters()!=null && ohttp.getParameters().equalsIgnoreCase("mmap")) {
      q_parser_response.enqueue(MessageMapLoader.getWebServices(wi,ri,ro,ohttp));
    } else if(wo==null && cs==null && ro.getURI().endsWith(name.trim()) && ohttp.getMethod().equalsIgnoreCase("GET")) {
      q_parser_response.enqueue(ListWebServices.listWebServices(wc,wi,ro,ohttp));
    } else if(cs!=null && !cs.isEnabled() || wo!=null && !wo.isEnabled() || bi.isBlocked(name,System.currentTimeMillis())) {
      q_unavailable.enqueue(ohttp);
    } else {
      // wo can still be null here, for example for a POST to the route's own URI. In that case the
      // engine check below is skipped and the request goes to the route's queue.
      ParseableObject po=null;
      if(cs!=null) {
        po=new ParseableObject(ro,cs,ohttp);
      } else {
        po=new ParseableObject(ro,wo,ohttp);
      }
      if(cs!=null) {
        WorkflowQueueImpl q_comp_request=null;
        // Path "orders" gives "WS-orders". A hit on the cached name skips the map lookup, and only
        // a found queue replaces the cache.
        String routeName=new StringBuilder().append("WS-").append(ro.getPath()).toString();
        if(routeName.equalsIgnoreCase(wsLastRouteName_workflow)) {
          q_comp_request=wsLastRouteQueue_workflow;
        } else {
          q_comp_request=hmap_q_ws_workflow.get(routeName);
          if(q_comp_request!=null) {
            wsLastRouteName_workflow=routeName;
            wsLastRouteQueue_workflow=q_comp_request;
          }
        }
        if(q_comp_request==null) {
          q_route_not_found.enqueue(ohttp);
        } else {
          // Only requests that reach a worker queue get a timeout entry; not-found replies do not.
          sendTimer(ohttp);
          q_comp_request.enqueue(new WorkflowMessageObject(po));
        }
      } else {
        ParseableQueueImpl q_soap_request=null;
        String routeName=new StringBuilder().append("WS-").append(ro.getPath()).toString();
        boolean isCompatible=true;
        // A web service must list the route path among its engines; otherwise no queue is chosen
        // and the request is answered as not found.
        if(wo!=null && !wo.getEngines().contains(ro.getPath())) isCompatible=false;
        if(isCompatible) {
          if(routeName.equalsIgnoreCase(wsLastRouteName)) {
            q_soap_request=wsLastRouteQueue;
          } else {
            q_soap_request=hmap_q_soap_request.get(routeName);
            if(q_soap_request!=null) {
              wsLastRouteName=routeName;
              wsLastRouteQueue=q_soap_request;
            }
          }
        }
        if(q_soap_request==null) {
          q_route_not_found.enqueue(ohttp);
        } else {
          sendTimer(ohttp);
          q_soap_request.enqueue(po);
        }
      }
    }
  }

  /**
   * An unknown name at the route's own URI returns the SQL service listing for any method, and any
   * other unknown name is answered as not found. The timeout entry is queued before the "WSSQL-"
   * queue lookup, so it is sent even when that queue is missing.
   */
  private final void routeSQLWebService(String uri,RoutingObject ro,HTTPMessage ohttp) throws Exception {
    String name=uri.substring(uri.lastIndexOf("/")+1);
    WebSQLServiceObject wo=si.getWebSQLService(null,name);
    if(wo==null && ro.getURI().endsWith(name.trim())) {
      q_parser_response.enqueue(ListWebServices.listWebSQLServices(si,ro,ohttp));
    } else if(wo==null) {
      q_route_not_found.enqueue(ohttp);
    } else {
      sendTimer(ohttp);
      ParseableObject po=new ParseableObject(ro,wo,ohttp);
      ParseableQueueImpl q_sql=hmap_q_sql.get("WSSQL-".concat(ro.getPath()));
      if(q_sql==null) {
        q_route_not_found.enqueue(ohttp);
      } else {
        q_sql.enqueue(po);
      }
    }
  }

  /**
   * Queues the timeout entry, then the parsed request, for the file workers.
   */
  private final void routeFileService(ParseableObject po,HTTPMessage ohttp) throws Exception {
    sendTimer(ohttp);
    q_files.enqueue(po);
  }

  /**
   * Same sequence as routeFileService, but onto the proxy queue.
   */
  private final void routeProxy(ParseableObject po,HTTPMessage ohttp) throws Exception {
    sendTimer(ohttp);
    q_proxy.enqueue(po);
  }

  /**
   * Replies with a 302 whose target is the route's configured path; no timeout entry is needed
   * since the reply is built here.
   */
  private final void routeRedirect(RoutingObject ro,HTTPMessage ohttp) throws Exception {
    q_parser_response.enqueue(HTTP302Redirect.getRedirect(ohttp,ro.getPath()));
  }

  /**
   * Replies 200 with an Allow header listing GET, HEAD, POST and OPTIONS, and always closes the
   * connection, passing false for keep-alive to match.
   */
  private final void listOptions(HTTPMessage ohttp) throws Exception {
    ArrayList<String> ahead=new ArrayList<String>(20);
    ahead.add("HTTP/1.1 200 OK\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Allow: GET,HEAD,POST,OPTIONS\r\n");
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
    ahead.add("Connection: close\r\n");
    ResponseObject oresp=ResponseHelper.getResponseObjectFiles(ohttp,ahead,false,false,null);
    q_parser_response.enqueue(oresp);
  }

  /**
   * Replies 405 and keeps the connection open only when the request asked for keep-alive, with the
   * header and the flag given to ResponseHelper kept in agreement.
   */
  private final void unsupportedMethod(HTTPMessage ohttp) throws Exception {
    ArrayList<String> ahead=new ArrayList<String>(20);
    ahead.add("HTTP/1.1 405 Method Not Allowed\r\n");
    ahead.add("Server: scc\r\n");
    ahead.add("Cache-Control: private, no-cache, no-store, must-revalidate\r\n");
    boolean isKeepAlive=ohttp.isKeepAlive();
    if(!isKeepAlive) ahead.add("Connection: close\r\n"); else ahead.add("Connection: keep-alive\r\n");
    ResponseObject oresp=ResponseHelper.getResponseObjectFiles(ohttp,ahead,isKeepAlive,false,null);
    q_parser_response.enqueue(oresp);
  }

  /**
   * Uses the request's own timeout, reference, timestamp and remote address. The URI comes from
   * the message, not the stripped form computed in run.
   */
  private final void sendTimer(HTTPMessage ohttp) throws Exception {
    BeanTimeoutHTTP otimeout=new BeanTimeoutHTTP(ohttp.getTimeout(),ohttp.getReferenceAndCount(),ohttp.getTimestamp(),ohttp.getRemoteIP(),ohttp.getRemotePort(),ohttp.getURI(),ohttp.getMethod());
    q_timer.enqueue(otimeout);
  }
  
  private final void enqueueCommsLog(HTTPMessage ohttp) throws Exception {
  }
}
