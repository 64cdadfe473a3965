/*
 * Builds web-service engines from XML configuration. For each enabled WebEngine child that is not
 * a workflow subtype and whose endpoint has a request queue, it gathers paths, properties,
 * additional data, compression size and housekeeping limits. It then starts a transform logger on
 * a fresh log queue and constructs one engine wired to the shared queues the caller passes in. The
 * input loader yields request engines and the output loader yields response engines, both keyed by
 * the queue name "WS-" plus the trimmed Name. The reversal loader takes the list returned by the
 * input loader, so that call must come first.
 */
package com.braledex.crossroads.iris.loader.services;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.loader.tables.LoadQueues;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.ReversibleQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSRequest;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSResponse;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSReversible;
import com.braledex.crossroads.iris.servers.logger.TransformLoggerService;
import com.braledex.crossroads.iris.tables.JDBCConnectionTableImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.MessageIdentTableImpl;
import com.braledex.crossroads.iris.tables.WebServiceTableImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static loader methods and keeps no state, so the loaders share nothing between calls
 * except the maps, queues and tables passed in.
 */
public class LoadWebServices {
	/**
	 * Returns one ServerWSRequest per enabled, non-workflow engine whose endpoint is in
	 * hmap_q_endpoint_request. Engines with an unknown endpoint are only warned about, and a bad
	 * housekeeping number ends the whole load with an exception.
	 */
	public static final ArrayList<ServerWSRequest> loadInputWebService(XMLElement eRootServices,
		XMLElement eRootLogging,
		XMLElement eHousekeeping,
		ThreadParentImpl ti,
		String tn,
		String instance,
		String path_base,
		String exthost,
		HashMap<String, ParseableQueueImpl> hmap_q_ws_request,
		HashMap<String, EPQueueImpl> hmap_q_endpoint_request,
		HashMap<String, String> hmap_endpoint_types,
		ResponseQueueImpl q_parser_response,
		EventQueueImpl q_events,
		BadRequestQueueImpl q_bad_request,
		HTTPQueueImpl q_route_not_found,
		EPQueueImpl[] arr_q_ws_response,
		TimeoutWSObjectQueueImpl q_timer_ws,
		CommsLogQueueImpl q_comms_log,
		MessageIdentTableImpl mid,
		String name_instance,
		boolean isdb2,
		SerializedSQLLogObjectQueueImpl q_sql_logger_trfm,
		String dbname,
		String tableidctl,
		ArrayList<FieldDefinition> afdsctl,
		String tableidreq,
		ArrayList<FieldDefinition> afdsreq,
		String tableidrsp,
		ArrayList<FieldDefinition> afdsrsp
	) throws Exception {
		ArrayList<ServerWSRequest> services = new ArrayList<>();
		TransformLogQueueImpl q_transform_logger;
		TransformLoggerService logger;
		String name, type, subtype, prefer;
		String endpoint, phoenixpath;
		String dftAppCode;
		String enabled_, cont_, ssize, smaxs;
		boolean enabled, isHashMap, forbidalias, cont;
		int size, maxs, gzipsize;
		// Fixed at 1, so the per-engine loop runs once and each service name ends in "-0".
		int nservice = 1;
		ArrayList<XMLElement> eWebServices = eRootServices.getChildren("WebEngine");
		for (XMLElement eWebService : eWebServices) {
			enabled_ = eWebService.getAttribute("Enabled");
			// parseBoolean is true only for "true" in any case; a missing attribute gives null,
			// which parses to false and skips the engine.
			enabled = Boolean.parseBoolean(enabled_);
			if (enabled) {
				name = eWebService.getAttribute("Name");
				type = eWebService.getAttribute("Type");
				subtype = eWebService.getAttribute("SubType");
				endpoint = eWebService.getChild("Endpoint").getValue();
				prefer = eWebService.getChild("PreferredResponse").getValue();
				// Subtypes starting with "Workflows" (case-sensitive) get neither a logger nor an
				// engine from this loader.
				if (subtype.startsWith("Workflows")) {
					// workflow engines are not loaded here
				} else {
					isHashMap = false;
					String endpoint_type = hmap_endpoint_types.get(endpoint);
					// Only endpoints registered with type JAVA, in any case, set the flag;
					// endpoints absent from hmap_endpoint_types keep it false.
					if (endpoint_type != null && endpoint_type.equalsIgnoreCase("JAVA"))
						isHashMap = true;
					XMLElement eAliasForbidden = eWebService.getChild("AliasForbidden");
					// A missing AliasForbidden element defaults to false.
					String forbidalias_ = (eAliasForbidden != null) ? eAliasForbidden.getValue() : "false";
					forbidalias = Boolean.parseBoolean(forbidalias_);
					phoenixpath = eWebService.getChild("PhoenixPath").getValue();
					// Drops one leading slash before joining, since the concatenation adds no
					// separator. With path_base "/opt/app/" and "/phx/in", the result is
					// "/opt/app/phx/in".
					if (phoenixpath.startsWith("/")) phoenixpath = phoenixpath.substring(1);
					phoenixpath = path_base + phoenixpath;
					
					dftAppCode = null;
					XMLElement eDftAppCode = eWebService.getChild("PhoenixApplicationCode");
					if (eDftAppCode != null) dftAppCode = eDftAppCode.getValue();

					// The default of 4096 stays whenever Compression or MinimumSize is absent or
					// not an integer, because the catch swallows any exception from the chained
					// lookups or the parse.
					gzipsize = 4096;
					try {
						String gzipsize_ = eWebService.getChild("Compression").getChild("MinimumSize").getValue();
						gzipsize = Integer.parseInt(gzipsize_);
					} catch (Exception ignored) {
					}
					
					EPQueueImpl q_endpoint = hmap_q_endpoint_request.get(endpoint);
					// The check runs before any logger is created, so a skipped engine leaves no
					// running logger behind.
					if (q_endpoint == null) {
						EventLogger.warn("Endpoint " + endpoint + " is not defined. " +
							"Input web engine " + name + " not created.");
					} else {
						HashMap<String, String> hprops = new HashMap<String, String>();
						XMLElement ePhoenix = eWebService.getChild("PhoenixProperties");
						ArrayList<XMLElement> eProperties = ePhoenix.getChildren("Property");
						for (XMLElement eProperty : eProperties) {
							// A repeated property Name keeps the last Value read.
							hprops.put(eProperty.getAttribute("Name"), eProperty.getAttribute("Value"));
						}
						
						ArrayList<AdditionalDataObject> aadds = new ArrayList<>();
						XMLElement eAdditional = ePhoenix.getChild("AdditionalData");
						ArrayList<XMLElement> eAdditionalData = eAdditional.getChildren("Field");
						for (XMLElement eData : eAdditionalData) {
							aadds.add(new AdditionalDataObject(eData.getAttribute("Id"),
								eData.getAttribute("Source"),
								eData.getAttribute("Value")));
						}
						
						// Builds path_base + error path + instance, adding a trailing slash to
						// each of the last two. For example, "logs" and "inst1" give path_base +
						// "logs/inst1/".
						String logpath = eRootLogging.getChild("Error").getAttribute("Path");
						if (!logpath.endsWith("/")) logpath += "/";
						String path_ = instance.endsWith("/") ? instance : (instance + "/");
						logpath = path_base + logpath + path_;

						// Housekeeping values come from the same element for every engine; they
						// are reread on each pass rather than hoisted.
						cont_ = eHousekeeping.getChild("Continue").getValue();
						cont = Boolean.parseBoolean(cont_);

						ssize = eHousekeeping.getChild("MaximumSize").getValue();
						// A non-numeric MaximumSize or MaximumLog throws NumberFormatException out
						// of the method, after earlier engines' loggers have already started.
						size = Integer.parseInt(ssize);
						smaxs = eHousekeeping.getChild("MaximumLog").getValue();
						maxs = Integer.parseInt(smaxs);
						// The trimmed name keys the request queue map and the response queue
						// array. For example, Name " Orders " gives "WS-Orders" and logger
						// "WS-Orders-Logger".
						String queueName = "WS-" + name.trim();
						String loggerName = queueName + "-Logger";
						// Each engine gets its own transform log queue, handed both to its logger
						// and to the engine so entries the engine produces reach that logger.
						q_transform_logger = LoadQueues.loadTransformLogQueue();
						// The trailing true marks this logger as the request-side one; the output
						// loader passes false.
						logger = new TransformLoggerService(ti, loggerName, tn, name_instance, queueName,
							q_transform_logger, q_sql_logger_trfm, q_events, logpath, phoenixpath,
							dftAppCode, forbidalias, subtype, hprops, size, maxs, isdb2, cont,
							dbname, tableidctl, afdsctl, tableidreq, afdsreq, tableidrsp, afdsrsp,
							true);
						
						// Started before the engine is built, so the logger is already draining
						// its queue when the engine begins to use it.
						logger.start();
						for (int i = 0; i < nservice; i++) {
							String serviceName = queueName + "-" + Integer.toString(i);
							// Stays -1 when no response queue has a name equal to queueName
							// ignoring case; otherwise it is the first matching index.
							int idx_q_return = -1;
							for (int n = 0; n < arr_q_ws_response.length; n++) {
								if (arr_q_ws_response[n].getName().equalsIgnoreCase(queueName)) {
									idx_q_return = n;
									break;
								}
							}
							// The request queue is looked up by queueName and may be null if none
							// was registered under that key. The endpoint queue is wrapped in a
							// one-element array.
							services.add(new ServerWSRequest(ti, serviceName, tn, name, endpoint,
								exthost,
								q_route_not_found,
								hmap_q_ws_request.get(queueName),
								new EPQueueImpl[]{q_endpoint},
								q_parser_response,
								q_bad_request,
								q_transform_logger,
								q_timer_ws,
								q_comms_log,
								idx_q_return,
								isHashMap,
								phoenixpath,
								dftAppCode,
								type, subtype, prefer, forbidalias,
								hprops,
								aadds,
								gzipsize,
								true,
								mid
							));
						}
					}
				}
			}
		}
		// An empty list results when no engine is enabled or all are skipped.
		return services;
	}
	
	/**
	 * Mirrors the input loader step for step but builds ServerWSResponse engines. Their loggers
	 * are named "-R-Logger" with a false request flag, and each engine reads from the response
	 * queue mapped to queueName.
	 */
	public static final ArrayList<ServerWSResponse> loadOutputWebService(XMLElement eRootServices,
		XMLElement eRootLogging,
		XMLElement eHousekeeping,
		ThreadParentImpl ti,
		String tn,
		String instance,
		String path_base,
		HashMap<String, EPQueueImpl> hmap_q_endpoint_request,
		HashMap<String, String> hmap_endpoint_types,
		ResponseQueueImpl q_parser_response,
		ReversibleQueueImpl q_reversible,
		EventQueueImpl q_events,
		HashMap<String, EPQueueImpl> hmap_q_ws_response,
		InternalErrorQueueImpl q_internal_error,
		TimeoutWSObjectQueueImpl q_timer_ws,
		CommsLogQueueImpl q_comms_log,
		MIMETableImpl mi,
		MessageIdentTableImpl id,
		String name_instance,
		boolean isdb2,
		SerializedSQLLogObjectQueueImpl q_sql_logger_trfm,
		String dbname,
		String tableidctl,
		ArrayList<FieldDefinition> afdsctl,
		String tableidreq,
		ArrayList<FieldDefinition> afdsreq,
		String tableidrsp,
		ArrayList<FieldDefinition> afdsrsp
	) throws Exception {
		ArrayList<ServerWSResponse> services = new ArrayList<>();
		TransformLogQueueImpl q_transform_logger;
		TransformLoggerService logger;
		String name, type, subtype, prefer;
		String endpoint, phoenixpath;
		String dftAppCode;
		String enabled_, cont_, ssize, smaxs;
		boolean enabled, isHashMap, forbidalias, cont;
		int size, maxs, gzipsize;
		int nservice = 1;
		ArrayList<XMLElement> eWebServices = eRootServices.getChildren("WebEngine");
		for (XMLElement eWebService : eWebServices) {
			enabled_ = eWebService.getAttribute("Enabled");
			enabled = Boolean.parseBoolean(enabled_);
			if (enabled) {
				name = eWebService.getAttribute("Name");
				type = eWebService.getAttribute("Type");
				subtype = eWebService.getAttribute("SubType");
				endpoint = eWebService.getChild("Endpoint").getValue();
				prefer = eWebService.getChild("PreferredResponse").getValue();
				// The same case-sensitive prefix test as the input loader, so both loaders skip
				// exactly the same engines at this point.
				if (subtype.startsWith("Workflows")) {
					// workflow engines are not loaded here
				} else {
					isHashMap = false;
					String endpoint_type = hmap_endpoint_types.get(endpoint);
					if (endpoint_type != null && endpoint_type.equalsIgnoreCase("JAVA"))
						isHashMap = true;
					XMLElement eAliasForbidden = eWebService.getChild("AliasForbidden");
					String forbidalias_ = (eAliasForbidden != null) ? eAliasForbidden.getValue() : "false";
					forbidalias = Boolean.parseBoolean(forbidalias_);
					phoenixpath = eWebService.getChild("PhoenixPath").getValue();
					if (phoenixpath.startsWith("/")) phoenixpath = phoenixpath.substring(1);
					phoenixpath = path_base + phoenixpath;
					
					dftAppCode = null;
					XMLElement eDftAppCode = eWebService.getChild("PhoenixApplicationCode");
					if (eDftAppCode != null) dftAppCode = eDftAppCode.getValue();

					gzipsize = 4096;
					try {
						String gzipsize_ = eWebService.getChild("Compression").getChild("MinimumSize").getValue();
						gzipsize = Integer.parseInt(gzipsize_);
					} catch (Exception ignored) {
					}
					
					// Response engines also need the endpoint request queue, so an undefined
					// endpoint drops the output engine just as it drops the input one.
					EPQueueImpl q_endpoint = hmap_q_endpoint_request.get(endpoint);
					if (q_endpoint == null) {
						EventLogger.warn("Endpoint " + endpoint + " is not defined. " +
							"Output web engine " + name + " not created.");
					} else {
						HashMap<String, String> hprops = new HashMap<String, String>();
						XMLElement ePhoenix = eWebService.getChild("PhoenixProperties");
						ArrayList<XMLElement> eProperties = ePhoenix.getChildren("Property");
						for (XMLElement eProperty : eProperties) {
							hprops.put(eProperty.getAttribute("Name"), eProperty.getAttribute("Value"));
						}
						
						ArrayList<AdditionalDataObject> aadds = new ArrayList<>();
						XMLElement eAdditional = ePhoenix.getChild("AdditionalData");
						ArrayList<XMLElement> eAdditionalData = eAdditional.getChildren("Field");
						for (XMLElement eData : eAdditionalData) {
							aadds.add(new AdditionalDataObject(eData.getAttribute("Id"),
								eData.getAttribute("Source"),
								eData.getAttribute("Value")));
						}
						
						String logpath = eRootLogging.getChild("Error").getAttribute("Path");
						if (!logpath.endsWith("/")) logpath += "/";
						String path_ = instance.endsWith("/") ? instance : (instance + "/");
						logpath = path_base + logpath + path_;

						cont_ = eHousekeeping.getChild("Continue").getValue();
						cont = Boolean.parseBoolean(cont_);

						ssize = eHousekeeping.getChild("MaximumSize").getValue();
						size = Integer.parseInt(ssize);
						smaxs = eHousekeeping.getChild("MaximumLog").getValue();
						maxs = Integer.parseInt(smaxs);
						// Shares the "WS-" key with the input loader, so hmap_q_ws_response must
						// use the same trimmed names as the input side's response array.
						String queueName = "WS-" + name.trim();
						String loggerName = queueName + "-R-Logger";
						q_transform_logger = LoadQueues.loadTransformLogQueue();
						logger = new TransformLoggerService(ti, loggerName, tn, name_instance, queueName,
							q_transform_logger, q_sql_logger_trfm, q_events, logpath, phoenixpath,
							dftAppCode, forbidalias, subtype, hprops, size, maxs, isdb2, cont,
							dbname, tableidctl, afdsctl, tableidreq, afdsreq, tableidrsp, afdsrsp,
							false);
						
						logger.start();
						for (int i = 0; i < nservice; i++) {
							// The "-R-" infix keeps response service names apart from request
							// ones; for Name "Orders" this gives "WS-Orders-R-0".
							String serviceName = queueName + "-R-" + Integer.toString(i);
							// Compared ignoring case and as a whole word, so a subtype such as
							// "workflows", which passes the case-sensitive prefix test above, gets
							// a started logger but no response engine.
							if (!subtype.equalsIgnoreCase("Workflows")) {
								// The response queue comes from the map by queueName and may be
								// null; the fixed 0 takes the place of the index the request
								// engines search for.
								services.add(new ServerWSResponse(ti, serviceName, tn, name_instance, name,
									hmap_q_ws_response.get(queueName),
									new EPQueueImpl[]{q_endpoint},
									q_parser_response,
									q_reversible,
									q_internal_error,
									q_transform_logger,
									q_timer_ws,
									q_comms_log,
									0,
									isHashMap,
									phoenixpath,
									dftAppCode,
									type,
									subtype,
									prefer,
									forbidalias,
									hprops,
									gzipsize,
									true,
									mi,
									id,
									false
								));
							}
						}
					}
				}
			}
		}
		// An empty list results when no engine is enabled or all are skipped.
		return services;
	}
	
	/**
	 * Combines every request engine into one reversal service named "WSReversal" that reads
	 * q_reversible, the same queue handed to each response engine.
	 */
	public static final ServerWSReversible loadReversalService(ThreadParentImpl ti,
		String tn,
		ReversibleQueueImpl q_reversible,
		WorkflowReversalQueueImpl q_wf_reversal,
		ArrayList<ServerWSRequest> srv_ws_in,
		WebServiceTableImpl wi,
		String path_base,
		JDBCConnectionTableImpl jdbc,
		boolean usedb
	) throws Exception {
		ArrayList<ServerWSImpl> aengines = new ArrayList<>();
		// The copy is needed because Java generics are invariant: an ArrayList of ServerWSRequest
		// cannot be passed where an ArrayList of ServerWSImpl is expected, though each element can
		// be added.
		for (ServerWSImpl srv : srv_ws_in) aengines.add(srv);
		// The service is only constructed here; unlike the transform loggers above, it is not
		// started by this method.
		return new ServerWSReversible(ti, "WSReversal", tn, q_reversible, q_wf_reversal,
			aengines,
			wi, path_base, jdbc, usedb);
	}
}
