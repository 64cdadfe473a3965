/*
 * Builds and starts the runtime of one server instance from parsed XML configuration documents. It
 * creates the queues that link worker threads, loads lookup tables, and builds the server threads
 * wired to those queues and tables. It then starts the loggers, and afterwards the servers in
 * groups. Requests enter through the HTTP acceptors and readers and pass to the input parsers.
 * From there they go to the SQL, file, proxy, web-service, workflow and endpoint servers, and come
 * back through the output parsers to the HTTP writers. Error, status and file replies go back
 * through a separate non-transaction output parser. All wiring is held in shared protected fields,
 * so the load methods rely on one another's results, and an admin instance skips web services,
 * workflows, applications, endpoints, startpoints, event servers and comms logging.
 */
package com.braledex.crossroads.iris;

import com.braledex.crossroads.iris.foundation.FavoriteIcon;
import com.braledex.crossroads.iris.foundation.Server;
import com.braledex.crossroads.iris.foundation.registry.EventMsgRegistry;
import com.braledex.crossroads.iris.foundation.registry.EventsQueueRegistry;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTP;
import com.braledex.crossroads.iris.foundation.registry.SocketRegistryTCP;
import com.braledex.crossroads.iris.loader.services.LoadEndpoints;
import com.braledex.crossroads.iris.loader.services.LoadHTTPReaderWriter;
import com.braledex.crossroads.iris.loader.services.LoadHTTPServers;
import com.braledex.crossroads.iris.loader.services.LoadParsers;
import com.braledex.crossroads.iris.loader.services.LoadStartpoints;
import com.braledex.crossroads.iris.loader.services.LoadSupportServers;
import com.braledex.crossroads.iris.loader.services.LoadWebSQLServices;
import com.braledex.crossroads.iris.loader.services.LoadWebServices;
import com.braledex.crossroads.iris.loader.services.LoadWorkflowWebServices;
import com.braledex.crossroads.iris.loader.tables.LoadAction;
import com.braledex.crossroads.iris.loader.tables.LoadApplications;
import com.braledex.crossroads.iris.loader.tables.LoadIPValidation;
import com.braledex.crossroads.iris.loader.tables.LoadMIME;
import com.braledex.crossroads.iris.loader.tables.LoadMessageIdent;
import com.braledex.crossroads.iris.loader.tables.LoadQueues;
import com.braledex.crossroads.iris.loader.tables.LoadRouting;
import com.braledex.crossroads.iris.loader.tables.LoadRules;
import com.braledex.crossroads.iris.loader.tables.LoadSQLConnections;
import com.braledex.crossroads.iris.loader.tables.LoadSQLServices;
import com.braledex.crossroads.iris.loader.tables.LoadServices;
import com.braledex.crossroads.iris.loader.tables.LoadTypes;
import com.braledex.crossroads.iris.loader.tables.LoadWorkFlow;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.logger.RequestLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.ErrorQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.ReversibleQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.StringQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowReversalQueueImpl;
import com.braledex.crossroads.iris.servers.ServerChangesMonitor;
import com.braledex.crossroads.iris.servers.ServerClasspathMonitor;
import com.braledex.crossroads.iris.servers.ServerFunctions;
import com.braledex.crossroads.iris.servers.ServerStatus;
import com.braledex.crossroads.iris.servers.ServerTimerHTTP;
import com.braledex.crossroads.iris.servers.ServerTimerWS;
import com.braledex.crossroads.iris.servers.core.ServerParserInput;
import com.braledex.crossroads.iris.servers.core.ServerParserOutput;
import com.braledex.crossroads.iris.servers.core.ServerProxyInput;
import com.braledex.crossroads.iris.servers.core.ServerProxyOutput;
import com.braledex.crossroads.iris.servers.core.ServerSQLExecutor;
import com.braledex.crossroads.iris.servers.core.events.ServerEvents;
import com.braledex.crossroads.iris.servers.core.files.ServerFiles;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSRequest;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSResponse;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSReversible;
import com.braledex.crossroads.iris.servers.core.webservices.workflow.ServerWSWorkflow;
import com.braledex.crossroads.iris.servers.core.webservices.workflow.ServerWSWorkflowReversal;
import com.braledex.crossroads.iris.servers.core.webservices.workflow.ServerWSWorkflowState;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPDTAQ;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPMQ;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPNexus;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPTCPClient;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVA;
import com.braledex.crossroads.iris.servers.errors.ServerErrorBadRequest;
import com.braledex.crossroads.iris.servers.errors.ServerErrorImages;
import com.braledex.crossroads.iris.servers.errors.ServerErrorInternalError;
import com.braledex.crossroads.iris.servers.errors.ServerErrorRequestTimeout;
import com.braledex.crossroads.iris.servers.errors.ServerErrorRouteNotFound;
import com.braledex.crossroads.iris.servers.errors.ServerErrorUnavailable;
import com.braledex.crossroads.iris.servers.logger.CommsLoggerService;
import com.braledex.crossroads.iris.servers.logger.ErrorLoggerService;
import com.braledex.crossroads.iris.servers.logger.EventLoggerService;
import com.braledex.crossroads.iris.servers.logger.RequestLoggerService;
import com.braledex.crossroads.iris.servers.logger.ResponseLoggerService;
import com.braledex.crossroads.iris.servers.logger.SQLLoggerService;
import com.braledex.crossroads.iris.servers.logger.SummaryLoggerService;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPDTAQ;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPMQ;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPTCP;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPAcceptor;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPDisconnect;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPReader;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPWriter;
import com.braledex.crossroads.iris.staticpages.HTTP202Accepted;
import com.braledex.crossroads.iris.staticpages.HTTP400BadRequest;
import com.braledex.crossroads.iris.staticpages.HTTP404NotFoundError;
import com.braledex.crossroads.iris.staticpages.HTTP408RequestTimeout;
import com.braledex.crossroads.iris.staticpages.HTTP500InternalError;
import com.braledex.crossroads.iris.staticpages.HTTP503Unavailable;
import com.braledex.crossroads.iris.tables.ActionTable;
import com.braledex.crossroads.iris.tables.BlockedTable;
import com.braledex.crossroads.iris.tables.IPValidTable;
import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.MIMETable;
import com.braledex.crossroads.iris.tables.MessageIdentTable;
import com.braledex.crossroads.iris.tables.RoutingTable;
import com.braledex.crossroads.iris.tables.RuleTable;
import com.braledex.crossroads.iris.tables.WebApplicationTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.iris.tables.WebSQLConnectionTable;
import com.braledex.crossroads.iris.tables.WebSQLServiceTable;
import com.braledex.crossroads.iris.tables.WebServiceTable;
import com.braledex.crossroads.iris.tables.WebWorkflowTable;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The code implies this call order. loadJDBC runs before loadLoggers, because usedb decides
 * whether SQL loggers start. loadQueues runs before loadLoggers and loadServers, because they hand
 * out the queue fields and loadServers reads arr_q_ws_response.length. loadTables runs before
 * loadServers, because tables and srv_application are passed to servers. loadLoggers runs before
 * loadServers if SQL and web services should receive the transform log queue. loadServers runs
 * before the three start methods, which iterate the server lists.
 */
public abstract class IrisLoaderAbs extends IrisBaseAbs {
	/**
	 * Set by loadTables only for a non-admin instance given a workflow document; otherwise it
	 * stays null.
	 */
	protected LoadWorkFlow					loadWorkFlow;
	/**
	 * Handed to the HTTP acceptors, readers and writers in loadServers; the acceptors are the
	 * producers and the readers take from it.
	 */
	protected StringQueueImpl					q_http_reader;
	/**
	 * Shared by all three output parser groups (n0, n1 and nx), which hand their results to the
	 * HTTP writers through it.
	 */
	protected ResponseQueueImpl					q_http_writer;
	
	/**
	 * Main transaction input: the readers, Java endpoints, startpoints, event servers and workflow
	 * reversal server all receive this queue, and the n0 input parsers consume it.
	 */
	protected HTTPQueueImpl						q_parser_in_n0;
	/**
	 * Besides the n0 input parsers, the proxy response servers, SQL executors and the input and
	 * output web services are also given this queue.
	 */
	protected ResponseQueueImpl						q_parser_out_n0;
	
	/**
	 * Second parser pair, handed to the workflow input and output services rather than to the HTTP
	 * readers, so workflow traffic runs on its own parser threads.
	 */
	protected HTTPQueueImpl						q_parser_in_n1;
	protected ResponseQueueImpl						q_parser_out_n1;
	/**
	 * Read by the non-transaction output parser; file servers, event servers and every error,
	 * status and blocking server are given this queue for their replies.
	 */
	protected ResponseQueueImpl						q_parser_out_nx;
	
	/**
	 * Per-engine SQL request queues; loadQueues sets an empty map when no SQL engine document is
	 * given, so the field is not null after that call.
	 */
	protected HashMap<String,ParseableQueueImpl>				hmap_q_sql;
	
	/**
	 * Input maps go to the input parsers and workflow input servers, output maps to the output
	 * parsers and workflow output servers.
	 */
	protected HashMap<String,WorkflowQueueImpl>			hmap_q_ws_workflow_input;
	protected HashMap<String,WorkflowQueueImpl>			hmap_q_ws_workflow_output;
	
	/**
	 * Request maps go to the input parsers and input web services; response maps go to the output
	 * web services and the web-service timer.
	 */
	protected HashMap<String,ParseableQueueImpl>				hmap_q_ws_request;
	protected HashMap<String,EPQueueImpl>					hmap_q_ws_response;
	/**
	 * Keyed endpoint request queues shared by both web-service groups, the proxy request servers,
	 * every endpoint server group and the TCP startpoints.
	 */
	protected HashMap<String,EPQueueImpl>				hmap_q_endpoint_request;
	/**
	 * Given to the output parsers, the TCP endpoints and all three startpoint groups; an empty map
	 * when no startpoint document exists.
	 */
	protected HashMap<String,ResponseQueueImpl>				hmap_q_startpoint_response;
	/**
	 * Array form of the web-service response queues with q_proxy_response in the last slot, built
	 * at the end of loadQueues.
	 */
	protected EPQueueImpl[]						arr_q_ws_response;
	/**
	 * Shared by the readers, writers and disconnect servers.
	 */
	protected StringQueueImpl					q_http_disconnect;
	/**
	 * String map from LoadTypes.loadEndpointTypes, passed to the input and output web services.
	 */
	protected HashMap<String,String>				hmap_endpoint_types;
	protected ParseableQueueImpl					q_files;
	/**
	 * Created only for non-admin instances, and cleared in loadServers when no event servers are
	 * built, so later readers of this field must allow null.
	 */
	protected EventQueueImpl					q_events;
	/**
	 * The HTTP timer is built over q_http_timer and q_request_timeout, and the request timeout
	 * server reads q_request_timeout; q_timer_ws reaches the HTTP timer only when web-service
	 * servers are built.
	 */
	protected TimeoutHTTPObjectQueueImpl						q_http_timer;
	protected TimeoutWSObjectQueueImpl						q_timer_ws;
	protected TimeoutHTTPObjectQueueImpl						q_request_timeout;
	protected StringQueueImpl					q_performance;
	
	/**
	 * Each of these feeds the one matching server built in loadServers, and that server answers
	 * through q_parser_out_nx.
	 */
	protected HTTPQueueImpl						q_route_not_found;
	protected HTTPQueueImpl						q_error_images;
	protected BadRequestQueueImpl					q_bad_request;
	protected InternalErrorQueueImpl					q_internal_error;
	protected HTTPQueueImpl						q_unavailable;
	protected HTTPQueueImpl						q_status;
	protected HTTPQueueImpl						q_blocking;
	
	/**
	 * The request queue is filled by input parsers for the proxy request servers; the response
	 * queue is read by the proxy response servers and also sits in the last slot of
	 * arr_q_ws_response.
	 */
	protected ParseableQueueImpl								q_proxy_request;
	protected EPQueueImpl									q_proxy_response;
	
	/**
	 * q_wf_reversal is shared by the output parsers, the workflow servers and both reversal
	 * servers; q_reversible joins the output web services to the reversal service.
	 */
	protected WorkflowReversalQueueImpl						q_wf_reversal;
	protected ReversibleQueueImpl								q_reversible;
	
	/**
	 * One queue per SQL logger; the cmns and java queues exist only for non-admin instances. Each
	 * queue is passed on only when its SQL logger exists, so with usedb false no code here passes
	 * them to a logger.
	 */
	protected SerializedSQLLogObjectQueueImpl					q_sql_logger_reqs;
	protected SerializedSQLLogObjectQueueImpl					q_sql_logger_resp;
	protected SerializedSQLLogObjectQueueImpl					q_sql_logger_summ;
	protected SerializedSQLLogObjectQueueImpl					q_sql_logger_evts;
	protected SerializedSQLLogObjectQueueImpl					q_sql_logger_errs;
	protected SerializedSQLLogObjectQueueImpl					q_sql_logger_trfm;
	protected SerializedSQLLogObjectQueueImpl					q_sql_logger_cmns;
	protected SerializedSQLLogObjectQueueImpl					q_sql_logger_java;
	/**
	 * Queues for the file logger services; loadLoggers also registers the events, error, request
	 * and response queues with the static logger classes.
	 */
	protected StringQueueImpl					q_events_logger;
	protected ErrorQueueImpl					q_error_logger;
	protected HTTPQueueImpl						q_request_logger;
	protected ResponseQueueImpl					q_response_logger;
	protected StringQueueImpl					q_summary_logger;
	protected CommsLogQueueImpl					q_comms_logger;
	
	/**
	 * No code in this class assigns these; every use checks for null and then passes a null id and
	 * a null field list.
	 */
	protected MessageDefinition			md_events;
	protected MessageDefinition			md_errors;
	protected MessageDefinition			md_request;
	protected MessageDefinition			md_response;
	protected MessageDefinition			md_summary;
	protected MessageDefinition			md_control;
	protected MessageDefinition			md_transform_request;
	protected MessageDefinition			md_transform_response;
	protected MessageDefinition			md_comms;
	
	/**
	 * HTTP server definitions from the matched Servers element; the first entry supplies the
	 * address, port and SSL flag given to the Java endpoints.
	 */
	protected ArrayList<Server>					srv_servers;

	/**
	 * HTTP front end and parser threads, started by loadCoreServices, which iterates these lists
	 * without null checks.
	 */
	protected ArrayList<ServerHTTPAcceptor>						srv_acceptors;
	protected ArrayList<ServerHTTPDisconnect>					srv_disconnects;
	protected ArrayList<ServerHTTPReader>						srv_readers;
	protected ArrayList<ServerHTTPWriter>						srv_writers;
	protected ArrayList<ServerParserInput>						srv_parser_in_n0;
	protected ArrayList<ServerParserOutput>						srv_parser_out_n0;
	protected ArrayList<ServerParserInput>						srv_parser_in_n1;
	protected ArrayList<ServerParserOutput>						srv_parser_out_n1;
	protected ArrayList<ServerParserOutput>						srv_parser_out_nx;
	
	/**
	 * Web-service and workflow servers stay null for an admin instance or without a web engine
	 * document; loadTransactionServices checks each for null.
	 */
	protected ArrayList<ServerWSRequest>				srv_ws_in;
	protected ArrayList<ServerWSResponse>				srv_ws_out;
	
	protected ArrayList<ServerWSWorkflow>				srv_ws_cmp_in;
	protected ArrayList<ServerWSWorkflow>				srv_ws_cmp_out;
	
	/**
	 * Endpoint and startpoint servers, null unless the instance is not admin and the matching
	 * document is given.
	 */
	protected ArrayList<ServerEPTCPClient>					srv_endpoint_tcp;
	protected ArrayList<ServerEPMQ>							srv_endpoint_mq;
	protected ArrayList<ServerEPNexus>							srv_endpoint_nexus;
	protected ArrayList<ServerEPDTAQ>						srv_endpoint_dtaq;
	protected ArrayList<ServerEPJAVA> 						srv_endpoint_java;
	
	protected ArrayList<ServerSPMQ>							srv_startpoint_mq;
	protected ArrayList<ServerSPDTAQ>						srv_startpoint_dtaq;
	protected ArrayList<ServerSPTCP>						srv_startpoint_tcp;
	
	/**
	 * srv_sqls is null without an SQL engine document and srv_events may be null; the file and
	 * proxy lists are assigned unconditionally and iterated unchecked in loadSupportingServices.
	 */
	protected ArrayList<ServerSQLExecutor>							srv_sqls;
	protected ArrayList<ServerFiles>							srv_files;
	protected ArrayList<ServerEvents>							srv_events;
	
	protected ArrayList<ServerProxyInput>							srv_proxy_in;
	protected ArrayList<ServerProxyOutput>							srv_proxy_out;
	
	/**
	 * Assigned unconditionally in loadServers, except srv_application (set in loadTables) and
	 * srv_timer_ws, srv_wf_reversal and srv_ws_reversal (set only when web services are built).
	 */
	protected ServerErrorRouteNotFound								srv_routenotfound;
	protected ServerErrorRequestTimeout								srv_requesttimeout;
	protected ServerErrorImages						srv_errorimages;
	protected ServerErrorBadRequest							srv_badrequest;
	protected ServerErrorInternalError						srv_internalerror;
	protected ServerErrorUnavailable									srv_unavailable;
	protected ServerStatus									srv_status;
	protected ServerFunctions									srv_blocking;
	protected ServerChangesMonitor								srv_changes;
	protected ServerClasspathMonitor							srv_application;
	protected ServerTimerHTTP								srv_timer;
	protected ServerTimerWS						srv_timer_ws;
	protected ServerWSWorkflowReversal						srv_wf_reversal;
	protected ServerWSReversible							srv_ws_reversal;
	
	/**
	 * Created and started in loadLoggers only when usedb is set; the comms and Java endpoint
	 * loggers also need a non-admin instance.
	 */
	protected SQLLoggerService								sqlRequestLogger;
	protected SQLLoggerService								sqlResponseLogger;
	protected SQLLoggerService								sqlSummaryLogger;
	protected SQLLoggerService								sqlEventLogger;
	protected SQLLoggerService								sqlErrorLogger;
	protected SQLLoggerService								sqlTransformLogger;
	protected SQLLoggerService								sqlCommsLogger;
	protected SQLLoggerService								sqlJavaEPLogger;
	
	/**
	 * Built and started by loadLoggers on every call; commsLogger only for non-admin instances.
	 */
	protected EventLoggerService							eventLogger;
	protected ErrorLoggerService							errorLogger;
	protected RequestLoggerService							requestLogger;
	protected ResponseLoggerService							responseLogger;
	protected SummaryLoggerService							summaryLogger;
	
	protected CommsLoggerService 							commsLogger;
	
	/**
	 * path_base is used directly by storeVersions and loadVersions, which append
	 * "iris_cfg/version.dat", so it must end with a separator. The web* paths, path_mime and
	 * path_jdbc are passed to the changes server.
	 */
	protected String							path_base;
	protected String							path_control;
	protected String							path_webrouting;
	protected String							path_webservice;
	protected String							path_websqlservice;
	protected String							path_webcmp;
	protected String							path_webip;
	protected String							path_mime;
	protected String							path_jdbc;
	protected String							path_webapplications;
	protected String 							path_webrules;
	protected String 							path_webactions;
	protected String							name_instance;
	
	protected SocketRegistryHTTP						sh;
	protected SocketRegistryTCP							st;
	protected EventsQueueRegistry						eq;
	protected WebServiceTable						wt;
	protected RoutingTable							rt;
	protected IPValidTable							ip;
	protected MIMETable								mt;
	protected BlockedTable							bt;
	protected EventMsgRegistry						em;
	
	/**
	 * Set by loadJDBC; each use elsewhere checks for null and then treats the DB2 flag as false.
	 */
	protected JDBCConnectionTable					jdbc;
	protected WebSQLConnectionTable					wc;
	protected WebSQLServiceTable					ws;
	protected WebWorkflowTable						cs;
	protected WebApplicationTable					ai;
	protected MessageIdentTable						mid;
	protected RuleTable								ru;
	protected ActionTable								ac;
	
	/**
	 * Pattern of year-month-day, then hour.minute.second and milliseconds, joined by dashes and
	 * dots.
	 */
	protected static SimpleDateFormat DATE_FORMAT_0		= new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS");
	
	protected IrisLoaderAbs() {
	}
	
	/**
	 * Reads the Database element. When it exists and Enabled is true, it opens one connection,
	 * reads product metadata and closes the connection. It then sets dbproduct, the DB2 flag and
	 * usedb. A missing element or Enabled false leaves usedb and dbproduct as they were. A
	 * connection or metadata failure propagates, so a database that is enabled but cannot be
	 * reached stops start-up.
	 */
	protected final void loadJDBC(final XMLParser x_webconfig) throws Exception {
		// A new connection table replaces any earlier one on every call, even when the database is
		// disabled.
		this.jdbc = new JDBCConnectionTable();
		
		final XMLElement eDatabase = x_webconfig.getRootElement().getChild("Database");
		
		if (eDatabase != null) {
			boolean enabled = eDatabase.getAttributeBoolean("Enabled");
			
			if(enabled){
				// The connection is named sys_iris and built from the URL, Driver, JarFilePath,
				// User and Password children, all read without null checks.
				WebSQLConnectionObject wco = new WebSQLConnectionObject("sys_iris",eDatabase.getChild("URL").getValue(),eDatabase.getChild("Driver").getValue(),eDatabase.getChild("JarFilePath").getValue(),eDatabase.getChild("User").getValue(),eDatabase.getChild("Password").getValue());

				Connection conn = null;
				
				try {
					conn = this.jdbc.getConnection(wco);
					
					DatabaseMetaData meta = conn.getMetaData();
					
					// The four values are joined with single spaces, e.g. product name "X", major
					// 11, minor 5 and version string "V" give "X 11 5 V".
					this.dbproduct = meta.getDatabaseProductName() + " " + meta.getDatabaseMajorVersion() + " " +
						meta.getDatabaseMinorVersion() + " " + meta.getDatabaseProductVersion();
					
					// Case-sensitive substring search anywhere in the joined string, so a
					// lower-case "db2" does not set the flag.
					int idx_db2 = this.dbproduct.indexOf("DB2");
					
					if (idx_db2 >= 0) {
						this.jdbc.setDB2(true);
					}
					
					// usedb becomes true only after the metadata was read, so loadLoggers starts
					// SQL loggers only for a database that answered.
					this.usedb = true;
					
					meta = null;
				}
				catch (final Exception ex) {
					throw ex;
				}
				finally {
					// Runs on success and on failure; close errors are swallowed so they cannot
					// replace the exception already being thrown.
					if(conn != null){
						try {
							conn.close();
						}
						catch (final Exception ign) {
							
						}
						
						conn = null;
					}
				}
			}
		}
	}
	
	/**
	 * Starts the endpoint, startpoint, web-service, workflow, reversal and SQL executor servers.
	 * Every group is null-checked because loadServers builds each group only for some
	 * configurations. A server is started only when it is not alive, so a second call skips
	 * servers already running. Endpoints and startpoints start before the web-service servers that
	 * are given their queues, and the SQL executors start last.
	 */
	protected final void loadTransactionServices() throws Exception {
		
		if (this.srv_endpoint_tcp != null) {
			for (ServerEPTCPClient srv : this.srv_endpoint_tcp) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_endpoint_nexus != null) {
			for (ServerEPNexus srv : this.srv_endpoint_nexus) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_endpoint_dtaq != null) {
			for (ServerEPDTAQ srv : this.srv_endpoint_dtaq) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_endpoint_java != null) {
			for (ServerEPJAVA srv : this.srv_endpoint_java) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_endpoint_mq != null) {
			for (ServerEPMQ srv : this.srv_endpoint_mq) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_startpoint_tcp != null) {
			for (ServerSPTCP srv : this.srv_startpoint_tcp) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_startpoint_dtaq != null) {
			for (ServerSPDTAQ srv : this.srv_startpoint_dtaq) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_startpoint_mq != null) {
			for (ServerSPMQ srv : this.srv_startpoint_mq) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		// The web-service timer starts before the input web services that were handed q_timer_ws.
		if (this.srv_timer_ws != null){
			if (!this.srv_timer_ws.isAlive()) {
				
				this.srv_timer_ws.start();
			}
		}
		
		if (this.srv_ws_in != null) {
			for (ServerWSRequest srv : this.srv_ws_in) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_ws_out != null) {
			for (ServerWSResponse srv : this.srv_ws_out) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_ws_cmp_in != null) {
			for (ServerWSWorkflow srv : this.srv_ws_cmp_in) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		if (this.srv_ws_cmp_out != null) {
			for (ServerWSWorkflow srv : this.srv_ws_cmp_out) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
		
		// The single reversal servers exist only when web services were built, hence the null
		// checks.
		if (this.srv_wf_reversal != null){
			if(!this.srv_wf_reversal.isAlive()) {
				this.srv_wf_reversal.start();
			}
		}
		
		if(this.srv_ws_reversal != null){
	        if(!this.srv_ws_reversal.isAlive()) {
	        	this.srv_ws_reversal.start();
	        }
		}
		
		if (this.srv_sqls != null){
			for (ServerSQLExecutor srv : this.srv_sqls) {
				if (!srv.isAlive()) {
					
					srv.start();
				}
			}
		}
	}
	
	/**
	 * Starts the HTTP front end and the three parser groups. The lists are iterated without null
	 * checks, so loadServers must have run first or a NullPointerException follows. Parsers,
	 * writers and readers start before the acceptors. By the time connections are accepted, the
	 * readers that take from q_http_reader and the input parsers that take from q_parser_in_n0 are
	 * already running. Disconnect servers start last.
	 */
	protected final void loadCoreServices() throws Exception {
		for (ServerParserInput srv : this.srv_parser_in_n0) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
		
		for (ServerParserOutput srv : this.srv_parser_out_n0) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
		
		for (ServerParserInput srv : this.srv_parser_in_n1) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
		
		for (ServerParserOutput srv : this.srv_parser_out_n1) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
		
		for (ServerParserOutput srv : this.srv_parser_out_nx) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
		
		for (ServerHTTPWriter srv : this.srv_writers) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
		
		for (ServerHTTPReader srv : this.srv_readers) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
		
		for (ServerHTTPAcceptor srv : this.srv_acceptors) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
		
		for (ServerHTTPDisconnect srv : this.srv_disconnects) {
			if (!srv.isAlive()) {
				srv.start();
			}
		}
	}
	
	/**
	 * Starts the timer, the error, status and blocking servers, the changes monitor, the
	 * application monitor, and the file, event and proxy servers. All single servers except
	 * srv_application, and the file and proxy lists, are used without null checks. srv_application
	 * is null for an admin instance or without an application document. srv_events is null when
	 * loadServers skipped the event servers.
	 */
	protected final void loadSupportingServices() throws Exception {
		if (!this.srv_timer.isAlive()) {
			this.srv_timer.start();
		}
		
		if (!this.srv_routenotfound.isAlive()) {
			this.srv_routenotfound.start();
		}
		
		if (!this.srv_requesttimeout.isAlive()) {
			this.srv_requesttimeout.start();
		}
		
		if (!this.srv_errorimages.isAlive()) {
			this.srv_errorimages.start();
		}

		if (!this.srv_badrequest.isAlive()) {
			this.srv_badrequest.start();
		}
		
		if (!this.srv_internalerror.isAlive()) {
			this.srv_internalerror.start();
		}
		
		if (!this.srv_unavailable.isAlive()) {
			this.srv_unavailable.start();
		}
		
		if (!this.srv_status.isAlive()) {
			this.srv_status.start();
		}
		
		if (!this.srv_blocking.isAlive()) {
			this.srv_blocking.start();
		}
		
		if (!this.srv_changes.isAlive()) {
			this.srv_changes.start();
		}
		
		// Only loadTables builds this monitor, so it is null unless the instance is not admin and
		// an application document was given.
		if (this.srv_application != null){
		    if(!this.srv_application.isAlive()){
		    	this.srv_application.start();
		    }
		}

		for (ServerFiles srv_file : this.srv_files) {
			if (!srv_file.isAlive()) {				
				srv_file.start();
			}
		}

		if (this.srv_events != null){
			for (ServerEvents srv_event : this.srv_events) {
				if (!srv_event.isAlive()) {				
					srv_event.start();
				}
			}
		}
		
		for (ServerProxyInput srv_proxy : this.srv_proxy_in) {
			if (!srv_proxy.isAlive()) {				
				srv_proxy.start();
			}
		}
		
		for (ServerProxyOutput srv_proxy : this.srv_proxy_out) {
			if (!srv_proxy.isAlive()) {				
				srv_proxy.start();
			}
		}
	}
	
	/**
	 * Loads the lookup tables from parsed XML. The routing, IP validation and MIME documents are
	 * dereferenced directly and so are required. Every other parser may be null, and then its
	 * field keeps its previous value, null on a first call. Applications and workflows are skipped
	 * for an admin instance.
	 */
	@SuppressWarnings("static-access")
	protected final void loadTables(final XMLParser x_webengine,
									final ArrayList<XMLElement> eWebServices,
									final XMLParser x_webroute,
									final XMLParser x_webip,
									final XMLParser x_mime,
									final XMLParser x_websqlengines,
									final XMLParser x_websqlserve,
									final XMLParser x_webapplications,
									final XMLParser x_webworkflow,
									final XMLParser x_rule,
									final XMLParser x_action,
									final String path_base) throws Exception {

		// Five registry fields are replaced with new instances on every call, discarding earlier
		// contents, before any table is loaded.
		this.sh = new SocketRegistryHTTP();
		this.st = new SocketRegistryTCP();
		this.eq = new EventsQueueRegistry();
		this.bt = new BlockedTable();
		this.em = new EventMsgRegistry();
		
		// Assigned only when a list is given; otherwise the field keeps its previous value.
		if (eWebServices != null)
			this.wt = LoadServices.loadService(eWebServices);
		
		// The classpath monitor is built here with the loaded applications. loadSupportingServices
		// starts it later, and loadServers passes it to the Java endpoints.
		if(!this.isAdminInstance && x_webapplications != null) {
			this.ai = LoadApplications.loadApplication(x_webapplications.getRootElement().getChild("WebApplications"));
	        this.srv_application = new ServerClasspathMonitor(this, "WebApplicationsMonitor", this.getFullName(), this.ai);
		}
		
		this.rt = LoadRouting.loadRouting(x_webroute.getRootElement().getChild("Routing"));
		this.ip = LoadIPValidation.loadIP(x_webip.getRootElement().getChild("IPValidations"));
		this.mt = LoadMIME.loadMIMETable(x_mime.getRootElement().getChild("MIMES"));

		if (x_rule != null)
			this.ru = LoadRules.loadRuleTable(x_rule.getRootElement().getChild("Constraints"));
		if (x_action != null)
			this.ac = LoadAction.loadAction(x_action.getRootElement().getChild("ActionsSendSMS"));
		
		// The connection table loaded here is then passed to the SQL service loader; without an
		// engines document the field's earlier value is passed instead.
		if (x_websqlengines != null)
			this.wc	= LoadSQLConnections.loadConnections(x_websqlengines.getRootElement().getChild("WebSQLEngines"));
		
		if (x_websqlserve != null)
			this.ws	= LoadSQLServices.loadService(x_websqlserve.getRootElement().getChild("WebSQLServices"),wc);
		
		// A LoadWorkFlow rooted at path_base is kept in a field, and its result becomes the
		// workflow table.
		if(!this.isAdminInstance && x_webworkflow != null) {
			this.loadWorkFlow = new LoadWorkFlow(path_base);
			this.cs = this.loadWorkFlow.loadWorkflowService(x_webworkflow.getRootElement().getChild("Workflows"));
		}
		
		// Read from the same WebEngines element that loadServers passes to the web-service
		// loaders, and also needs path_base.
		if (x_webengine != null)
	        this.mid = LoadMessageIdent.loadMessageIdentTable(x_webengine.getRootElement().getChild("WebEngines"), path_base);
	}
	
	/**
	 * Builds every server thread and wires it to the queues and tables already in fields; nothing
	 * is started here. It selects the Servers element whose Name matches name and reads optional
	 * security and limit settings with defaults. It then builds the HTTP, parser, support and SQL
	 * servers. Web-service, workflow, event, endpoint and startpoint servers are built only for a
	 * non-admin instance with the matching documents.
	 */
	protected final void loadServers(final XMLParser x_webconfig,
			final XMLParser x_webengine,
			final XMLParser x_webendpoint,
			final XMLParser x_webstartpoint,
			final XMLParser x_webip,
			final XMLParser x_websqlengine,
			final ArrayList<String> aappcode,
			final String path_base,
			final String path_control,
			final String name,
			final String tableidctl,
			final ArrayList<FieldDefinition> afdsctl,
			final String tableidreq,
			final ArrayList<FieldDefinition> afdsreq,
			final String tableidrsp,
			final ArrayList<FieldDefinition> afdsrsp,
			final String tableidcmn,
			final ArrayList<FieldDefinition> afdscmn) throws Exception {
		
		// At least one Servers element is required; a null or empty result stops start-up with an
		// exception.
		final ArrayList<XMLElement> servers = x_webconfig.getRootElement().getChildren("Servers");
		
		if (servers == null || servers.size() == 0) {
			throw new Exception("No servers found.");
		}
		
		XMLElement xserver = null;
		
		// Names compare case-insensitively and the first match wins, so a requested "node1"
		// selects an element named "NODE1", and with duplicate names only the first is used.
		for (XMLElement server : servers) {
			String atrname = server.getAttribute("Name");
			
			if (atrname.equalsIgnoreCase(name)) {
				xserver = server;
				
				break;
			}
		}
		
		if (xserver == null) {
			throw new Exception("Server instance " + name.trim() + " not found.");
		}
		
		// Defaults to true. A missing Security or ShowStackTrace element makes the chained calls
		// throw, and the catch keeps the default. Boolean.parseBoolean gives false for any text
		// but "true" in any case, so a value such as "yes" turns stack traces off.
		boolean showstack = true;
		
		try {
			String showstack_ = x_webconfig.getRootElement().getChild("Security").getChild("ShowStackTrace").getValue();
			showstack = Boolean.parseBoolean(showstack_);
		}
		catch (Exception ex) {
			
		}
		
		// Defaults to false and is enabled only by the text "true"; the value goes to all three
		// output parser groups.
		boolean assigncookie = false;
		
		try {
			String assigncookie_ = x_webconfig.getRootElement().getChild("Security").getChild("AssignCookie").getValue();
			assigncookie = Boolean.parseBoolean(assigncookie_);
		}
		catch (Exception ex) {
			
		}
		
		// Defaults to 1073741824, which is 2 to the 30th power; a missing or non-numeric
		// MaximumPostSize keeps it because the NumberFormatException is caught too.
		int maxupload = 1073741824;
		
		try {
			String maxupload_ = x_webconfig.getRootElement().getChild("Limits").getChild("MaximumPostSize").getValue();
			maxupload = Integer.parseInt(maxupload_);
		}
		catch (Exception ex) {
			
		}
		
		this.srv_servers		= LoadHTTPServers.loadHTTPServers(xserver, path_base);
		
		// Acceptors put work on q_http_reader. Readers take it and are given q_parser_in_n0 and
		// q_bad_request as targets. Writers take from q_http_writer.
		this.srv_acceptors		= LoadHTTPServers.loadHTTPAcceptors(this.srv_servers, this, this.name_instance, this.getFullName(), path_base, path_control, maxupload, this.q_http_reader, this.sh, this.rt, this.ip);
		this.srv_disconnects	= LoadHTTPServers.loadHTTPDisconnects(this, this.getFullName(), this.q_http_disconnect, this.sh);
		this.srv_readers		= LoadHTTPReaderWriter.loadHTTPReader(this, this.getFullName(), this.q_http_disconnect, this.q_http_reader, this.q_parser_in_n0, this.q_bad_request, this.q_comms_logger, this.sh);
		this.srv_writers		= LoadHTTPReaderWriter.loadHTTPWriter(this, this.getFullName(), this.q_http_disconnect, this.q_http_writer, this.q_http_reader, this.q_comms_logger, this.sh);

		// Both input parser groups get the same routing targets and tables and differ only in
		// their own in and out queues: n0 uses q_parser_in_n0 and q_parser_out_n0, n1 uses
		// q_parser_in_n1 and q_parser_out_n1.
		this.srv_parser_in_n0	= LoadParsers.loadInputParser(this, this, this.getFullName(), this.isAdminInstance, this.q_parser_in_n0, this.q_parser_out_n0, this.q_files, this.q_proxy_request, this.q_events, this.hmap_q_sql, this.hmap_q_ws_request, this.hmap_q_ws_workflow_input, this.q_route_not_found, this.q_error_images, this.q_bad_request, this.q_unavailable, this.q_status, this.q_blocking, this.q_http_timer, this.q_comms_logger, this.rt, this.cs, this.wt, this.ws, this.bt);
		this.srv_parser_out_n0	= LoadParsers.loadOutputParser(this, this.getFullName(), assigncookie, this.q_parser_out_n0, this.q_http_writer, this.hmap_q_ws_workflow_output, this.q_wf_reversal, this.q_http_timer, this.q_comms_logger, this.q_summary_logger, this.hmap_q_startpoint_response, this.eq);
		this.srv_parser_in_n1	= LoadParsers.loadInputParser(this, this, this.getFullName(), this.isAdminInstance, this.q_parser_in_n1, this.q_parser_out_n1, this.q_files, this.q_proxy_request, this.q_events, this.hmap_q_sql, this.hmap_q_ws_request, this.hmap_q_ws_workflow_input, this.q_route_not_found, this.q_error_images, this.q_bad_request, this.q_unavailable, this.q_status, this.q_blocking, this.q_http_timer, this.q_comms_logger, this.rt, this.cs, this.wt, this.ws, this.bt);
		this.srv_parser_out_n1	= LoadParsers.loadOutputParser(this, this.getFullName(), assigncookie, this.q_parser_out_n1, this.q_http_writer, this.hmap_q_ws_workflow_output, this.q_wf_reversal, this.q_http_timer, this.q_comms_logger, this.q_summary_logger, this.hmap_q_startpoint_response, this.eq);
		// Same arguments as the other output parsers, but built by the non-transaction loader over
		// q_parser_out_nx, where error, status and file replies arrive.
		this.srv_parser_out_nx	= LoadParsers.loadOutputParserNonTransaction(this, this.getFullName(), assigncookie, this.q_parser_out_nx, this.q_http_writer, this.hmap_q_ws_workflow_output, this.q_wf_reversal, this.q_http_timer, this.q_comms_logger, this.q_summary_logger, this.hmap_q_startpoint_response, this.eq);
		
		this.srv_files			= LoadSupportServers.loadFileServers(this, this.getFullName(), path_base, this.q_files, this.q_parser_out_nx, this.q_route_not_found, this.q_bad_request, this.mt, this.sh);
		// The last argument is the index of q_proxy_response inside arr_q_ws_response; with two
		// web-service response queues the array has length 3 and the value is 2. arr_q_ws_response
		// is null until loadQueues runs, and then this line throws.
		this.srv_proxy_in		= LoadSupportServers.loadProxyRequestServers(this, this.getFullName(), this.q_proxy_request, this.hmap_q_endpoint_request, this.q_route_not_found, this.q_bad_request, this.arr_q_ws_response.length - 1);
		this.srv_proxy_out		= LoadSupportServers.loadProxyResponseServers(this, this.getFullName(), this.q_proxy_response, this.q_parser_out_n0, this.q_internal_error, this.mt);
		
		this.srv_routenotfound	= LoadSupportServers.loadRouteNotFoundServer(this, this.getFullName(), this.q_route_not_found, this.q_parser_out_nx);
		
		// q_timer_ws is given to the HTTP timer only under the same condition that builds the
		// web-service timer below; otherwise null is passed.
		if (!this.isAdminInstance && x_webengine != null)
			this.srv_timer			= LoadSupportServers.loadTimerServer(this, this.getFullName(), this.q_http_timer, this.q_request_timeout, this.q_timer_ws);
        else
            this.srv_timer          = LoadSupportServers.loadTimerServer(this, this.getFullName(), this.q_http_timer, this.q_request_timeout, null);

		this.srv_requesttimeout	= LoadSupportServers.loadRequestTimeoutServer(this, this.getFullName(), this.q_request_timeout, this.q_parser_out_nx);
		this.srv_errorimages	= LoadSupportServers.loadErrorImagesServer(this, this.getFullName(), this.q_error_images, this.q_route_not_found, this.q_parser_out_nx);
		this.srv_badrequest		= LoadSupportServers.loadBadRequestServer(this, this.getFullName(), this.q_bad_request, this.q_parser_out_nx);
		// showstack decides whether the internal error server gets stack traces; the SQL executors
		// below also receive it.
		this.srv_internalerror	= LoadSupportServers.loadInternalErrorServer(this, this.getFullName(), showstack, this.q_internal_error, this.q_parser_out_nx);
		this.srv_unavailable	= LoadSupportServers.loadUnavailableServer(this, this.getFullName(), this.q_unavailable, this.q_parser_out_nx);
		this.srv_status			= LoadSupportServers.loadStatusServer(this, this, this.getFullName(), this.q_status, this.q_parser_out_nx, this.sh, this.st, name.trim());
		this.srv_blocking		= LoadSupportServers.loadBlockingServer(this, this.getFullName(), this.q_blocking, this.q_parser_out_nx, this.q_bad_request, this.wt, this.bt, this.mt);
		// The changes server gets each configuration path paired with the table field loaded from
		// it, starting with path_webrouting, ten pairs in all.
		this.srv_changes		= LoadSupportServers.loadChangesServer(this, this.getFullName(), aappcode, path_base, this.path_webrouting, this.rt, this.path_webservice, this.wt, this.path_websqlservice, this.ws, this.path_jdbc, this.wc, this.path_mime, this.mt, this.path_webip, this.ip, this.path_webapplications, this.ai, this.path_webcmp, this.cs, this.path_webrules, this.ru, this.path_webactions, this.ac);
		
		if (x_websqlengine != null){
			// The transform log queue is passed only when the transform SQL logger exists, which
			// needs loadLoggers to have run with usedb set. The control and transform message
			// definitions pass as nulls when unset.
			this.srv_sqls = LoadWebSQLServices.loadSQLWebSQLService(x_websqlengine.getRootElement().getChild("WebSQLEngines"), x_webconfig.getRootElement().getChild("Logging"), x_webconfig.getRootElement().getChild("Housekeeping"), this, this.getFullName(), name, path_base, xserver.getAttribute("ExternalURL"), this.hmap_q_sql, this.q_parser_out_n0, this.q_events, this.q_bad_request, this.q_route_not_found, this.wc, this.jdbc, this.mt, this.sh, this.name_instance, this.sqlTransformLogger != null ? this.q_sql_logger_trfm : null, this.dbproduct, this.md_control != null ? this.md_control.getId() : null, this.md_control != null ? this.md_control.getFields() : null, this.md_transform_request != null ? this.md_transform_request.getId() : null, this.md_transform_request != null ? this.md_transform_request.getFields() : null, this.md_transform_response != null ? this.md_transform_response.getId() : null, this.md_transform_response != null ? this.md_transform_response.getFields() : null, showstack);
		}
		
		if (!this.isAdminInstance && x_webengine != null) {
			// Built over q_timer_ws, the same queue handed to the HTTP timer above, and the
			// web-service response map.
			this.srv_timer_ws	= LoadSupportServers.loadWSTimerServer(this, this.getFullName(), this.q_timer_ws, this.hmap_q_ws_response);
			
			// Input web services get the matched server's ExternalURL, the DB2 flag (false when
			// jdbc is null) and the same transform logging settings as the SQL executors.
			this.srv_ws_in		= LoadWebServices.loadInputWebService(x_webengine.getRootElement().getChild("WebEngines"), x_webconfig.getRootElement().getChild("Logging"), x_webconfig.getRootElement().getChild("Housekeeping"), this, this.getFullName(), name, path_base, xserver.getAttribute("ExternalURL"), this.hmap_q_ws_request, this.hmap_q_endpoint_request, this.hmap_endpoint_types, this.q_parser_out_n0, this.q_events, this.q_bad_request, this.q_route_not_found, this.arr_q_ws_response, this.q_timer_ws, this.q_comms_logger, this.mid, this.name_instance, this.jdbc != null ? this.jdbc.isDB2() : false, this.sqlTransformLogger != null ? this.q_sql_logger_trfm : null, this.dbproduct, this.md_control != null ? this.md_control.getId() : null, this.md_control != null ? this.md_control.getFields() : null, this.md_transform_request != null ? this.md_transform_request.getId() : null, this.md_transform_request != null ? this.md_transform_request.getFields() : null, this.md_transform_response != null ? this.md_transform_response.getId() : null, this.md_transform_response != null ? this.md_transform_response.getFields() : null);

			this.srv_ws_out		= LoadWebServices.loadOutputWebService(x_webengine.getRootElement().getChild("WebEngines"), x_webconfig.getRootElement().getChild("Logging"), x_webconfig.getRootElement().getChild("Housekeeping"), this, this.getFullName(), name, path_base, this.hmap_q_endpoint_request, this.hmap_endpoint_types, this.q_parser_out_n0, this.q_reversible, this.q_events, this.hmap_q_ws_response, this.q_internal_error, this.q_timer_ws, this.q_comms_logger, this.mt, this.mid, this.name_instance, this.jdbc != null ? this.jdbc.isDB2() : false, this.sqlTransformLogger != null ? this.q_sql_logger_trfm : null, this.dbproduct, this.md_control != null ? this.md_control.getId() : null, this.md_control != null ? this.md_control.getFields() : null, this.md_transform_request != null ? this.md_transform_request.getId() : null, this.md_transform_request != null ? this.md_transform_request.getFields() : null, this.md_transform_response != null ? this.md_transform_response.getId() : null, this.md_transform_response != null ? this.md_transform_response.getFields() : null);
			
			// The instance returned by getInstance is handed to both workflow groups, so they
			// share one state object.
			final ServerWSWorkflowState wfstate = ServerWSWorkflowState.getInstance();
			// The workflow servers use the second parser pair and receive srv_ws_in, so the input
			// web services must be built first.
			this.srv_ws_cmp_in 	= LoadWorkflowWebServices.loadWorkflowServiceInput(x_webengine.getRootElement().getChild("WebEngines"), x_webconfig.getRootElement().getChild("Logging"), x_webconfig.getRootElement().getChild("Housekeeping"), this, this.getFullName(), name, path_base, xserver.getAttribute("ExternalURL"), this.hmap_q_ws_workflow_input, this.q_parser_in_n1, this.q_parser_out_n1, this.q_events, this.q_bad_request, this.q_route_not_found, this.arr_q_ws_response, this.q_timer_ws, this.q_wf_reversal, this.q_comms_logger, this.mid, this.name_instance, this.jdbc != null ? this.jdbc.isDB2() : false, this.sqlTransformLogger != null ? this.q_sql_logger_trfm : null, this.dbproduct, this.md_control != null ? this.md_control.getId() : null, this.md_control != null ? this.md_control.getFields() : null, this.md_transform_request != null ? this.md_transform_request.getId() : null, this.md_transform_request != null ? this.md_transform_request.getFields() : null, this.md_transform_response != null ? this.md_transform_response.getId() : null, this.md_transform_response != null ? this.md_transform_response.getFields() : null, this.srv_ws_in, this.wt, this.mt, wfstate);
			this.srv_ws_cmp_out	= LoadWorkflowWebServices.loadWorkflowServiceOutput(x_webengine.getRootElement().getChild("WebEngines"), x_webconfig.getRootElement().getChild("Logging"), x_webconfig.getRootElement().getChild("Housekeeping"), this, this.getFullName(), name, path_base, xserver.getAttribute("ExternalURL"), this.hmap_q_ws_workflow_output, this.q_parser_in_n1, this.q_parser_out_n1, this.q_events, this.q_bad_request, this.q_route_not_found, this.arr_q_ws_response, this.q_timer_ws, this.q_wf_reversal, this.q_comms_logger, this.mid, this.name_instance, this.jdbc != null ? this.jdbc.isDB2() : false, this.sqlTransformLogger != null ? this.q_sql_logger_trfm : null, this.dbproduct, this.md_control != null ? this.md_control.getId() : null, this.md_control != null ? this.md_control.getFields() : null, this.md_transform_request != null ? this.md_transform_request.getId() : null, this.md_transform_request != null ? this.md_transform_request.getFields() : null, this.md_transform_response != null ? this.md_transform_response.getId() : null, this.md_transform_response != null ? this.md_transform_response.getFields() : null, this.srv_ws_in, this.wt, this.mt, wfstate);

			this.srv_wf_reversal = LoadWorkflowWebServices.loadWorkflowReversalService(this, this.getFullName(), path_control, this.srv_ws_in, this.wt, this.q_parser_in_n0, this.q_wf_reversal, this.q_comms_logger);
			
			// The reversal service receives q_reversible, which the output web services were
			// given, plus q_wf_reversal, jdbc and usedb as loadJDBC left them.
			this.srv_ws_reversal = LoadWebServices.loadReversalService(this, this.getFullName(), this.q_reversible, this.q_wf_reversal, this.srv_ws_in, this.wt, path_base, this.jdbc, this.usedb);
		}

		// Event servers need a non-admin instance, rules, actions and the input web services;
		// otherwise the q_events field is cleared.
		if (!this.isAdminInstance && this.ru != null && this.ac != null && this.srv_ws_in != null)			
			this.srv_events		= LoadSupportServers.loadEventServers(this, this.getFullName(), this.ru, this.ac, this.wt, this.em, this.srv_ws_in, this.q_events, this.q_parser_in_n0, this.q_parser_out_nx, this.eq);
		else
			this.q_events = null;
		
		// Endpoints need a non-admin instance and an endpoint document. The Java endpoints also
		// read srv_servers.get(0), so at least one HTTP server must have been loaded.
		if (!this.isAdminInstance && x_webendpoint != null) {
			this.srv_endpoint_java = LoadEndpoints.loadJAVAEndpoints(x_webendpoint.getRootElement().getChild("Endpoints"),
		    						                              this,
		    						                              this.getFullName(),
		    						                              this.hmap_q_endpoint_request,
		    						                              this.q_parser_in_n0,
		    						                              this.arr_q_ws_response,
		    						                              this.q_internal_error,
		    						                              this.q_comms_logger,
		    						                              this.sqlJavaEPLogger != null ? this.q_sql_logger_java : null,
		    						                              this.srv_application,
		    						                              ai,
		    						                              this.srv_ws_in,
		    						                              this.name_instance,
		    						                              this.srv_servers.get(0).getDeclaredIpAddress(),
		    						                              this.srv_servers.get(0).getIpAddress(),
		    						                              this.srv_servers.get(0).getListeningPort(),
		    						                              this.srv_servers.get(0).isSSL(),
		    						                              this.mt);
			
			// Unlike the other endpoint groups, TCP endpoints also receive the startpoint response
			// map.
			this.srv_endpoint_tcp = LoadEndpoints.loadTCPEndpoints(x_webendpoint.getRootElement().getChild("Endpoints"),
														           this,
														           this.getFullName(),
														           this.hmap_q_endpoint_request,
														           this.hmap_q_startpoint_response,
														           this.arr_q_ws_response);
	
			this.srv_endpoint_nexus	= LoadEndpoints.loadNexusEndpoints(x_webendpoint.getRootElement().getChild("Endpoints"),
														               this,
														               this.getFullName(),
														               this.hmap_q_endpoint_request,
														               this.arr_q_ws_response);
	
			this.srv_endpoint_mq	= LoadEndpoints.loadMQEndpoints(x_webendpoint.getRootElement().getChild("Endpoints"),
											                     this,
											                     this.getFullName(),
											                     this.hmap_q_endpoint_request,
											                     this.arr_q_ws_response);

			this.srv_endpoint_dtaq	= LoadEndpoints.loadDTAQEndpoints(x_webendpoint.getRootElement().getChild("Endpoints"),
											                           this,
											                           this.getFullName(),
											                           this.hmap_q_endpoint_request,
											                           this.arr_q_ws_response,
											                           this.q_comms_logger,
											                           this.name_instance);
		}
		
		// Startpoints need a non-admin instance and a startpoint document; all three groups feed
		// q_parser_in_n0 and receive the startpoint response map.
		if (!this.isAdminInstance && x_webstartpoint != null) {
			this.srv_startpoint_tcp	= LoadStartpoints.loadTCPStartpoints(path_control,
													                      path_base,
													                      x_webstartpoint.getRootElement().getChild("Startpoints"),
													                      this,
													                      this.getFullName(),
													                      this.name_instance,
													                      this.q_parser_in_n0,
													                      this.hmap_q_startpoint_response,
													                      this.hmap_q_endpoint_request,
													                      this.q_comms_logger,
													                      this.q_summary_logger,
													                      this.srv_ws_in,
													                      this.st,
													                      this.ip,
													                      this.cs,
													                      this.wt,
													                      this.mid,
													                      this.mt);
	
			this.srv_startpoint_dtaq= LoadStartpoints.loadDTAQStartpoints(path_control,
													                       path_base,
													                       x_webstartpoint.getRootElement().getChild("Startpoints"),
													                       this,
													                       this.getFullName(),
													                       this.q_parser_in_n0,
													                       this.hmap_q_startpoint_response,
													                       this.q_comms_logger,
													                       this.srv_ws_in,
													                       this.cs,
													                       this.wt,
													                       this.mid,
													                       this.mt);
	
			this.srv_startpoint_mq	= LoadStartpoints.loadMQStartpoints(path_control,
												                         path_base,
												                         x_webstartpoint.getRootElement().getChild("Startpoints"),
												                         this,
												                         this.getFullName(),
												                         this.q_parser_in_n0,
												                         this.hmap_q_startpoint_response,
												                         this.mt);
		}

	}
	
	/**
	 * Creates every queue and keyed queue map, then builds arr_q_ws_response. Keyed maps are
	 * loaded from their configuration documents when present and otherwise created empty. It must
	 * run before loadLoggers and loadServers, which only pass these fields on.
	 */
	@SuppressWarnings("unchecked")
	protected final void loadQueues(final XMLParser x_webconfig,
									final XMLParser x_webengine,
									final XMLParser x_webendpoint,
									final XMLParser x_webstartpoint,
									final XMLParser x_websqlengine) throws Exception {
		
		this.q_http_reader		= LoadQueues.loadHTTPReaderQueue();
		this.q_http_writer		= LoadQueues.loadHTTPWriterQueue();
		this.q_http_disconnect	= LoadQueues.loadHTTPDisconnectQueue();
		
		this.q_parser_in_n0		= LoadQueues.loadInputParserQueue();
		this.q_parser_out_n0	= LoadQueues.loadOutputParserQueue();
		
		// Same factory methods as the n0 pair, giving separate queue instances for the second
		// parser pair and the non-transaction output parser.
		this.q_parser_in_n1		= LoadQueues.loadInputParserQueue();
		this.q_parser_out_n1	= LoadQueues.loadOutputParserQueue();
		this.q_parser_out_nx	= LoadQueues.loadOutputParserQueue();
		
		this.q_files			= LoadQueues.loadFilesQueue();
		this.q_proxy_request	= LoadQueues.loadProxyRequestQueue();
		this.q_proxy_response	= LoadQueues.loadProxyResponseQueue();

		this.q_http_timer		= LoadQueues.loadTimerQueue();
		this.q_timer_ws			= LoadQueues.loadWSTimerQueue();
		this.q_request_timeout	= LoadQueues.loadTimeoutQueue();
		
		this.q_summary_logger	= LoadQueues.loadSummaryQueue();
		this.q_route_not_found	= LoadQueues.loadRouteNotFoundQueue();
		this.q_error_images		= LoadQueues.loadErrorImagesQueue();
		this.q_bad_request		= LoadQueues.loadBadRequestQueue();
		this.q_internal_error	= LoadQueues.loadInternalErrorQueue();
		this.q_unavailable		= LoadQueues.loadUnavailableErrorQueue();
		this.q_status			= LoadQueues.loadStatusServerQueue();
		this.q_blocking			= LoadQueues.loadBlockingServerQueue();
		
		this.q_wf_reversal		= LoadQueues.loadWorkflowReversalQueue();
		this.q_reversible		= LoadQueues.loadReversibleQueue();
		
		// An admin instance gets no comms or events queue, leaving both fields null.
		if (!this.isAdminInstance) {
			this.q_comms_logger	= LoadQueues.loadCommsQueue();
			this.q_events		= LoadQueues.loadEventsQueue();
		}
		
		this.q_sql_logger_reqs	= LoadQueues.loadSQLLogQueue();
		this.q_sql_logger_resp	= LoadQueues.loadSQLLogQueue();
		this.q_sql_logger_summ	= LoadQueues.loadSQLLogQueue();
		this.q_sql_logger_evts	= LoadQueues.loadSQLLogQueue();
		this.q_sql_logger_errs	= LoadQueues.loadSQLLogQueue();
		this.q_sql_logger_trfm	= LoadQueues.loadSQLLogQueue();
		this.q_events_logger	= LoadQueues.loadEventsLogQueue();
		this.q_error_logger		= LoadQueues.loadErrorLogQueue();
		this.q_request_logger	= LoadQueues.loadRequestLogQueue();
		this.q_response_logger	= LoadQueues.loadResponseLogQueue();
		
		if (!this.isAdminInstance) {
			this.q_sql_logger_cmns	= LoadQueues.loadSQLLogQueue();
			this.q_sql_logger_java	= LoadQueues.loadSQLLogQueue();
		}
		
		// An empty map replaces a missing SQL engine document, so later lookups see no engines
		// instead of null.
		if (x_websqlengine != null) {
			this.hmap_q_sql = LoadQueues.loadWSSQLQueues(x_websqlengine.getRootElement().getChild("WebSQLEngines"));
		}
		else {
			this.hmap_q_sql = new HashMap<String,ParseableQueueImpl>();
		}
		
		// With a web engine document, the web-service and workflow maps come from WebEngines, and
		// the endpoint maps then depend on the endpoint document.
		if (x_webengine != null) {
			this.hmap_q_ws_request		= LoadQueues.loadWSRequestQueues(x_webengine.getRootElement().getChild("WebEngines"));
			this.hmap_q_ws_response		= LoadQueues.loadWSResponseQueues(x_webengine.getRootElement().getChild("WebEngines"));
			this.hmap_q_ws_workflow_input	= LoadQueues.loadWSWorkflowQueuesInput(x_webengine.getRootElement().getChild("WebEngines"));
			this.hmap_q_ws_workflow_output	= LoadQueues.loadWSWorkflowQueuesOutput(x_webengine.getRootElement().getChild("WebEngines"));
			
			if (x_webendpoint != null) {
				this.hmap_q_endpoint_request	= LoadQueues.loadEndpointQueues(x_webendpoint.getRootElement().getChild("Endpoints"));
				this.hmap_endpoint_types	= LoadTypes.loadEndpointTypes(x_webendpoint.getRootElement().getChild("Endpoints"));
			}
			else {
				this.hmap_q_endpoint_request	= new HashMap<String,EPQueueImpl>();
				this.hmap_endpoint_types	= new HashMap<String,String>();
			}
		}
		else if (x_webstartpoint != null) {
			// No web engine but startpoints present: web-service maps are empty, while endpoint
			// queues may still be loaded because TCP startpoints receive them.
			this.hmap_q_ws_request			= new HashMap<String,ParseableQueueImpl>();
			this.hmap_q_ws_response			= new HashMap<String,EPQueueImpl>();
			this.hmap_q_ws_workflow_input	= new HashMap<String,WorkflowQueueImpl>();
			this.hmap_q_ws_workflow_output	= new HashMap<String,WorkflowQueueImpl>();
			
			if (x_webendpoint != null) {
				this.hmap_q_endpoint_request	= LoadQueues.loadEndpointQueues(x_webendpoint.getRootElement().getChild("Endpoints"));
				this.hmap_endpoint_types	= LoadTypes.loadEndpointTypes(x_webendpoint.getRootElement().getChild("Endpoints"));	
			}
			else {
				this.hmap_q_endpoint_request	= new HashMap<String,EPQueueImpl>();
				this.hmap_endpoint_types	= new HashMap<String,String>();
			}
		}
		else {
			// With neither a web engine nor a startpoint document, the web-service maps and the
			// endpoint request map are all empty.
			this.hmap_q_ws_request			= new HashMap<String,ParseableQueueImpl>();
			this.hmap_q_ws_response			= new HashMap<String,EPQueueImpl>();
			this.hmap_q_ws_workflow_input	= new HashMap<String,WorkflowQueueImpl>();
			this.hmap_q_ws_workflow_output	= new HashMap<String,WorkflowQueueImpl>();
			
			this.hmap_q_endpoint_request	= new HashMap<String,EPQueueImpl>();
		}

		// Startpoint response queues depend only on the startpoint document, whatever branch ran
		// above.
		if (x_webstartpoint != null) {
			this.hmap_q_startpoint_response	= LoadQueues.loadStartpointQueues(x_webstartpoint.getRootElement().getChild("Startpoints"));
		}
		else {
			this.hmap_q_startpoint_response	= new HashMap<String,ResponseQueueImpl>();
		}
		
		// Starts at -1 so the pre-increment writes the first queue at index 0.
		int idx_q_ws_response = -1;
		
		// One slot per web-service response queue plus one for the proxy response. For example,
		// two map entries give length 3: indexes 0 and 1 in HashMap iteration order, and index 2
		// for q_proxy_response. Only the last slot has a fixed meaning, because HashMap order is
		// unspecified.
		this.arr_q_ws_response = new EPQueueImpl[this.hmap_q_ws_response.size() + 1];
		
		Set<Map.Entry<String,EPQueueImpl>> set_q_ws_response = this.hmap_q_ws_response.entrySet();
		Iterator<Map.Entry<String,EPQueueImpl>> iter_q_ws_response = set_q_ws_response.iterator();
		
		while (iter_q_ws_response.hasNext()) {
			Map.Entry<String,EPQueueImpl> entry_q_ws_response = iter_q_ws_response.next();
			EPQueueImpl q_ws_response = entry_q_ws_response.getValue();
			
			this.arr_q_ws_response[++idx_q_ws_response] = q_ws_response;
		}
		
		// After the loop the index equals the map size, so this fills the final slot; an empty map
		// gives a one-element array holding only q_proxy_response.
		this.arr_q_ws_response[++idx_q_ws_response] = this.q_proxy_response;
	}
	
	/**
	 * Creates the log directories and starts the SQL loggers when usedb is set. It then registers
	 * queues with the static logger classes and starts the file logger services. The Logging and
	 * Housekeeping settings are read without fallbacks, so a missing element, or a non-numeric
	 * MaximumSize or MaximumLog, throws and stops start-up.
	 */
	protected final void loadLoggers(final XMLParser x_webconfig,
									 final String name,
									 final String path_base) throws Exception {
		
		// The Path attributes are appended directly to path_base, so they are relative to it.
		String pathEvents  = path_base + x_webconfig.getRootElement().getChild("Logging").getChild("Events").getAttribute("Path");
		String pathErrors  = path_base + x_webconfig.getRootElement().getChild("Logging").getChild("Error").getAttribute("Path");
		String pathTransactions = path_base + x_webconfig.getRootElement().getChild("Logging").getChild("Transaction").getAttribute("Path");
		
		// A trailing slash is added only when missing, so the instance name can be appended
		// without doubling separators.
		if (!pathEvents.endsWith("/"))
			pathEvents = pathEvents + "/";
		
		if (!pathErrors.endsWith("/"))
			pathErrors = pathErrors + "/";
		
		if (!pathTransactions.endsWith("/"))
			pathTransactions = pathTransactions + "/";
		
		// The instance name becomes a subdirectory; with path_base "/srv/app/", Path "logs/events"
		// and name "node1", event logs go to "/srv/app/logs/events/node1/".
		final String path_ = (name.endsWith("/") ? name : name + "/");
		
		pathEvents = pathEvents + path_;
		pathErrors = pathErrors + path_;
		pathTransactions = pathTransactions + path_;
		
		// Directories are created only when missing, so a restart reuses existing ones.
		if (!FileTools.isDirectoryExists(pathEvents))
			FileTools.makeDirectory(pathEvents);

		if (!FileTools.isDirectoryExists(pathErrors))
			FileTools.makeDirectory(pathErrors);
		
		if (!FileTools.isDirectoryExists(pathTransactions))
			FileTools.makeDirectory(pathTransactions);
		
		// Only "true" in any case enables Continue; the two sizes use Integer.parseInt and throw
		// on anything that is not an integer.
		String scont = x_webconfig.getRootElement().getChild("Housekeeping").getChild("Continue").getValue();
		boolean cont = Boolean.parseBoolean(scont);
		
		String ssize = x_webconfig.getRootElement().getChild("Housekeeping").getChild("MaximumSize").getValue();
		int size = Integer.parseInt(ssize);
		
		String smaxs = x_webconfig.getRootElement().getChild("Housekeeping").getChild("MaximumLog").getValue();
		int maxs = Integer.parseInt(smaxs);
		
		// Each SQL logger runs over its own queue from loadQueues and is started at once; without
		// usedb these fields stay null and the file loggers below get no SQL queue.
		if(this.usedb){
			this.sqlRequestLogger	= new SQLLoggerService(this, "SQLRequestLogger", this.getFullName(), this.q_sql_logger_reqs, path_base, this.jdbc, this.usedb);
			this.sqlRequestLogger.start();
		}
		
		if(this.usedb){
			this.sqlResponseLogger	= new SQLLoggerService(this, "SQLResponseLogger", this.getFullName(), this.q_sql_logger_resp, path_base, this.jdbc, this.usedb);
			this.sqlResponseLogger.start();
		}
		
		if(this.usedb){
			this.sqlSummaryLogger	= new SQLLoggerService(this, "SQLSummaryLogger", this.getFullName(), this.q_sql_logger_summ, path_base, this.jdbc, this.usedb);
			this.sqlSummaryLogger.start();
		}
		
		if(this.usedb){
			this.sqlEventLogger	= new SQLLoggerService(this, "SQLEventLogger", this.getFullName(), this.q_sql_logger_evts, path_base, this.jdbc, this.usedb);
			this.sqlEventLogger.start();
		}
		
		if(this.usedb){
			this.sqlErrorLogger	= new SQLLoggerService(this, "SQLErrorLogger", this.getFullName(), this.q_sql_logger_errs, path_base, this.jdbc, this.usedb);
			this.sqlErrorLogger.start();
		}
		
		if(this.usedb){
			this.sqlTransformLogger	= new SQLLoggerService(this, "SQLTransformLogger", this.getFullName(), this.q_sql_logger_trfm, path_base, this.jdbc, this.usedb);
			this.sqlTransformLogger.start();
		}
		
		// Comms and Java endpoint SQL loggers also need a non-admin instance, because their queues
		// exist only then.
		if(this.usedb && !this.isAdminInstance){
			this.sqlCommsLogger = new SQLLoggerService(this, "SQLCommsLogger", this.getFullName(), this.q_sql_logger_cmns, path_base, this.jdbc, this.usedb);
			this.sqlCommsLogger.start();
		}
		
		if(this.usedb && !this.isAdminInstance){
			this.sqlJavaEPLogger = new SQLLoggerService(this, "SQLJavaEPLogger", this.getFullName(), this.q_sql_logger_java, path_base, this.jdbc, this.usedb);
			this.sqlJavaEPLogger.start();
		}
		
		// The static logger class is pointed at the queue before the service built on that same
		// queue starts, so static logging calls and the service share one queue.
		EventLogger.setMessageQueue(this.q_events_logger);
		this.eventLogger 		= new EventLoggerService(this, "EventLogger", this.getFullName(), this.name_instance, this.q_events_logger, (this.sqlEventLogger != null ? this.q_sql_logger_evts : null), pathEvents, Boolean.parseBoolean(x_webconfig.getRootElement().getChild("Logging").getChild("Events").getAttribute("Console")), this.jdbc != null ? this.jdbc.isDB2() : false, size, maxs, cont, this.dbproduct, this.md_events != null ? this.md_events.getId() : null, this.md_events != null ? this.md_events.getFields() : null);
	    this.eventLogger.start();
		
		ErrorLogger.setMessageQueue(this.q_error_logger);
		this.errorLogger  		= new ErrorLoggerService(this, "ErrorLogger", this.getFullName(), this.name_instance, this.q_error_logger, (this.sqlErrorLogger != null ? this.q_sql_logger_errs : null), pathErrors, Boolean.parseBoolean(x_webconfig.getRootElement().getChild("Logging").getChild("Error").getAttribute("Console")), this.jdbc != null ? this.jdbc.isDB2() : false, size, maxs, cont, this.dbproduct, this.md_errors != null ? this.md_errors.getId() : null, this.md_errors != null ? this.md_errors.getFields() : null);		
		this.errorLogger.start();

		RequestLogger.setMessageQueue(this.q_request_logger);
	    // Request and response loggers share pathTransactions and the Transaction Console flag.
	    this.requestLogger  	= new RequestLoggerService(this, "RequestLogger", this.getFullName(), this.name_instance, this.q_request_logger, (this.sqlRequestLogger != null ? this.q_sql_logger_reqs : null), pathTransactions, Boolean.parseBoolean(x_webconfig.getRootElement().getChild("Logging").getChild("Transaction").getAttribute("Console")), this.jdbc != null ? this.jdbc.isDB2() : false, size, maxs, cont, this.dbproduct, this.md_request != null ? this.md_request.getId() : null, this.md_request != null ? this.md_request.getFields() : null);
		this.requestLogger.start();
		
	    ResponseLogger.setMessageQueue(this.q_response_logger);
		this.responseLogger  	= new ResponseLoggerService(this, "ResponseLogger", this.getFullName(), this.name_instance, this.q_response_logger, (this.sqlResponseLogger != null ? this.q_sql_logger_resp : null), pathTransactions, Boolean.parseBoolean(x_webconfig.getRootElement().getChild("Logging").getChild("Transaction").getAttribute("Console")), this.jdbc != null ? this.jdbc.isDB2() : false, size, maxs, cont, this.dbproduct, this.md_response != null ? this.md_response.getId() : null, this.md_response != null ? this.md_response.getFields() : null);
		this.responseLogger.start();
	    
		// Summary and comms loggers take no Console flag and also write under pathTransactions.
		this.summaryLogger  	= new SummaryLoggerService(this, "SummaryLogger", this.getFullName(), this.name_instance, this.q_summary_logger, (this.sqlSummaryLogger != null ? this.q_sql_logger_summ : null), pathTransactions, size, maxs, this.jdbc != null ? this.jdbc.isDB2() : false, cont, this.dbproduct, this.md_summary != null ? this.md_summary.getId() : null, this.md_summary != null ? this.md_summary.getFields() : null);
	    this.summaryLogger.start();
	    
	    // Only non-admin instances have a comms queue, so the comms logger is built only then.
	    if (!this.isAdminInstance) {
			this.commsLogger = new CommsLoggerService(this, "CommsLogger", this.getFullName(), this.name_instance, this.q_comms_logger, (this.sqlCommsLogger != null ? this.q_sql_logger_cmns : null), pathTransactions, size, maxs, this.jdbc != null ? this.jdbc.isDB2() : false, cont, this.dbproduct, this.md_comms != null ? this.md_comms.getId() : null, this.md_comms != null ? this.md_comms.getFields() : null);
			this.commsLogger.start();
	    }
	}
	
	/**
	 * Calls each static content accessor once during start-up; the returned values are discarded.
	 */
	protected final void loadStaticContent() throws Exception {
		//Load the favorite icon
	    FavoriteIcon.getIcon();
		//Load static pages
		HTTP202Accepted.getData();
		HTTP400BadRequest.getData();
		HTTP404NotFoundError.getData();
		HTTP408RequestTimeout.getData();
		HTTP500InternalError.getData();
		HTTP503Unavailable.getData();
	}
	
	/**
	 * Writes the given properties to iris_cfg/version.dat under path_base, replacing any existing
	 * file. Properties.store writes the header as a comment line, then a line with the current
	 * date, then the entries. Write failures propagate to the caller.
	 */
	protected final void storeVersions(Properties versionProps) throws Exception {
		FileOutputStream fos = null;
		// Header timestamp pattern: day name, month name, day, four-digit year, then 24-hour time
		// with seconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd yyyy HH:mm:ss");
		
		try {
			fos = new FileOutputStream(this.path_base + "iris_cfg/version.dat");
			
			versionProps.store(fos, "Iris Configuration Versioning Control " + dateFormat.format(System.currentTimeMillis()));
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			// Close errors are swallowed so they cannot replace an exception thrown by store.
			if (fos != null) {
				try {
					fos.close();
				}
				catch (Exception ex) {}
				
				fos = null;
			}
		}		
	}
	
	/**
	 * Reads iris_cfg/version.dat under path_base into a new Properties. It returns null, not an
	 * empty set, when the file does not exist, so callers must check. Read and parse failures
	 * propagate.
	 */
	protected final Properties loadVersions() throws Exception {
		Properties versionProps = null;
		
		ByteArrayInputStream bais = null;
		InputStream is = null;
		
		try {
			if (FileTools.isFileExists(this.path_base + "iris_cfg/version.dat")) {
				final byte[] b = FileTools.readFromTextFile(this.path_base + "iris_cfg/version.dat");
				
				bais = new ByteArrayInputStream(b);
				
				versionProps = new Properties();
				
				// Properties.load on a byte stream reads ISO 8859-1 text with backslash escapes,
				// the same form storeVersions writes through Properties.store.
				versionProps.load(bais);
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception ign) {}
				
				is	= null;
			}
			if (bais != null) {
				try {
					bais.close();
				}
				catch (Exception ign) {}
				
				bais	= null;
			}
		}
		
		return versionProps;
	}
}
