/*
 * Builds the long-running support servers that service the proxy's queues: timers, error
 * responders, status, functions, configuration change monitoring, static files, events and proxy
 * input/output. Each factory creates its server from queues, registries and tables the caller has
 * already built, so the same queue objects can connect several servers; for example, the
 * ResponseQueueImpl passed as q_parser_response reaches most of them. Every server gets a fixed
 * display name plus the caller's tn string. The list-returning loaders build their instances in a
 * counted loop and give each one a numbered name. None of the factories starts the objects it
 * returns.
 */
package com.braledex.crossroads.iris.loader.services;

import com.braledex.crossroads.iris.foundation.registry.EventMsgRegistryImpl;
import com.braledex.crossroads.iris.foundation.registry.EventsQueueRegistryImpl;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCPImpl;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.servers.ServerChangesMonitor;
import com.braledex.crossroads.iris.servers.ServerFunctions;
import com.braledex.crossroads.iris.servers.ServerStatus;
import com.braledex.crossroads.iris.servers.ServerTimerHTTP;
import com.braledex.crossroads.iris.servers.ServerTimerWS;
import com.braledex.crossroads.iris.servers.core.ServerProxyInput;
import com.braledex.crossroads.iris.servers.core.ServerProxyOutput;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.servers.core.events.ServerEvents;
import com.braledex.crossroads.iris.servers.core.files.ServerFiles;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSRequest;
import com.braledex.crossroads.iris.servers.errors.ServerErrorBadRequest;
import com.braledex.crossroads.iris.servers.errors.ServerErrorImages;
import com.braledex.crossroads.iris.servers.errors.ServerErrorInternalError;
import com.braledex.crossroads.iris.servers.errors.ServerErrorRequestTimeout;
import com.braledex.crossroads.iris.servers.errors.ServerErrorRouteNotFound;
import com.braledex.crossroads.iris.servers.errors.ServerErrorUnavailable;
import com.braledex.crossroads.iris.tables.ActionTableImpl;
import com.braledex.crossroads.iris.tables.BlockedTableImpl;
import com.braledex.crossroads.iris.tables.IPValidTableImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.RoutingTableImpl;
import com.braledex.crossroads.iris.tables.RuleTableImpl;
import com.braledex.crossroads.iris.tables.WebApplicationTableImpl;
import com.braledex.crossroads.iris.tables.WebSQLConnectionTableImpl;
import com.braledex.crossroads.iris.tables.WebSQLServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowTableImpl;
import com.braledex.crossroads.iris.threads.ThreadIrisSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Support Servers Loader class.<br>
 */
public class LoadSupportServers {

	/** HTTP Timer Server. */
	public static final ServerTimerHTTP loadTimerServer(ThreadParentImpl ti, String tn, 
                                                                     TimeoutHTTPObjectQueueImpl q_http_timer, 
                                                                     TimeoutHTTPObjectQueueImpl q_request_timeout, 
                                                                     TimeoutWSObjectQueueImpl q_ws_timer) throws Exception {
		// The two TimeoutHTTPObjectQueueImpl arguments share a type, so the compiler will not
		// catch it if q_http_timer and q_request_timeout are swapped here or at the call site;
		// keep their order.
		return new ServerTimerHTTP(ti, "Timer", tn, q_http_timer, q_request_timeout, q_ws_timer);
	}

	/** WS Timer Server. */
	public static final ServerTimerWS loadWSTimerServer(ThreadParentImpl ti, String tn, 
                                                                     TimeoutWSObjectQueueImpl q_timer,
                                                                     HashMap<String,EPQueueImpl> q_request_timeout) throws Exception {
		// q_request_timeout here is the map of endpoint queues keyed by String, not a single
		// timeout queue as in the HTTP timer.
		return new ServerTimerWS(ti, "WebServiceTimer", tn, q_timer, q_request_timeout);
	}

	/** Route not found Server. */
	public static final ServerErrorRouteNotFound loadRouteNotFoundServer(ThreadParentImpl ti, String tn, HTTPQueueImpl q_route_not_found, ResponseQueueImpl q_parser_response) throws Exception {
		return new ServerErrorRouteNotFound(ti, "RouteNotFound", tn, q_route_not_found, q_parser_response);
	}

	/** HTTP Timeout error. */
	public static final ServerErrorRequestTimeout loadRequestTimeoutServer(ThreadParentImpl ti, String tn, TimeoutHTTPObjectQueueImpl q_request_timeout, ResponseQueueImpl q_parser_response) throws Exception {
		return new ServerErrorRequestTimeout(ti, "Timeout", tn, q_request_timeout, q_parser_response);
	}

	/** Images server. */
	public static final ServerErrorImages loadErrorImagesServer(ThreadParentImpl ti, String tn, HTTPQueueImpl q_error_images, HTTPQueueImpl q_route_not_found, ResponseQueueImpl q_parser_response) throws Exception {
		// Unlike the other error servers, this one is also handed the route-not-found queue, along
		// with its own input and the shared response queue.
		return new ServerErrorImages(ti, "ErrorImages", tn, q_error_images, q_route_not_found, q_parser_response);
	}

	/** BAD request errors. */
	public static final ServerErrorBadRequest loadBadRequestServer(ThreadParentImpl ti, String tn, BadRequestQueueImpl q_bad_request, ResponseQueueImpl q_parser_response) throws Exception {
		return new ServerErrorBadRequest(ti, "BadRequest", tn, q_bad_request, q_parser_response);
	}

	/** Internal error Server */
	public static final ServerErrorInternalError loadInternalErrorServer(ThreadParentImpl ti, String tn, boolean showstack, InternalErrorQueueImpl q_internal_error, ResponseQueueImpl q_parser_response) throws Exception {
		// showstack is passed through unchanged, so whether stack traces are shown is decided by
		// the caller and fixed for this server's lifetime.
		return new ServerErrorInternalError(ti, "InternalError", tn, showstack, q_internal_error, q_parser_response);
	}

	/** Unavailable error */
	public static final ServerErrorUnavailable loadUnavailableServer(ThreadParentImpl ti, String tn, HTTPQueueImpl q_unavailable, ResponseQueueImpl q_parser_response) throws Exception {
		return new ServerErrorUnavailable(ti, "UnavailableError", tn, q_unavailable, q_parser_response);
	}

	/** Iris server info request */
	public static final ServerStatus loadStatusServer(ThreadParentImpl ti, ThreadIrisSessionImpl ts, String tn, HTTPQueueImpl q_status, ResponseQueueImpl q_parser_response, SocketRegistryHTTPImpl si, SocketRegistryTCPImpl sk, String servername) throws Exception {
		// Both socket registries and servername go straight to the status server along with the
		// session thread ts; the session thread is only supplied here, not to the other servers in
		// this class.
		return new ServerStatus(ti, ts, "StatusServer", tn, q_status, q_parser_response, si, sk, servername);
	}

	/** Blocking server loading. */
	public static final ServerFunctions loadBlockingServer(ThreadParentImpl ti, String tn, HTTPQueueImpl q_blocking, ResponseQueueImpl q_parser_response, BadRequestQueueImpl q_bad_request, WebServiceTableImpl wi, BlockedTableImpl bi, MIMETableImpl mi ) throws Exception {
		// The method name says blocking, but what is built is a ServerFunctions named
		// "FunctionServer" that reads from q_blocking and has the web service, blocked and MIME
		// tables plus the bad-request queue.
		return new ServerFunctions(ti, "FunctionServer", tn, q_blocking, q_parser_response, q_bad_request, wi, bi, mi);
	}

	/** Changes server loading. */
	public static final ServerChangesMonitor loadChangesServer(ThreadParentImpl ti, String tn, ArrayList<String> aappcode, 
            String path_base, 
            String path_webrouting, RoutingTableImpl rt,
            String path_webservice, WebServiceTableImpl wt,
            String path_sqlservice, WebSQLServiceTableImpl st,
            String path_jdbc, WebSQLConnectionTableImpl ct, 
            String path_mime, MIMETableImpl mt, 
            String path_webip, IPValidTableImpl ip, 
            String path_webapp, WebApplicationTableImpl ai, 
            String path_webworkflow, WebWorkflowTableImpl wi, 
            String path_webrule, RuleTableImpl ru, 
            String path_webaction, ActionTableImpl ac) throws Exception {
		// Each configuration path is passed next to the table it feeds, in a fixed order; all the
		// paths are Strings, so reordering two pairs compiles silently and connects a table to the
		// wrong path.
		return new ServerChangesMonitor(ti, "ChangesServer", tn, aappcode, 
                path_base, 
                path_webrouting, rt,
                path_webservice, wt,
                path_sqlservice, st,
                path_jdbc, ct, 
                path_mime, mt, 
                path_webip, ip, 
                path_webapp, ai, 
                path_webworkflow, wi, 
                path_webrule, ru, 
                path_webaction, ac);
	}

	/** Files Servers loading. */
	public static final ArrayList<ServerFiles> loadFileServers(ThreadParentImpl ti, 
    		String tn, String path_base, ParseableQueueImpl q_files, ResponseQueueImpl q_parser_response, HTTPQueueImpl q_route_not_found, BadRequestQueueImpl q_bad_request, MIMETableImpl mi, SocketRegistryHTTPImpl si) throws Exception {
	    // Every file server built here shares the same q_files input and response queue.
	    ArrayList<ServerFiles> files = new ArrayList<ServerFiles>();
	    // With nservice fixed at 1 the loop makes a single server named "Files-0"; raising it adds
	    // "Files-1" and so on, all reading the same queue.
	    int nservice = 1;
	    for (int i = 0; i < nservice; i++) {
			String serviceName = new StringBuilder("Files-").append(Integer.toString(i)).toString();
			files.add(new ServerFiles(ti, serviceName, tn, path_base, q_files, q_parser_response, q_route_not_found, q_bad_request, mi, si));
	    }
		return files;
	}
	
	/** Event processing server loading. */
	public static final ArrayList<ServerEvents> loadEventServers(ThreadParentImpl ti, String tn, RuleTableImpl ru, ActionTableImpl ac, WebServiceTableImpl wt, EventMsgRegistryImpl em, ArrayList<ServerWSRequest> srv_ws_in, EventQueueImpl q_events, HTTPQueueImpl q_parser_request, ResponseQueueImpl q_parser_response, EventsQueueRegistryImpl eq) throws Exception {
        ArrayList<ServerEvents> events = new ArrayList<ServerEvents>();
	    HashMap<String,ServerWSImpl> hengines = new HashMap<String,ServerWSImpl>();
	    for (ServerWSImpl srv:srv_ws_in) {
	    	hengines.put(srv.getEngineName(), srv);
	    }
	    // One event server is made; its loop index i is passed both in the name ("Events-0") and
	    // as a separate argument to the constructor.
	    int nservice = 1;
	    for (int i = 0; i < nservice; i++) {
			String serviceName = new StringBuilder("Events-").append(Integer.toString(i)).toString();
	    	events.add(new ServerEvents(ti, serviceName, tn, i, ru, ac, em, q_events, q_parser_request, eq));
	    }
		return events;
	}

	/** Proxy requests servers loading. */
	public static final ArrayList<ServerProxyInput> loadProxyRequestServers(ThreadParentImpl ti, 
			String tn, ParseableQueueImpl q_proxy, 
			HashMap<String,EPQueueImpl> hmap_q_endpoint_request, 
			HTTPQueueImpl q_route_not_found, 
			BadRequestQueueImpl q_bad_request, 
			int idx_q_return) throws Exception {
	    ArrayList<ServerProxyInput> proxy = new ArrayList<ServerProxyInput>();
        // A single input proxy "ProxyIn-0" is built; it gets the endpoint-queue map keyed by
        // String, the fallback queues for unknown routes and bad requests, and idx_q_return
        // unchanged.
        int nservice = 1;
		for (int i = 0; i < nservice; i++) {
			String serviceName = new StringBuilder("ProxyIn-").append(Integer.toString(i)).toString();
			proxy.add(new ServerProxyInput(ti, serviceName, tn, q_proxy, hmap_q_endpoint_request, q_route_not_found, q_bad_request, idx_q_return));
        }
		return proxy;
	}

	/** Proxy responses servers loading. */
	public static final ArrayList<ServerProxyOutput> loadProxyResponseServers(ThreadParentImpl ti, String tn, EPQueueImpl q_proxy, ResponseQueueImpl q_parser_response, InternalErrorQueueImpl q_internal_error, MIMETableImpl mi) throws Exception {
		ArrayList<ServerProxyOutput> proxy = new ArrayList<ServerProxyOutput>();
		// A single output proxy "ProxyOut-0" is built from the one endpoint queue given; the
		// literal 4096 and true are passed as fixed constructor arguments for every instance.
		int nservice = 1;
		for (int i = 0; i < nservice; i++) {
			String serviceName = new StringBuilder("ProxyOut-").append(Integer.toString(i)).toString();
			proxy.add(new ServerProxyOutput(ti, serviceName, tn, q_proxy, q_parser_response, q_internal_error, 4096, true, mi));
		}
		return proxy;
	}

}
