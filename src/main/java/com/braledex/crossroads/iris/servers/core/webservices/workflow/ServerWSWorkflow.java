/*
 * Runs a workflow engine thread that takes messages from q_ws_request and turns each into at most
 * one outgoing item. Request messages are routed by their keyless query parameter to diagnostic
 * pages (WSDL, form, listing, not-supported page) or, by engine type, to the request handler.
 * Response messages are logged and passed to the response handler. A handler result is either a
 * further outgoing request, queued to q_parser_request, or a reply, queued to q_parser_response.
 * initialize() must build both handlers before the loop starts, and when the loop ends, the
 * transform logger gets a SHUTDOWN item before shutdownParent() runs.
 */
package com.braledex.crossroads.iris.servers.core.webservices.workflow;

import com.braledex.crossroads.iris.foundation.BadRequestObject;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.ParseableObject;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.WorkflowMessageObject;
import com.braledex.crossroads.iris.foundation.beans.BeanWorkflowProcess;
import com.braledex.crossroads.iris.helpers.RESTCompositeHelper;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.helpers.SOAPCompositeHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.RequestLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.tables.WebWorkflowObject;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.iris.workflow.FlowAbstractObject;
import com.braledex.crossroads.iris.workflow.FlowRestObject;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Purpose: This class will represent a workflow 
 *         engine in the Iris layer which is responsible
 *         for handling workflow specific request/response
 *         and connecting multiple web services together
 *         to form a business process.  
 */
public class ServerWSWorkflow extends ServerWSWorkflowAbstract {
    /**
     * Host name handed to the WSDL and form helpers when they build their responses.
     */
    private String exthost;
    /**
     * q_ws_request is the only input; unrouted requests go to q_route_not_found, failed requests
     * to q_bad_request, outgoing calls to q_parser_request and replies to q_parser_response.
     * q_comms_log may be null, which turns off comms records.
     */
    private HTTPQueueImpl q_route_not_found;
    private BadRequestQueueImpl q_bad_request;
    private WorkflowQueueImpl q_ws_request;
    private HTTPQueueImpl q_parser_request;
    private ResponseQueueImpl q_parser_response;
    private WorkflowReversalQueueImpl q_ws_reversal;
    private TransformLogQueueImpl q_transform_logger;
    private CommsLogQueueImpl q_comms_log;
    
    private String type; // REST or SOAP
    /**
     * Compression threshold and flag, passed unchanged to the helpers and to both handlers.
     */
    private int gzipsize;
    private boolean gzip;
    /**
     * Shared by the request and response handlers, which initialize() builds with this same
     * instance.
     */
    private ServerWSWorkflowState wfstate;
    
    /**
     * Null until initialize() runs at the start of run().
     */
    private ServerWSWorkflowRequestHandler requestHandler;
    private ServerWSWorkflowResponseHandler responseHandler;
    
    public ServerWSWorkflow(ThreadParentImpl ti, String name, String pi, String enginename, 
    		String exthost, HTTPQueueImpl q_route_not_found, BadRequestQueueImpl q_bad_request, 
    		WorkflowQueueImpl q_ws_request, HTTPQueueImpl q_parser_request, ResponseQueueImpl q_parser_response,
    		WorkflowReversalQueueImpl q_ws_reversal, TransformLogQueueImpl q_transform_logger, CommsLogQueueImpl q_comms_log, 
    		HashMap<String, ServerWSImpl> wsrequest, WebServiceTableImpl wt, MIMETableImpl mt, 
    		String type, String prefer, boolean forbidalias, int gzipsize, boolean gzip, ServerWSWorkflowState wfstate) throws Exception {
        super(ti, name, pi, wt, mt, wsrequest, enginename, prefer);
        this.exthost = exthost;
        this.q_route_not_found = q_route_not_found;
        this.q_bad_request = q_bad_request;
        this.q_ws_request = q_ws_request;
        this.q_parser_request = q_parser_request;
        this.q_parser_response = q_parser_response;
        this.q_ws_reversal = q_ws_reversal;
        this.q_transform_logger = q_transform_logger;
        this.q_comms_log = q_comms_log;
        this.wsrequest = wsrequest;
        this.type = type;
        this.gzipsize = gzipsize;
        this.gzip = gzip;
        this.wfstate = wfstate;
    }
    
    public void run() {
    	try {
	        // A failure to raise the priority is only logged; the loop still runs.
	        setPriority(8);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null); 
		}
        EventLogger.debug("Thread started: [" + Long.toString(Thread.currentThread().getId()) + "] " + getFullName() + ".");
        
        // Must come before the loop, since both handlers are created here and used for every
        // message.
        initialize();
        
		// isEnd is tested once per pass, after each dequeue returns.
		while (!isEnd) {
			WorkflowMessageObject co = null;
			HTTPMessage oreqs = null;
			ResponseObject oresp = null;
            // Stays -1 while no message is held; otherwise it is the arrival time used for both
            // comms log records.
            long now = -1;
			try {
				co = q_ws_request.dequeue(120*1000); // wait up to 2 minutes
				
				// A null result skips the pass, and the loop tests isEnd again.
				if (co != null) {
	                now = System.currentTimeMillis();
					if (co.isRequest()) {
				        // The value of the parameter without a key selects a diagnostic page; each
				        // match below ignores case.
				        String wsdl = co.getRequestObject().getHttpMessage().getNoKeyParameter();
						// Checked first, so a request with no workflow route never reaches the
						// pages or handlers; it goes to the route-not-found queue and leaves oreqs
						// and oresp null.
						if (co.getRequestObject().getWebWorkflowObject() == null) {
							// no route found
							q_route_not_found.enqueue(co.getRequestObject().getHttpMessage());
		                    ErrorLogger.log("Route not allowed on " + co.getRequestObject().getHttpMessage().getURI(), null, co.getRequestObject().getHttpMessage().getReferenceAndCount());
						}
						else if (wsdl != null && wsdl.equalsIgnoreCase("wsdl")) {
							// A WSDL is built only for SOAP engines; other types get the plain
							// listing from getOkay.
							if (type.equalsIgnoreCase("SOAP")) {
								oresp = getWSDL(co.getRequestObject());
							}
							else {
								oresp = getOkay(co.getRequestObject());
							}
						}
						else if (wsdl != null && wsdl.equalsIgnoreCase("wadl")) {
							// getWADL returns the not-supported page, so REST callers get that
							// listing with a notice.
							if (type.equalsIgnoreCase("REST")) {
								oresp = getWADL(co.getRequestObject());
							}
							else if (type.equalsIgnoreCase("SOAP")) {
						        oresp = getOkay(co.getRequestObject());
							}
							else {
						        oresp = getOkay(co.getRequestObject());
							}
						}
						else if (wsdl != null && wsdl.equalsIgnoreCase("test")) {
							// REST engines get a generated form; SOAP and other types get the
							// plain listing.
							if (type.equalsIgnoreCase("REST")) {
								oresp = getForm(co.getRequestObject());
							}
							else if (type.equalsIgnoreCase("SOAP")) {
						        oresp = getOkay(co.getRequestObject());
							}
							else {
						        oresp = getOkay(co.getRequestObject());
							}
						}
						else if (wsdl != null && wsdl.equalsIgnoreCase("mmap")) {
							// Served for every engine type, always as the not-supported page.
							oresp = getMessageMap(co.getRequestObject());
						}
						else if (type.equalsIgnoreCase("REST")) {
							BeanWorkflowProcess obean = requestHandler.processRequestREST(enginename, co.getRequestObject());
							// The handler's result type decides the outcome: TYPE_REQUEST means a
							// further outgoing call, TYPE_RESPONSE a reply to the client, and any
							// other type leaves both null.
							if (obean.getType() == BeanWorkflowProcess.TYPE_REQUEST) {
								oreqs = obean.getRequestObject();
							}
							else if (obean.getType() == BeanWorkflowProcess.TYPE_RESPONSE) {
								oresp = obean.getResponseObject();
							}
						}
						else if (type.equalsIgnoreCase("SOAP") && co.getRequestObject().getHttpMessage().getMethod().equalsIgnoreCase("POST")) {
							BeanWorkflowProcess obean = requestHandler.processRequestSOAP(enginename, co.getRequestObject());
							if (obean.getType() == BeanWorkflowProcess.TYPE_REQUEST) {
								oreqs = obean.getRequestObject();
							}
							else if (obean.getType() == BeanWorkflowProcess.TYPE_RESPONSE) {
								oresp = obean.getResponseObject();
							}
						}
						else if (type.equalsIgnoreCase("SOAP")) {
					        oresp = getOkay(co.getRequestObject());
						}
					}
					else {
						// it is a response
						ResponseLogger.log(co.getResponseObject());
						// A received response is recorded with marker R only when a comms queue
						// exists and the response has data; the recorded length is the data
						// array's byte count.
						if (q_comms_log != null && co.getResponseObject().getData() != null) {
		    				q_comms_log.enqueue(new CommsLogObject(now,
		    						co.getResponseObject().getReference(),
		    						co.getResponseObject().getCounter(),
		    						co.getResponseObject().getNode(),
		    						"R",
		    						co.getResponseObject().getData().length,
		    						"UTF-8",
		    						"COMPEP",
		    						getFullName(),
		    						null,
		    						co.getResponseObject().getData()));
						}
						// The response handler gets the same enginename and, as on the request
						// path, yields either another call or a reply.
						BeanWorkflowProcess obean = responseHandler.processResponse(enginename, co.getResponseObject());
						if (obean.getType() == BeanWorkflowProcess.TYPE_REQUEST) {
							oreqs = obean.getRequestObject();
						}
						else if (obean.getType() == BeanWorkflowProcess.TYPE_RESPONSE) {
							oresp = obean.getResponseObject();
						}						
					}
					// At most one queue receives output per message, and an outgoing request wins
					// over a reply.
					if (oreqs != null) {
				        RequestLogger.log(oreqs);
				        // Outgoing data is recorded with marker S under the arrival time of the
				        // message that caused it.
				        if (q_comms_log != null && oreqs.getData() != null) {
		    				q_comms_log.enqueue(new CommsLogObject(now,
		    						oreqs.getReference(),
		    						oreqs.getCounter(),
		    						oreqs.getNode(),
		    						"S",
		    						oreqs.getData().length,
		    						"UTF-8",
		    						"COMPEP",
		    						getFullName(),
		    						null,
		    						oreqs.getData()));
				        }
				        q_parser_request.enqueue(oreqs);
					}
					else if (oresp != null) {
						q_parser_response.enqueue(oresp);
					}		
				}
			}
			catch (Exception ex) {
				// Only failed requests go to the bad-request queue with their exception; failed
				// responses are only logged. An error while queuing is ignored so the loop keeps
				// running.
				if (co != null && co.isRequest()) {
					// This is a request object
					ParseableObject po = co.getRequestObject();
					if (po != null) {
						try {
							q_bad_request.enqueue(new BadRequestObject(po.getHttpMessage(), ex));
						}
						catch (Exception ex2) {}
					}
				}
				
				// The reference is read in its own try block so a malformed message still lets the
				// main error be logged, then with a null reference.
				String ref = null;
				try {
					if (co != null) {
						if (co.isRequest()) {
							ref = co.getRequestObject().getHttpMessage().getReferenceAndCount();
						}
						else {
							ref = co.getResponseObject().getReferenceAndCount();
						}
					}
				}
				catch (Exception ex2) {
					ErrorLogger.log(ex2.getMessage(), ex2, null); 
				}
				
				ErrorLogger.log(ex.getMessage(), ex, ref);
			}
		}
		// Tell the transform logger to shut down
		if (q_transform_logger != null) {
			try {
				// Sent once, after the loop ends and before shutdownParent(); apart from the
				// SHUTDOWN marker its fields are empty, null, false or -1.
				q_transform_logger.enqueue(new TransformLogObject("", "SHUTDOWN", null, null, null, null, false, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, -1, -1, null, null, null, null));
			}
			catch (Exception ex) {}
		}
		
        shutdownParent();
    }    
    
    private final void initialize() {
    	// Short pause before the handlers are created
    	try {
			// An interrupt during the pause is ignored and the handlers are still built.
			Thread.sleep(2000);
		} catch (InterruptedException e) {}
    	// Both handlers share the tables, the web service map, wfstate and the reversal and
    	// transform queues; only the response handler also receives q_parser_response.
    	requestHandler = new ServerWSWorkflowRequestHandler(getName(), getFullName(), type, getPreferredResponse(), wfstate, 
        		wt, mt, gzipsize, gzip, wsrequest, q_ws_reversal, q_transform_logger);
    	responseHandler = new ServerWSWorkflowResponseHandler(getName(), getFullName(), type, getPreferredResponse(), wfstate, 
        		wt, mt, gzipsize, gzip, wsrequest, q_parser_response, q_ws_reversal, q_transform_logger);
    }
    
	private final ResponseObject getWSDL(ParseableObject po) throws Exception {
		// Passes the engine host and compression settings so the helper can build the WSDL for
		// this workflow.
		return SOAPCompositeHelper.getWorkflowWSDL(exthost, po.getWebWorkflowObject(), po.getHttpMessage(), gzip, gzipsize);
	}
	
	private final ResponseObject getWADL(ParseableObject po) {
		return getNotSupported(po);
	}
	
	private final ResponseObject getForm(ParseableObject po) throws Exception {
		// Same inputs as the WSDL call, in the order RESTCompositeHelper expects.
		return RESTCompositeHelper.getCompositeForm(po.getWebWorkflowObject(), po.getHttpMessage(), exthost, gzip, gzipsize);
	}
	
	private final ResponseObject getMessageMap(ParseableObject po) {
		return getNotSupported(po);
	}
	
	/**
	 * Builds a plain-text 200 reply that lists each REST flow of the workflow with its service
	 * name and message map; flows of other kinds are left out.
	 */
	private final ResponseObject getOkay(ParseableObject po) {
		WebWorkflowObject wo = po.getWebWorkflowObject();
    	HTTPMessage ohttp = po.getHttpMessage();
    	StringBuilder sb = new StringBuilder();

        sb.append("Hello, this is " + wo.getName() + " workflow web service for the following:\r\n\r\n");
        for (FlowAbstractObject fao : wo.getFlows()) {
        	if (fao instanceof FlowRestObject) {
        		FlowRestObject fro = (FlowRestObject)fao;
            	String name = fro.getURI();
            	// The service name is the last path segment with any query cut off, e.g.
            	// /api/orders/create?x=1 becomes /api/orders/create, then create. A ? at index 0
            	// is kept, and a URI without / is used whole because lastIndexOf gives -1.
            	int x = name.indexOf("?");
            	if (x > 0) {
            		name = name.substring(0, x);
            	}
            	int y = name.lastIndexOf("/");
            	name = name.substring(y+1);
            	// A failed lookup is logged with the request reference and that flow is left out,
            	// so the page is still sent.
            	try {
		            WebServiceObject wso = wt.getWebService(null, name);
		            
		            sb.append("\tURI: " + fro.getURI() + "\r\n" +
			            	  "\tService Name: " + wso.getName() + "\r\n" +
		            		  "\tMessage Map: " + wso.getMessageMapName() + "\r\n");
		            sb.append("\r\n");
            	}
            	catch (Exception ex) {
            		ErrorLogger.log("Failed to get " + name + ".", ex, ohttp.getReferenceAndCount());
            	}
        	}
        }

        byte[] bdata = StringTools.toByteArray(sb.toString());
        
        ArrayList<String> ahead = new ArrayList<String>(20);
        ahead.add("HTTP/1.1 200 OK\r\n");
        ahead.add("Server: scc\r\n");
   		ahead.add("Content-Type: text/plain\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
        // The length is taken from bdata, the bytes of the body built above.
        ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
        
        // The Connection header follows the request's keep-alive state, which is also passed to
        // the helper.
        boolean isKeepAlive = ohttp.isKeepAlive();
        if (!isKeepAlive) {
    		ahead.add("Connection: close\r\n");
		}
    	else {
    		ahead.add("Connection: keep-alive\r\n");
    	}
        String method = ohttp.getMethod();
        boolean head = false;
        // HEAD is matched ignoring case, and a null method counts as not HEAD.
        if (method != null && method.equalsIgnoreCase("HEAD")) {
        	head = true;
        }
        String msgid = ohttp.getMessageId();
        String msgseq = ohttp.getMessageSequence();
        // If either the message id or the sequence is missing, both are replaced by the request's
        // reference and counter, so the pair always comes from one source.
        if (msgid == null || msgseq == null) {
        	msgid = ohttp.getReference();
        	msgseq = ohttp.getCounter();
        }
        return ResponseHelper.getResponseObjectOverrideMessageID(ohttp, ahead, gzipsize, head, isKeepAlive, head, msgid, msgseq, bdata);
	}
	
	/**
	 * Uses the same reply layout as getOkay, but adds a not-supported notice at the top and still
	 * answers with status 200.
	 */
	private final ResponseObject getNotSupported(ParseableObject po) {
		WebWorkflowObject wo = po.getWebWorkflowObject();
    	HTTPMessage ohttp = po.getHttpMessage();
    	StringBuilder sb = new StringBuilder();

		sb.append("The function you requested is not supported at the moment.\r\n\r\n");
        sb.append("Hello, this is " + wo.getName() + " workflow web service for the following:\r\n\r\n");
        
        // Unlike getOkay, a null flow list is handled with a fixed line instead of the listing.
        if (wo.getFlows() != null) {
	        for (FlowAbstractObject fao : wo.getFlows()) {
	        	if (fao instanceof FlowRestObject) {
	        		FlowRestObject fro = (FlowRestObject)fao;
	            	String name = fro.getURI();
	            	int x = name.indexOf("?");
	            	if (x > 0) {
	            		name = name.substring(0, x);
	            	}
	            	int y = name.lastIndexOf("/");
	            	name = name.substring(y+1);
		            // There is no try block here, so any exception from the lookup propagates to
		            // run(), which sends a failed request to the bad-request queue.
		            WebServiceObject wso = wt.getWebService(null, name);
	
		            sb.append("\tURI: " + fro.getURI() + "\r\n" +
		            	      "\tService Name: " + wso.getName() + "\r\n" +
		            		  "\tMessage Map: " + wso.getMessageMapName() + "\r\n");
		            sb.append("\r\n");
	        	}
	        }
        }
        else {
        	sb.append("No workflow definition found.\r\n");
        }
        
        byte[] bdata = StringTools.toByteArray(sb.toString());
        
        ArrayList<String> ahead = new ArrayList<String>(20);
        ahead.add("HTTP/1.1 200 OK\r\n");
        ahead.add("Server: scc\r\n");
   		ahead.add("Content-Type: text/plain\r\n");
		ahead.add("Cache-Control: max-age=3600, must revalidate\r\n");
        ahead.add("Content-Length: " + Integer.toString(bdata.length) + "\r\n");
        
        boolean isKeepAlive = ohttp.isKeepAlive();
        if (!isKeepAlive) {
    		ahead.add("Connection: close\r\n");
		}
    	else {
    		ahead.add("Connection: keep-alive\r\n");
    	}
        String method = ohttp.getMethod();
        boolean head = false;
        if (method != null && method.equalsIgnoreCase("HEAD")) {
        	head = true;
        }
        String msgid = ohttp.getMessageId();
        String msgseq = ohttp.getMessageSequence();
        // Uses the same id fallback as getOkay.
        if (msgid == null || msgseq == null) {
        	msgid = ohttp.getReference();
        	msgseq = ohttp.getCounter();
        }
        return ResponseHelper.getResponseObjectOverrideMessageID(ohttp, ahead, gzipsize, head, isKeepAlive, head, msgid, msgseq, bdata);
	}
}
