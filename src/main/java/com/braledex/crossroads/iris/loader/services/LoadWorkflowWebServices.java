package com.braledex.crossroads.iris.loader.services;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.loader.tables.LoadQueues;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSRequest;
import com.braledex.crossroads.iris.servers.core.webservices.workflow.ServerWSWorkflow;
import com.braledex.crossroads.iris.servers.core.webservices.workflow.ServerWSWorkflowReversal;
import com.braledex.crossroads.iris.servers.core.webservices.workflow.ServerWSWorkflowState;
import com.braledex.crossroads.iris.servers.logger.TransformLoggerService;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds workflow services, their transform loggers and the reversal service from the services,
 * logging and housekeeping configuration elements.
 */
public class LoadWorkflowWebServices {

	/**
	 *
	 * @param ti ThreadParentImpl Thread parent
	 * @param tn String Thread name
	 * @param path_vers String Versions path
	 * @param srv_ws_in ArrayList Web logic engines
	 * @param wt WebServiceTableImpl Web methods
	 * @param q_parser_request HTTPQueueImpl Parser request queue
	 * @param q_ws_reversal WorkflowReversalQueue Web Service reversal queue
	 * @param q_comms_log CommsLogQueue Communications log queue
	 * @return ServerWSWorkflowReversal
	 * @throws Exception
	 */
	public static final ServerWSWorkflowReversal loadWorkflowReversalService(ThreadParentImpl ti, String tn, String path_vers
		, ArrayList<ServerWSRequest> srv_ws_in, WebServiceTableImpl wt, HTTPQueueImpl q_parser_request
		, WorkflowReversalQueueImpl q_ws_reversal, CommsLogQueueImpl q_comms_log) throws Exception {

		// Keyed by engine name; on a duplicate name the later entry in srv_ws_in replaces the
		// earlier one.
		HashMap<String, ServerWSImpl> hengines = new HashMap<String, ServerWSImpl>();
		for (ServerWSImpl srv : srv_ws_in) {
			hengines.put(srv.getEngineName(), srv);
		}
		return(new ServerWSWorkflowReversal(ti, "WSWorkflowReversal", tn
			, LoadHTTPServers.getStartupCount(path_vers, true), wt, hengines
			, q_ws_reversal, q_parser_request, q_comms_log
		));
	}

	/**
	 *
	 * @param ti ThreadParentImpl Thread parent
	 * @param tn String Thread name
	 * @param instance String HTTP Server Instance
	 * @param exthost String External HTTP Host
	 * @param q_parser_request HTTPQueueImpl Parser request queue
	 * @param q_parser_response ResponseQueue Parser response queue
	 * @param q_events EventQueue Event queue
	 * @param q_bad_request BadRequestQueue Bad request queue
	 * @param q_route_not_found HTTPQueueImpl Route not found queue
	 * @param arr_q_ws_response EPQueueImpl[] Web outbound queues
	 * @param srv_ws_in ArrayList Web logic engines
	 * @param wt WebServiceTableImpl Web methods
	 * @param mt MIMETableImpl Mime types
	 * @param q_timer_ws TimeoutWSObjectQueue Web timeout objects
	 * @param q_ws_reversal WorkflowReversalQueue Web Service reversal queue
	 * @param q_comms_log CommsLogQueue Communications log queue
	 * @param mid MessageIdentTableImpl Message type identifier table
	 * @return ArrayList
	 * @throws Exception
	 */
	public static final ArrayList<ServerWSWorkflow> loadWorkflowServiceInput(XMLElement eRootServices
		, XMLElement eRootLogging, XMLElement eHousekeeping
		, ThreadParentImpl ti, String tn, String instance, String path_base, String exthost
		, HashMap<String, WorkflowQueueImpl> hmap_q_ws_request
		, HTTPQueueImpl q_parser_request, ResponseQueueImpl q_parser_response
		, EventQueueImpl q_events, BadRequestQueueImpl q_bad_request
		, HTTPQueueImpl q_route_not_found
		, EPQueueImpl[] arr_q_ws_response, TimeoutWSObjectQueueImpl q_timer_ws
		, WorkflowReversalQueueImpl q_ws_reversal, CommsLogQueueImpl q_comms_log
		, MessageIdentTableImpl mid, String name_instance, boolean isdb2, SerializedSQLLogObjectQueueImpl q_sql_logger_trfm
		, String dbname, String tableidctl, ArrayList<FieldDefinition> afdsctl
		, String tableidreq, ArrayList<FieldDefinition> afdsreq
		, String tableidrsp, ArrayList<FieldDefinition> afdsrsp
		, ArrayList<ServerWSRequest> srv_ws_in, WebServiceTableImpl wt
		, MIMETableImpl mt, ServerWSWorkflowState wfstate
	) throws Exception {

		// The list is empty when no enabled Workflows engine is configured.
		ArrayList<ServerWSWorkflow> services = new ArrayList<ServerWSWorkflow>();
		// One service per engine, so each service name ends in "-0", for example "WS-Orders-0".
		int nservice = 1;

		// Get Web services
		ArrayList<XMLElement> eWebServices = eRootServices.getChildren("WebEngine");
		for (XMLElement eWebService : eWebServices) {
			// Get Enabled
			String enabled_ = eWebService.getAttribute("Enabled");
			// Boolean.parseBoolean is true only for "true" in any case, so a missing or misspelt
			// Enabled attribute skips the engine.
			boolean enabled = Boolean.parseBoolean(enabled_);

			// Enabled check
			if (enabled != true) continue;

			// Get name, type, subtype and prefers
			String name = eWebService.getAttribute("Name");
			String type = eWebService.getAttribute("Type");
			String subtype = eWebService.getAttribute("SubType");
			String prefer = eWebService.getChild("PreferredResponse").getValue();

			// Subtype
			if ((subtype.equalsIgnoreCase("Workflows")) == false) {
			continue;
			}

			// Get forbid alias
			XMLElement eAliasForbidden = eWebService.getChild("AliasForbidden");
			// If AliasForbidden is absent, aliases are allowed (false).
			String forbidalias_ = (eAliasForbidden) != null ? eAliasForbidden.getValue() : "false";
			boolean forbidalias = Boolean.parseBoolean(forbidalias_);

			// Compression
			int gzipsize = 4096;
			// A missing Compression or MinimumSize element, or a non-numeric value, keeps the 4096
			// default. Any numeric value, including zero or a negative one, is taken as is.
			try {
				String gzipsize_ = eWebService.getChild("Compression").getChild("MinimumSize").getValue();
				gzipsize = Integer.parseInt(gzipsize_);
			} catch (Exception x) {
			}

			// Get PhoenixProperties
			HashMap<String, String> hprops = new HashMap<String, String>();
			XMLElement ePhoenix = eWebService.getChild("PhoenixProperties");
			ArrayList<XMLElement> eProperties = ePhoenix.getChildren("Property");
			for (XMLElement eProperty : eProperties) {
				// If a property name repeats, the last value wins.
				hprops.put(eProperty.getAttribute("Name"), eProperty.getAttribute("Value"));
			}

			// Load additional fields
			ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
			XMLElement eAdditional = ePhoenix.getChild("AdditionalData");
			ArrayList<XMLElement> eAdditionalData = eAdditional.getChildren("Field");
			for (XMLElement eData :eAdditionalData) {
				aadds.add(new AdditionalDataObject(eData.getAttribute("Id")
					, eData.getAttribute("Source"), eData.getAttribute("Value")
				));
			}

			// Create a hashmap of web logic engines
			HashMap<String, ServerWSImpl> hengines = new HashMap<String, ServerWSImpl>();
			// A fresh map is built for each engine, so services of different engines never share
			// one. If two engines report the same name, the later one in srv_ws_in wins.
			for (ServerWSImpl srv : srv_ws_in) {
				hengines.put(srv.getEngineName(), srv);
			}

			// Get application's path
			String logpath = eRootLogging.getChild("Error").getAttribute("Path");
			// Worked example: path_base "/opt/app/", Error Path "logs" and instance "srv1" give
			// "/opt/app/logs/srv1/". Only the second and third parts get a trailing slash added.
			// path_base is joined as given, so it must end with its own separator.
			logpath = logpath.endsWith("/") ? logpath : logpath + "/";
			String path_ = instance.endsWith("/") ? instance : instance + "/";
			logpath = path_base + logpath + path_;

			// Get housekeeping properties
			String scont = eHousekeeping.getChild("Continue").getValue();
			boolean cont = Boolean.parseBoolean(scont);
			String ssize = eHousekeeping.getChild("MaximumSize").getValue();
			int size = Integer.parseInt(ssize);
			String smaxs = eHousekeeping.getChild("MaximumLog").getValue();
			int maxs = Integer.parseInt(smaxs);

			// Create logger
			String queueName = "WS-" + name.trim();
			String loggerName = queueName + "-Logger";
			// Each engine gets its own transform log queue, shared by its logger and all of that
			// engine's workflow services.
			TransformLogQueueImpl q_transform_logger = LoadQueues.loadTransformLogQueue();
			TransformLoggerService logger = new TransformLoggerService(
				ti, loggerName, tn, name_instance, queueName
				, q_transform_logger, q_sql_logger_trfm, q_events
				, logpath, null, null
				, forbidalias, subtype, hprops
				, size, maxs
				, isdb2, cont, dbname, tableidctl, afdsctl
				, tableidreq, afdsreq, tableidrsp, afdsrsp
				, true);
			// The logger is started here, while the returned services are left for the caller to
			// start.
			logger.start();

			// Create workflow services
			for (int i = 0; i < nservice; i++) {
				// With nservice at 1 this yields "<queueName>-0". A higher count adds services
				// that share the same request queue and logger queue.
				String serviceName = queueName + "-" + Integer.toString(i);
				services.add(new ServerWSWorkflow(ti, serviceName, tn, name, exthost
					, q_route_not_found, q_bad_request, hmap_q_ws_request.get(queueName)
					, q_parser_request, q_parser_response, q_ws_reversal
					, q_transform_logger, q_comms_log, hengines, wt, mt
					, type, prefer, forbidalias, gzipsize, true, wfstate
				));
			}
		}
		return(services);
	}

	/**
	 *
	 * @param ti ThreadParentImpl Thread parent
	 * @param tn String Thread name
	 * @param instance String HTTP Server Instance
	 * @param exthost String External HTTP Host
	 * @param q_parser_request HTTPQueueImpl Parser request queue
	 * @param q_parser_response ResponseQueue Parser response queue
	 * @param q_events EventQueue Event queue
	 * @param q_bad_request BadRequestQueue Bad request queue
	 * @param q_route_not_found HTTPQueueImpl Route not found queue
	 * @param arr_q_ws_response EPQueueImpl[] Web outbound queues
	 * @param srv_ws_in ArrayList Web logic engines
	 * @param wt WebServiceTableImpl Web methods
	 * @param mt MIMETableImpl Mime types
	 * @param q_timer_ws TimeoutWSObjectQueue Web timeout objects
	 * @param q_ws_reversal WorkflowReversalQueue Web Service reversal queue
	 * @param q_comms_log CommsLogQueue Communications log queue
	 * @param mid MessageIdentTableImpl Message type identifier table
	 * @return ArrayList
	 * @throws Exception
	 */
	public static final ArrayList<ServerWSWorkflow> loadWorkflowServiceOutput(XMLElement eRootServices
		, XMLElement eRootLogging, XMLElement eHousekeeping
	, ThreadParentImpl ti, String tn, String instance, String path_base, String exthost
	, HashMap<String, WorkflowQueueImpl> hmap_q_ws_response
	, HTTPQueueImpl q_parser_request, ResponseQueueImpl q_parser_response
	, EventQueueImpl q_events, BadRequestQueueImpl q_bad_request
	, HTTPQueueImpl q_route_not_found
	, EPQueueImpl[] arr_q_ws_response, TimeoutWSObjectQueueImpl q_timer_ws
	, WorkflowReversalQueueImpl q_ws_reversal, CommsLogQueueImpl q_comms_log
	, MessageIdentTableImpl mid, String name_instance, boolean isdb2, SerializedSQLLogObjectQueueImpl q_sql_logger_trfm
	, String dbname, String tableidctl, ArrayList<FieldDefinition> afdsctl
	, String tableidreq, ArrayList<FieldDefinition> afdsreq
	, String tableidrsp, ArrayList<FieldDefinition> afdsrsp
	, ArrayList<ServerWSRequest> srv_ws_in, WebServiceTableImpl wt
	, MIMETableImpl mt
	, ServerWSWorkflowState wfstate
	) throws Exception {

		// Builds the response-side workflow services the same way the input loader builds the
		// request side.
		ArrayList<ServerWSWorkflow> services = new ArrayList<ServerWSWorkflow>();
		int nservice = 1;

		// Get Web services
		ArrayList<XMLElement> eWebServices = eRootServices.getChildren("WebEngine");
		for (XMLElement eWebService : eWebServices) {
			// Get Enabled
			String enabled_ = eWebService.getAttribute("Enabled");
			boolean enabled = Boolean.parseBoolean(enabled_);

			// Enabled check
			if (enabled != true) continue;

			// Get name, type, subtype and prefers
			String name = eWebService.getAttribute("Name");
			String type = eWebService.getAttribute("Type");
			String subtype = eWebService.getAttribute("SubType");
			String prefer = eWebService.getChild("PreferredResponse").getValue();

			// Subtype
			if ((subtype.equalsIgnoreCase("Workflows")) == false) {
			continue;
			}

			// Get forbid alias
			XMLElement eAliasForbidden = eWebService.getChild("AliasForbidden");
			String forbidalias_ = (eAliasForbidden) != null ? eAliasForbidden.getValue() : "false";
			boolean forbidalias = Boolean.parseBoolean(forbidalias_);

			// Compression
			int gzipsize = 4096;
			try {
				String gzipsize_ = eWebService.getChild("Compression").getChild("MinimumSize").getValue();
				gzipsize = Integer.parseInt(gzipsize_);
			} catch (Exception x) {
			}

			// Get PhoenixProperties
			HashMap<String, String> hprops = new HashMap<String, String>();
			XMLElement ePhoenix = eWebService.getChild("PhoenixProperties");
			ArrayList<XMLElement> eProperties = ePhoenix.getChildren("Property");
			for (XMLElement eProperty : eProperties) {
				hprops.put(eProperty.getAttribute("Name"), eProperty.getAttribute("Value"));
			}

			// Load additional fields
			ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
			XMLElement eAdditional = ePhoenix.getChild("AdditionalData");
			ArrayList<XMLElement> eAdditionalData = eAdditional.getChildren("Field");
			for (XMLElement eData :eAdditionalData) {
				aadds.add(new AdditionalDataObject(eData.getAttribute("Id")
					, eData.getAttribute("Source"), eData.getAttribute("Value")
				));
			}

			// Create a hashmap of web logic engines
			HashMap<String, ServerWSImpl> hengines = new HashMap<String, ServerWSImpl>();
			for (ServerWSImpl srv : srv_ws_in) {
				hengines.put(srv.getEngineName(), srv);
			}

			// Get application's path
			String logpath = eRootLogging.getChild("Error").getAttribute("Path");
			// Same path rule as the input loader: path_base is joined unchanged, and the log path
			// and instance each get a trailing "/".
			logpath = logpath.endsWith("/") ? logpath : logpath + "/";
			String path_ = instance.endsWith("/") ? instance : instance + "/";
			logpath = path_base + logpath + path_;

			// Get housekeeping properties
			String scont = eHousekeeping.getChild("Continue").getValue();
			boolean cont = Boolean.parseBoolean(scont);
			String ssize = eHousekeeping.getChild("MaximumSize").getValue();
			int size = Integer.parseInt(ssize);
			String smaxs = eHousekeeping.getChild("MaximumLog").getValue();
			int maxs = Integer.parseInt(smaxs);

			// Create logger
			String queueName = "WS-" + name.trim();
			String loggerName = queueName + "-Logger";
			TransformLogQueueImpl q_transform_logger = LoadQueues.loadTransformLogQueue();
			TransformLoggerService logger = new TransformLoggerService(
				ti, loggerName, tn, name_instance, queueName
				, q_transform_logger, q_sql_logger_trfm, q_events
				, logpath, null, null
				, forbidalias, subtype, hprops
				, size, maxs
				, isdb2, cont, dbname, tableidctl, afdsctl
				, tableidreq, afdsreq, tableidrsp, afdsrsp
				, false);
			logger.start();

			// Create workflow services
			for (int i = 0; i < nservice; i++) {
				String serviceName = queueName + "-" + Integer.toString(i);
				services.add(new ServerWSWorkflow(ti, serviceName, tn, name, exthost
					, q_route_not_found, q_bad_request, hmap_q_ws_response.get(queueName)
					, q_parser_request, q_parser_response, q_ws_reversal
					, q_transform_logger, q_comms_log, hengines, wt, mt
					, type, prefer, forbidalias, gzipsize, true, wfstate
				));
			}
		}
		return(services);
	}
}
