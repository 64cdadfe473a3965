/*
 * Builds the queues that connect the server's threads. Each fixed queue has its own factory method
 * with a hard-coded name. The per-engine, per-endpoint and per-startpoint queues are built from
 * configuration elements and returned in a HashMap whose key is the same string as the queue's
 * name. A producer and a consumer only exchange data if both are given the same returned instance.
 * For EPQueue and BadRequestQueue the name is what getName returns and what appears in the
 * "Enqueue not successful" exception.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.queues.BadRequestQueue;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueue;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueue;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.ErrorQueue;
import com.braledex.crossroads.iris.queues.ErrorQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueue;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueue;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.InternalErrorQueue;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueue;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueue;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.ReversibleQueue;
import com.braledex.crossroads.iris.queues.ReversibleQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueue;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueue;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueue;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueue;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueue;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowQueue;
import com.braledex.crossroads.iris.queues.WorkflowQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueue;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.phoenix.common.XMLElement;

import java.util.HashMap;

/**
 * Creates the queues between the threads; every call returns a new queue.
 */
public class LoadQueues
{
	public static final StringQueueImpl loadHTTPReaderQueue() {
		return new StringQueue("HTTPReader");
	}

	public static final ResponseQueueImpl loadHTTPWriterQueue() {
		return new ResponseQueue("HTTPWriter");
	}

	public static final StringQueueImpl loadHTTPDisconnectQueue() {
		return new StringQueue("HTTPDisconnect");
	}

	public static final HTTPQueueImpl loadInputParserQueue() {
		return new HTTPQueue("InputParser");
	}

	/**
	 * Same queue class as loadHTTPWriterQueue and loadResponseLogQueue; only the name tells these
	 * response queues apart.
	 */
	public static final ResponseQueueImpl loadOutputParserQueue() {
		return new ResponseQueue("OutputParser");
	}

	public static final ParseableQueueImpl loadFilesQueue() {
		return new ParseableQueue("Files");
	}

	public static final ParseableQueueImpl loadProxyRequestQueue() {
		return new ParseableQueue("ProxyRequest");
	}

	public static final EPQueueImpl loadProxyResponseQueue() {
		return new EPQueue("ProxyResponse");
	}

	/**
	 * loadTimerQueue and loadTimeoutQueue build the same TimeoutHTTPObjectQueue class; only the
	 * names "HTTPTimer" and "RequestTimeout" differ.
	 */
	public static final TimeoutHTTPObjectQueueImpl loadTimerQueue() {
		return new TimeoutHTTPObjectQueue("HTTPTimer");
	}

	public static final TimeoutWSObjectQueueImpl loadWSTimerQueue() {
		return new TimeoutWSObjectQueue("WSTimer");
	}

	public static final TimeoutHTTPObjectQueueImpl loadTimeoutQueue() {
		return new TimeoutHTTPObjectQueue("RequestTimeout");
	}

	public static final StringQueueImpl loadSummaryQueue() {
		return new StringQueue("SummaryLogger");
	}

	/**
	 * Several error paths (RouteNotFound, ErrorImages, Unavailable) share the HTTPQueue class;
	 * BadRequest and InternalError have their own queue types.
	 */
	public static final HTTPQueueImpl loadRouteNotFoundQueue() {
		return new HTTPQueue("RouteNotFound");
	}

	public static final HTTPQueueImpl loadErrorImagesQueue() {
		return new HTTPQueue("ErrorImages");
	}

	public static final BadRequestQueueImpl loadBadRequestQueue() {
		return new BadRequestQueue("BadRequest");
	}

	public static final InternalErrorQueueImpl loadInternalErrorQueue() {
		return new InternalErrorQueue("InternalError");
	}

	public static final HTTPQueueImpl loadUnavailableErrorQueue() {
		return new HTTPQueue("Unavailable");
	}

	public static final HTTPQueueImpl loadStatusServerQueue() {
		return new HTTPQueue("StatusServer");
	}

	public static final HTTPQueueImpl loadBlockingServerQueue() {
		return new HTTPQueue("BlockingServer");
	}

	public static final WorkflowReversalQueueImpl loadWorkflowReversalQueue() {
		return new WorkflowReversalQueue("WorkflowReversal");
	}

	public static final ReversibleQueueImpl loadReversibleQueue() {
		return new ReversibleQueue("Reversible");
	}

	public static final CommsLogQueueImpl loadCommsQueue() {
		return new CommsLogQueue("CommsLogger");
	}

	public static final EventQueueImpl loadEventsQueue() {
		return new EventQueue("Events");
	}

	public static final SerializedSQLLogObjectQueueImpl loadSQLLogQueue() {
		return new SerializedSQLLogObjectQueue("SQLLogger");
	}

	public static final StringQueueImpl loadEventsLogQueue() {
		return new StringQueue("EventLogger");
	}

	public static final ErrorQueueImpl loadErrorLogQueue() {
		return new ErrorQueue("ErrorLogger");
	}

	public static final HTTPQueueImpl loadRequestLogQueue() {
		return new HTTPQueue("RequestLogger");
	}

	public static final ResponseQueueImpl loadResponseLogQueue() {
		return new ResponseQueue("ResponseLogger");
	}

	public static final TransformLogQueueImpl loadTransformLogQueue() {
		return new TransformLogQueue("TransformLogger");
	}

	/**
	 * one queue per enabled SQL engine, named and keyed "WSSQL-" + name
	 */
	public static final HashMap<String,ParseableQueueImpl> loadWSSQLQueues(XMLElement eWebSQLEngines) throws Exception {
		// Boolean.parseBoolean is true only for "true" in any case, so any other Enabled value
		// skips the engine. A Name of " Orders " becomes the key "WSSQL-Orders". If two engines
		// share a trimmed name, the later put replaces the earlier queue, so the map holds one
		// queue per distinct name.
		HashMap<String,ParseableQueueImpl> hmap = new HashMap<String,ParseableQueueImpl>();
		for (XMLElement eEngine : eWebSQLEngines.getChildren("WebSQLEngine")) {
			if (Boolean.parseBoolean(eEngine.getAttribute("Enabled"))) {
				String name = "WSSQL-" + eEngine.getAttribute("Name").trim();
				hmap.put(name, new ParseableQueue(name));
			}
		}
		return hmap;
	}

	/**
	 * one request queue per enabled web engine that is not a workflow engine, named and keyed "WS-" + name
	 */
	public static final HashMap<String,ParseableQueueImpl> loadWSRequestQueues(XMLElement eWebEngines) throws Exception {
		HashMap<String,ParseableQueueImpl> hmap = new HashMap<String,ParseableQueueImpl>();
		for (XMLElement eEngine : eWebEngines.getChildren("WebEngine")) {
			// The check is case-sensitive, so a SubType of "Workflows" or "WorkflowsX" excludes
			// the engine, but "workflows" in lower case does not.
			if (Boolean.parseBoolean(eEngine.getAttribute("Enabled")) && !eEngine.getAttribute("SubType").startsWith("Workflows")) {
				String name = "WS-" + eEngine.getAttribute("Name").trim();
				hmap.put(name, new ParseableQueue(name));
			}
		}
		return hmap;
	}

	/**
	 * one response queue per enabled web engine that is not a workflow engine, named and keyed "WS-" + name
	 */
	public static final HashMap<String,EPQueueImpl> loadWSResponseQueues(XMLElement eWebEngines) throws Exception {
		// Uses the same filter and key rule as loadWSRequestQueues, so an engine's request and
		// response queues share the key "WS-" + name but are separate objects of different types.
		HashMap<String,EPQueueImpl> hmap = new HashMap<String,EPQueueImpl>();
		for (XMLElement eEngine : eWebEngines.getChildren("WebEngine")) {
			if (Boolean.parseBoolean(eEngine.getAttribute("Enabled")) && !eEngine.getAttribute("SubType").startsWith("Workflows")) {
				String name = "WS-" + eEngine.getAttribute("Name").trim();
				hmap.put(name, new EPQueue(name));
			}
		}
		return hmap;
	}

	/**
	 * Each call builds a fresh map of new WorkflowQueue instances, so the input and output maps
	 * hold distinct queues under identical keys and names.
	 */
	public static final HashMap<String,WorkflowQueueImpl> loadWSWorkflowQueuesInput(XMLElement eWebEngines) throws Exception {
		return loadWSWorkflowQueues(eWebEngines);
	}

	public static final HashMap<String,WorkflowQueueImpl> loadWSWorkflowQueuesOutput(XMLElement eWebEngines) throws Exception {
		return loadWSWorkflowQueues(eWebEngines);
	}

	/**
	 * one queue per enabled workflow engine, named and keyed "WS-" + name
	 */
	private static final HashMap<String,WorkflowQueueImpl> loadWSWorkflowQueues(XMLElement eWebEngines) throws Exception {
		HashMap<String,WorkflowQueueImpl> hmap = new HashMap<String,WorkflowQueueImpl>();
		for (XMLElement eEngine : eWebEngines.getChildren("WebEngine")) {
			// Unlike the request and response filters, this uses equalsIgnoreCase on the whole
			// SubType: "workflows" matches, while "WorkflowsX" matches neither this filter nor the
			// request filter, so that engine gets no queue.
			if (Boolean.parseBoolean(eEngine.getAttribute("Enabled")) && eEngine.getAttribute("SubType").equalsIgnoreCase("Workflows")) {
				String name = "WS-" + eEngine.getAttribute("Name").trim();
				hmap.put(name, new WorkflowQueue(name));
			}
		}
		return hmap;
	}

	/**
	 * one queue per endpoint, enabled or not, named and keyed by the endpoint name
	 */
	public static final HashMap<String,EPQueueImpl> loadEndpointQueues(XMLElement eEndpoints) throws Exception {
		// The Enabled attribute is not read and no prefix is added, so the key is the trimmed
		// endpoint name itself; a repeated name keeps only the last queue.
		HashMap<String,EPQueueImpl> hmap = new HashMap<String,EPQueueImpl>();
		for (XMLElement eEndpoint : eEndpoints.getChildren("Endpoint")) {
			String name = eEndpoint.getAttribute("Name").trim();
			hmap.put(name, new EPQueue(name));
		}
		return hmap;
	}

	/**
	 * one response queue per startpoint, named and keyed by the startpoint name
	 */
	public static final HashMap<String,ResponseQueueImpl> loadStartpointQueues(XMLElement eStartpoints) throws Exception {
		// Like loadEndpointQueues, there is no Enabled filter and no prefix, but each value is a
		// ResponseQueue rather than an EPQueue.
		HashMap<String,ResponseQueueImpl> hmap = new HashMap<String,ResponseQueueImpl>();
		for (XMLElement eStartpoint : eStartpoints.getChildren("Startpoint")) {
			String name = eStartpoint.getAttribute("Name").trim();
			hmap.put(name, new ResponseQueue(name));
		}
		return hmap;
	}
}
