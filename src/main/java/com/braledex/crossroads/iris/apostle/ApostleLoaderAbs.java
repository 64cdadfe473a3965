/*
 * Abstract base for a service's startup. It builds the log and event queues, reads XML
 * configuration for the database, message parsers, server ports, rules and actions, and then
 * starts the threads that use them: SQL writers that drain the queues, local file loggers, TCP
 * listeners that fill the queues, and an event server. The launch methods read fields set by the
 * load methods, so run createQueues, loadJDBC, loadParsers and loadEventsTable before the matching
 * launch calls. Every MessageDefinition read is null-guarded, so an unset definition passes null
 * id and fields.
 */
package com.braledex.crossroads.iris.apostle;

import com.braledex.crossroads.iris.IrisBaseAbs;
import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.apostle.servers.core.ApostleServerLogger;
import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.registry.EventMsgRegistry;
import com.braledex.crossroads.iris.loader.tables.LoadAction;
import com.braledex.crossroads.iris.loader.tables.LoadRules;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.ErrorQueue;
import com.braledex.crossroads.iris.queues.ErrorQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueue;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueue;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueue;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.servers.ServerChangesMonitor;
import com.braledex.crossroads.iris.servers.core.events.ServerEvents;
import com.braledex.crossroads.iris.servers.logger.ErrorLoggerService;
import com.braledex.crossroads.iris.servers.logger.EventLoggerService;
import com.braledex.crossroads.iris.servers.logger.SQLLoggerService;
import com.braledex.crossroads.iris.tables.ActionTable;
import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.RuleTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.fenghuang.core.ProprietaryInterface;
import com.braledex.fenghuang.proprietary.SLAAMSParser;
import com.braledex.fenghuang.proprietary.SLABCSParser;
import com.braledex.fenghuang.proprietary.SLGEParser;
import com.braledex.fenghuang.proprietary.SLMBASEParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public abstract class ApostleLoaderAbs extends IrisBaseAbs {

	/**
	 * Joined to relative paths by plain string concatenation, so it must end with a path separator
	 * for names such as "iris_cfg/version.dat" to resolve inside it.
	 */
	private String										path_base;

	private String										path_webrules;

	private String										path_webactions;

	/**
	 * TCP listeners built in launchTCPListeners. Each binds ApostleConstants.LOG_LOCAL_IP on its
	 * own port constant and pushes what it receives onto one of the q_sql_logger queues.
	 */
	protected ApostleServerLogger						tcpEventLogger;

	protected ApostleServerLogger						tcpCommsLoggers;

	protected ApostleServerLogger						tcpServerRequests;

	protected ApostleServerLogger						tcpServerResponse;

	protected ApostleServerLogger						tcpServerTransformRequest;

	protected ApostleServerLogger						tcpServerTransformResponse;

	protected ApostleServerLogger						tcpSummaryLogger;

	/**
	 * SQL writer threads that drain the serialized queues through jdbc. Numbered writers share one
	 * queue, so for example three threads drain the comms queue at once.
	 */
	protected SQLLoggerService							sqlEventLogger;

	protected SQLLoggerService							sqlCommsLogger1;

	protected SQLLoggerService							sqlCommsLogger2;

	protected SQLLoggerService							sqlCommsLogger3;

	protected SQLLoggerService							sqlRequestsLogger1;

	protected SQLLoggerService							sqlRequestsLogger2;

	protected SQLLoggerService							sqlResponseLogger1;

	protected SQLLoggerService							sqlResponseLogger2;

	protected SQLLoggerService							sqlTransformRequestLogger1;

	protected SQLLoggerService							sqlTransformRequestLogger2;

	protected SQLLoggerService							sqlTransformResponseLogger1;

	protected SQLLoggerService							sqlTransformResponseLogger2;

	protected SQLLoggerService							sqlSummaryLogger;

	protected SQLLoggerService							sqlLocalLogger;

	protected ServerEvents								serverEvent;

	protected ServerChangesMonitor						serverChanges;

	/**
	 * Local file loggers started in launchLocalLoggers. Both feed q_sql_logger_locl, which
	 * sqlLocalLogger drains.
	 */
	protected EventLoggerService						eventLogger;

	protected ErrorLoggerService						errorLogger;

	/**
	 * Declared with the Impl types but built in createQueues as SerializedSQLLogObjectQueue,
	 * EventQueue, StringQueue and ErrorQueue, so those classes must be assignable to these types.
	 */
	protected SerializedSQLLogObjectQueueImpl			q_sql_logger_evts;

	protected SerializedSQLLogObjectQueueImpl			q_sql_logger_cmns;

	protected SerializedSQLLogObjectQueueImpl			q_sql_logger_reqs;

	protected SerializedSQLLogObjectQueueImpl			q_sql_logger_resp;

	protected SerializedSQLLogObjectQueueImpl			q_sql_logger_trrq;

	protected SerializedSQLLogObjectQueueImpl			q_sql_logger_trrs;

	protected SerializedSQLLogObjectQueueImpl			q_sql_logger_summ;

	protected SerializedSQLLogObjectQueueImpl			q_sql_logger_locl;

	/**
	 * Filled by the two transform TCP listeners and handed to serverEvent.
	 */
	protected EventQueueImpl							q_events;

	/**
	 * Installed as the static queue of EventLogger in launchLocalLoggers, so static logging calls
	 * land here.
	 */
	protected StringQueueImpl							q_events_logger;

	protected ErrorQueueImpl							q_error_logger;

	/**
	 * Created in loadJDBC even when the database is disabled. Its DB2 flag is set only when the
	 * product name contains "DB2".
	 */
	protected JDBCConnectionTable						jdbc;

	/**
	 * Stay null when loadEventsTable gets no rule or action XML, and are passed to both event
	 * servers as they are.
	 */
	protected RuleTable									ru;

	protected ActionTable								ac;

	protected EventMsgRegistry							em;

	protected MessageDefinition							md_events;

	protected MessageDefinition							md_errors;

	protected MessageDefinition							md_request;

	protected MessageDefinition							md_response;

	protected MessageDefinition							md_summary;

	protected MessageDefinition							md_control;

	protected MessageDefinition							md_transform_request;

	protected MessageDefinition							md_transform_response;

	protected MessageDefinition							md_comms;

	/**
	 * Keyed by "name|type|subtype" of each enabled WebEngine. A value is null when getParser does
	 * not know the subtype.
	 */
	protected HashMap<String, ProprietaryInterface>		hm_parsers;

	/**
	 * Keyed by the upper-cased server name. hm_ssl uses the same keys.
	 */
	protected HashMap<String, Integer>					hm_ports;

	protected HashMap<String, Boolean>					hm_ssl;

	protected ApostleLoaderAbs(String path_base, String path_webrules, String path_webactions) {
		this.path_base = path_base;
		this.path_webrules = path_webrules;
		this.path_webactions = path_webactions;
	}

	/**
	 * Must run before any launch method, since those pass these queue fields to the services they
	 * construct. Each queue gets a fixed name.
	 */
	protected final void createQueues() throws Exception {
		q_sql_logger_summ = new SerializedSQLLogObjectQueue("SummaryLogger");
		q_sql_logger_evts = new SerializedSQLLogObjectQueue("EventLogger");
		q_sql_logger_cmns = new SerializedSQLLogObjectQueue("CommsLogger");
		q_sql_logger_reqs = new SerializedSQLLogObjectQueue("RequestLogger");
		q_sql_logger_resp = new SerializedSQLLogObjectQueue("ResponseLogger");
		q_sql_logger_trrq = new SerializedSQLLogObjectQueue("TransformRequestLogger");
		q_sql_logger_trrs = new SerializedSQLLogObjectQueue("TransformResponseLogger");
		q_events = new EventQueue("EventMonitoring");
		q_sql_logger_locl = new SerializedSQLLogObjectQueue("LocalLogger");
		q_events_logger = new StringQueue("LocalEventLogger");
		q_error_logger = new ErrorQueue("LocalErrorLogger");
	}

	/**
	 * Reads the Logging and Housekeeping settings. A missing element throws on the chained
	 * getChild calls, and a non-numeric size throws NumberFormatException. The local SQL writer
	 * starts first, so the queue both file loggers feed is already drained.
	 */
	protected final void launchLocalLoggers(XMLParser x_webconfig) throws Exception {
		// Example: a path_base of "/srv/app/" and a Path of "logs/events" give
		// "/srv/app/logs/events".
		String pathEvents = path_base + x_webconfig.getRootElement().getChild("Logging").getChild("Events").getAttribute("Path");
		String pathErrors = path_base + x_webconfig.getRootElement().getChild("Logging").getChild("Error").getAttribute("Path");
		String scont = x_webconfig.getRootElement().getChild("Housekeeping").getChild("Continue").getValue();
		// Boolean.parseBoolean yields true only for "true" in any case; anything else, including
		// null, gives false.
		boolean cont = Boolean.parseBoolean(scont);
		String ssize = x_webconfig.getRootElement().getChild("Housekeeping").getChild("MaximumSize").getValue();
		int size = Integer.parseInt(ssize);
		String smaxs = x_webconfig.getRootElement().getChild("Housekeeping").getChild("MaximumLog").getValue();
		int maxs = Integer.parseInt(smaxs);
		sqlLocalLogger = new SQLLoggerService(this, "SQLLocalLogger", getFullName(), q_sql_logger_locl, path_base, jdbc, usedb);
		sqlLocalLogger.start();
		// Set before the service is built, so messages logged through the static EventLogger
		// during startup are already queued for it.
		EventLogger.setMessageQueue(q_events_logger);
		// The DB2 flag falls back to false when jdbc is null. dbproduct and usedb come from
		// loadJDBC.
		eventLogger = new EventLoggerService(this, "EventLogger", getFullName(), "LOGGER", q_events_logger, q_sql_logger_locl, pathEvents,
				Boolean.parseBoolean(x_webconfig.getRootElement().getChild("Logging").getChild("Events").getAttribute("Console")), jdbc != null ? jdbc.isDB2() : false, size, maxs, cont, dbproduct,
				md_events != null ? md_events.getId() : null, md_events != null ? md_events.getFields() : null);
		// Only the event logger is flagged to write to the local database; the error logger is
		// not.
		eventLogger.setLogLocalDB(true);
		eventLogger.start();
		ErrorLogger.setMessageQueue(q_error_logger);
		errorLogger = new ErrorLoggerService(this, "ErrorLogger", getFullName(), "LOGGER", q_error_logger, q_sql_logger_locl, pathErrors,
				Boolean.parseBoolean(x_webconfig.getRootElement().getChild("Logging").getChild("Error").getAttribute("Console")), jdbc != null ? jdbc.isDB2() : false, size, maxs,
				cont, dbproduct, md_errors != null ? md_errors.getId() : null, md_errors != null ? md_errors.getFields() : null);
		errorLogger.start();
	}

	/**
	 * Depends on jdbc and usedb from loadJDBC and on the queues from createQueues. Starts one
	 * writer each for summary and events, three for comms, and two each for requests, responses
	 * and the two transform queues.
	 */
	protected final void launchSQLTasks() throws Exception {
		sqlSummaryLogger = new SQLLoggerService(this, "SQLSummaryLogger", getFullName(), q_sql_logger_summ, path_base, jdbc, usedb);
		sqlSummaryLogger.start();
		sqlCommsLogger1 = new SQLLoggerService(this, "SQLCommsLogger-1", getFullName(), q_sql_logger_cmns, path_base, jdbc, usedb);
		sqlCommsLogger1.start();
		sqlCommsLogger2 = new SQLLoggerService(this, "SQLCommsLogger-2", getFullName(), q_sql_logger_cmns, path_base, jdbc, usedb);
		sqlCommsLogger2.start();
		sqlCommsLogger3 = new SQLLoggerService(this, "SQLCommsLogger-3", getFullName(), q_sql_logger_cmns, path_base, jdbc, usedb);
		sqlCommsLogger3.start();
		sqlEventLogger = new SQLLoggerService(this, "SQLEventLogger", getFullName(), q_sql_logger_evts, path_base, jdbc, usedb);
		sqlEventLogger.start();
		sqlRequestsLogger1 = new SQLLoggerService(this, "SQLRequestLogger-1", getFullName(), q_sql_logger_reqs, path_base, jdbc, usedb);
		sqlRequestsLogger1.start();
		sqlRequestsLogger2 = new SQLLoggerService(this, "SQLRequestLogger-2", getFullName(), q_sql_logger_reqs, path_base, jdbc, usedb);
		sqlRequestsLogger2.start();
		sqlResponseLogger1 = new SQLLoggerService(this, "SQLResponseLogger-1", getFullName(), q_sql_logger_resp, path_base, jdbc, usedb);
		sqlResponseLogger1.start();
		sqlResponseLogger2 = new SQLLoggerService(this, "SQLResponseLogger-2", getFullName(), q_sql_logger_resp, path_base, jdbc, usedb);
		sqlResponseLogger2.start();
		sqlTransformRequestLogger1 = new SQLLoggerService(this, "SQLTransformRequestLogger-1", getFullName(), q_sql_logger_trrq, path_base, jdbc, usedb);
		sqlTransformRequestLogger1.start();
		sqlTransformRequestLogger2 = new SQLLoggerService(this, "SQLTransformRequestLogger-2", getFullName(), q_sql_logger_trrq, path_base, jdbc, usedb);
		sqlTransformRequestLogger2.start();
		sqlTransformResponseLogger1 = new SQLLoggerService(this, "SQLTransformResponseLogger-1", getFullName(), q_sql_logger_trrs, path_base, jdbc, usedb);
		sqlTransformResponseLogger1.start();
		sqlTransformResponseLogger2 = new SQLLoggerService(this, "SQLTransformResponseLogger-2", getFullName(), q_sql_logger_trrs, path_base, jdbc, usedb);
		sqlTransformResponseLogger2.start();
	}

	/**
	 * Each listener is started right after it is built. The summary, comms, event, request and
	 * response listeners pass null for the event queue and parsers.
	 */
	protected final void launchTCPListeners() throws Exception {
		tcpSummaryLogger = new ApostleServerLogger(this, "SummaryLogger", getFullName(), q_sql_logger_summ, null, jdbc != null ? jdbc.isDB2() : false, dbproduct, md_summary != null ? md_summary.getId() : null, md_summary != null ? md_summary.getFields() : null, null, ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_SUMMARY_LOCAL_PORT);
		tcpSummaryLogger.start();
		tcpCommsLoggers = new ApostleServerLogger(this, "CommsLogger", getFullName(), q_sql_logger_cmns, null, jdbc != null ? jdbc.isDB2() : false, dbproduct, md_comms != null ? md_comms.getId() : null, md_comms != null ? md_comms.getFields() : null, null, ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_COMMS_LOCAL_PORT);
		tcpCommsLoggers.start();
		tcpEventLogger = new ApostleServerLogger(this, "EventLogger", getFullName(), q_sql_logger_evts, null, jdbc != null ? jdbc.isDB2() : false, dbproduct, md_events != null ? md_events.getId() : null, md_events != null ? md_events.getFields() : null, null, ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_EVENTS_LOCAL_PORT);
		tcpEventLogger.start();
		tcpServerRequests = new ApostleServerLogger(this, "RequestLogger", getFullName(), q_sql_logger_reqs, null, jdbc != null ? jdbc.isDB2() : false, dbproduct, md_request != null ? md_request.getId() : null, md_request != null ? md_request.getFields() : null, null, ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_REQUESTS_LOCAL_PORT);
		tcpServerRequests.start();
		tcpServerResponse = new ApostleServerLogger(this, "ResponseLogger", getFullName(), q_sql_logger_resp, null, jdbc != null ? jdbc.isDB2() : false, dbproduct, md_response != null ? md_response.getId() : null, md_response != null ? md_response.getFields() : null, null, ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_RESPONSES_LOCAL_PORT);
		tcpServerResponse.start();
		// Only the two transform listeners get q_events and hm_parsers, so they need loadParsers
		// to have run first.
		tcpServerTransformRequest = new ApostleServerLogger(this, "RequestTransformLogger", getFullName(), q_sql_logger_trrq, q_events, jdbc != null ? jdbc.isDB2() : false, dbproduct, md_transform_request != null ? md_transform_request.getId() : null, md_transform_request != null ? md_transform_request.getFields() : null, hm_parsers, ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_TRANSFORM_REQUEST_LOCAL_PORT);
		tcpServerTransformRequest.start();
		tcpServerTransformResponse = new ApostleServerLogger(this, "ResponseTransformLogger", getFullName(), q_sql_logger_trrs, q_events, jdbc != null ? jdbc.isDB2() : false, dbproduct, md_transform_response != null ? md_transform_response.getId() : null, md_transform_response != null ? md_transform_response.getFields() : null, hm_parsers, ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_TRANSFORM_RESPONSE_LOCAL_PORT);
		tcpServerTransformResponse.start();
	}

	/**
	 * Uses ru, ac, em, q_events, hm_ports and hm_ssl, so loadEventsTable and createQueues must run
	 * first. The changes monitor pairs path_webrules with ru and path_webactions with ac.
	 */
	protected final void launchEventServer() throws Exception {
		serverEvent = new ServerEvents(this, "ServerEvents", getFullName(), 0, ru, ac, em, q_events, null, null, hm_ports, hm_ssl);
		serverEvent.start();
		serverChanges = new ServerChangesMonitor(this, "ChangesServer", getFullName(), null, path_base, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, path_webrules, ru, path_webactions, ac);
		serverChanges.start();
	}

	/**
	 * If the Database element is absent or not Enabled, only the empty table is created, and usedb
	 * and dbproduct keep their previous values. Otherwise a connection is opened just to read
	 * metadata and is closed again.
	 */
	protected final void loadJDBC(XMLParser x_webconfig) throws Exception {
		jdbc = new JDBCConnectionTable();
		XMLElement eDatabase = x_webconfig.getRootElement().getChild("Database");
		if (eDatabase != null) {
			boolean enabled = eDatabase.getAttributeBoolean("Enabled");
			if (enabled) {
				WebSQLConnectionObject wco = new WebSQLConnectionObject("sys_iris", eDatabase.getChild("URL").getValue(), eDatabase.getChild("Driver").getValue(), eDatabase.getChild("JarFilePath").getValue(), eDatabase.getChild("User").getValue(), eDatabase.getChild("Password").getValue());
				Connection conn = null;
				try {
					conn = jdbc.getConnection(wco);
					DatabaseMetaData meta = conn.getMetaData();
					// Example: product "DB2/NT64", major 11, minor 5 and version "SQL11055" give
					// "DB2/NT64 11 5 SQL11055", which contains "DB2".
					dbproduct = meta.getDatabaseProductName() + " " + meta.getDatabaseMajorVersion() + " " + meta.getDatabaseMinorVersion() + " " + meta.getDatabaseProductVersion();
					// indexOf is case-sensitive, so only the upper-case "DB2" sets the flag.
					if (dbproduct.indexOf("DB2") >= 0) {
						jdbc.setDB2(true);
					}
					usedb = true;
					meta = null;
				} catch (Exception ex) {
					throw ex;
				} finally {
					if (conn != null) {
						try {
							conn.close();
						} catch (Exception e) {
						}
					}
					conn = null;
				}
			}
		}
	}

	/**
	 * The WebEngines element, and in each enabled entry the PhoenixPath, PhoenixProperties and
	 * AdditionalData elements and the SubType attribute, must exist, or a NullPointerException is
	 * thrown.
	 */
	protected final void loadParsers(XMLParser x_webengine) throws Exception {
		hm_parsers = new HashMap<String, ProprietaryInterface>();
		XMLElement eRootServices = x_webengine.getRootElement().getChild("WebEngines");
		ArrayList<XMLElement> eWebServices = eRootServices.getChildren("WebEngine");
		for (XMLElement eWebService : eWebServices) {
			String enabled_ = eWebService.getAttribute("Enabled");
			boolean enabled = Boolean.parseBoolean(enabled_);
			if (!enabled) {
				continue;
			}
			String subtype = eWebService.getAttribute("SubType");
			// Entries whose SubType starts with "Workflows" get no parser and no map entry.
			if (subtype.startsWith("Workflows")) {
				continue;
			}
			String name = eWebService.getAttribute("Name");
			String type = eWebService.getAttribute("Type");
			XMLElement eAliasForbidden = eWebService.getChild("AliasForbidden");
			// An absent AliasForbidden element means false.
			String forbidalias_ = eAliasForbidden != null ? eAliasForbidden.getValue() : "false";
			boolean forbidalias = Boolean.parseBoolean(forbidalias_);
			String phoenixpath = eWebService.getChild("PhoenixPath").getValue();
			// The leading slash is stripped so the path stays under path_base. Example:
			// "/phoenix/defs.xml" becomes path_base + "phoenix/defs.xml".
			if (phoenixpath.startsWith("/")) {
				phoenixpath = phoenixpath.substring(1);
			}
			phoenixpath = path_base + phoenixpath;
			String dftAppCode = null;
			XMLElement eDftAppCode = eWebService.getChild("PhoenixApplicationCode");
			if (eDftAppCode != null) {
				dftAppCode = eDftAppCode.getValue();
			}
			HashMap<String, String> hprops = new HashMap<String, String>();
			XMLElement ePhoenix = eWebService.getChild("PhoenixProperties");
			ArrayList<XMLElement> eProperties = ePhoenix.getChildren("Property");
			for (XMLElement eProperty : eProperties) {
				// A property repeated by name keeps its last Value.
				hprops.put(eProperty.getAttribute("Name"), eProperty.getAttribute("Value"));
			}
			ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
			XMLElement eAdditional = ePhoenix.getChild("AdditionalData");
			ArrayList<XMLElement> eAdditionalData = eAdditional.getChildren("Field");
			for (XMLElement eData : eAdditionalData) {
				aadds.add(new AdditionalDataObject(eData.getAttribute("Id"), eData.getAttribute("Source"), eData.getAttribute("Value")));
			}
			// May return null, which is still stored under the key.
			ProprietaryInterface parser = getParser(subtype, phoenixpath, dftAppCode, forbidalias, hprops);
			// Example: Name "Core", Type "TCP" and SubType "MBASE" give "Core|TCP|MBASE". A
			// repeated key overwrites the earlier parser.
			String key = name + "|" + type + "|" + subtype;
			hm_parsers.put(key, parser);
		}
	}

	/**
	 * Fills the port and SSL maps from every Servers element under the root. Each needs a Server
	 * child with a Port; a non-numeric port throws NumberFormatException. A repeated name keeps
	 * the last entry.
	 */
	protected final void loadEventsTable(XMLParser x_webconfig, XMLParser x_rule, XMLParser x_action) throws Exception {
		hm_ports = new HashMap<String, Integer>();
		hm_ssl = new HashMap<String, Boolean>();
		ArrayList<XMLElement> eServers = x_webconfig.getRootElement().getChildren("Servers");
		for (XMLElement eServer : eServers) {
			String name = eServer.getAttribute("Name").toUpperCase();
			boolean isSSL = eServer.getChild("Server").getAttributeBoolean("SSL");
			int port = Integer.parseInt(eServer.getChild("Server").getChild("Port").getValue());
			hm_ports.put(name, port);
			hm_ssl.put(name, isSSL);
		}
		// Each table is reloaded only when its XML is supplied; a null parser leaves the field
		// unchanged.
		if (x_rule != null) {
			ru = LoadRules.loadRuleTable(x_rule.getRootElement().getChild("Constraints"));
		}
		if (x_action != null) {
			ac = LoadAction.loadAction(x_action.getRootElement().getChild("ActionsSendSMS"));
		}
		em = new EventMsgRegistry();
	}

	/**
	 * Matches the subtype case-insensitively. A property absent from hprops is passed as null. The
	 * MBASE parser takes no AppReference, and the ABCS parser takes a shorter list without the
	 * default application code. A null or unknown subtype returns null.
	 */
	protected final ProprietaryInterface getParser(String subtype, String phoenixpath, String dftAppCode, boolean forbidalias, HashMap<String, String> hprops) throws Exception {
		if (subtype != null && subtype.equalsIgnoreCase("MBASE")) {
			return new SLMBASEParser(phoenixpath, dftAppCode, forbidalias, hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"),
					hprops.get("DestinationID"), hprops.get("MsgStatus"), hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"),
					hprops.get("AppMethod"), hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("HostReference"), hprops.get("Codepage"), hprops.get("CustomCode"));
		} else if (subtype != null && subtype.equalsIgnoreCase("GE")) {
			return new SLGEParser(phoenixpath, dftAppCode, forbidalias, hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"),
					hprops.get("DestinationID"), hprops.get("MsgStatus"), hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"),
					hprops.get("AppMethod"), hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("AppReference"), hprops.get("HostReference"), hprops.get("Codepage"),
					hprops.get("CustomCode"));
		} else if (subtype != null && subtype.equalsIgnoreCase("AAMS")) {
			return new SLAAMSParser(phoenixpath, dftAppCode, forbidalias, hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"), hprops.get("BodySubNode"), hprops.get("SourceID"),
					hprops.get("DestinationID"), hprops.get("MsgStatus"), hprops.get("AppOccurs"), hprops.get("AppTrcd"), hprops.get("AppMore"), hprops.get("AppKey"), hprops.get("AppUser"),
					hprops.get("AppMethod"), hprops.get("AppSoftLockKey"), hprops.get("AppResponse"), hprops.get("AppReference"), hprops.get("HostReference"), hprops.get("Codepage"),
					hprops.get("CustomCode"));
		} else if (subtype != null && subtype.equalsIgnoreCase("ABCS")) {
			return new SLABCSParser(phoenixpath, forbidalias, hprops.get("RootNode"), hprops.get("HeaderNode"), hprops.get("BodyNode"), hprops.get("SourceID"), hprops.get("DestinationID"),
					hprops.get("MsgStatus"), hprops.get("AppTrcd"), hprops.get("HostReference"), hprops.get("Codepage"));
		}
		return null;
	}

	/**
	 * Returns null when iris_cfg/version.dat does not exist. Otherwise the file's bytes are parsed
	 * as a Properties file, which the byte-stream load reads as ISO-8859-1.
	 */
	protected final Properties loadVersions() throws Exception {
		Properties versionProps = null;
		ByteArrayInputStream bais = null;
		InputStream is = null;
		try {
			if (FileTools.isFileExists(path_base + "iris_cfg/version.dat")) {
				byte[] b = FileTools.readFromTextFile(path_base + "iris_cfg/version.dat");
				bais = new ByteArrayInputStream(b);
				versionProps = new Properties();
				versionProps.load(bais);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
				is = null;
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (Exception e) {
				}
				bais = null;
			}
		}
		return versionProps;
	}

	/**
	 * True only when props holds a value for path that equals now. A value that is not a number is
	 * compared as 0. Example: "cfg/a.xml=500" with now 500 gives true; with now 501 it gives
	 * false.
	 */
	protected final boolean isMatched(long now, Properties props, String path) {
		boolean isMatched = false;
		String lst = props.getProperty(path);
		if (lst != null) {
			long lst_ = 0;
			try {
				lst_ = Long.parseLong(lst);
			} catch (Exception e) {
			}
			isMatched = now == lst_;
		}
		return isMatched;
	}
}
