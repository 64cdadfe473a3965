/*
 * Boots and supervises one server instance. The constructor reads each XML configuration file and
 * parses it. It schema-validates only files whose modification time differs from the stamp kept in
 * a versions property set. The parsed trees go to the inherited loaders, which build queues, JDBC,
 * loggers, tables, static content and server threads. run starts the service groups, releases
 * waiting Java endpoints, and then loops logging memory use until shutdown sets isEnd and notifies
 * syncObject; after that it prints the live threads and exits the JVM. shutdown stops components
 * in stages with fixed pauses and bounded timer drains, while the get methods gather components
 * into category-sorted status and queue lists.
 */
package com.braledex.crossroads.iris;

import com.braledex.crossroads.iris.foundation.ClientInfoHTTP;
import com.braledex.crossroads.iris.foundation.ClientInfoTCP;
import com.braledex.crossroads.iris.foundation.JavaEPSyncObject;
import com.braledex.crossroads.iris.foundation.QueueStatusObject;
import com.braledex.crossroads.iris.foundation.Server;
import com.braledex.crossroads.iris.foundation.StatusObject;
import com.braledex.crossroads.iris.loader.services.LoadHTTPServers;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.WorkflowQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerParserInput;
import com.braledex.crossroads.iris.servers.core.ServerParserOutput;
import com.braledex.crossroads.iris.servers.core.ServerProxyInput;
import com.braledex.crossroads.iris.servers.core.ServerProxyOutput;
import com.braledex.crossroads.iris.servers.core.ServerSQLExecutor;
import com.braledex.crossroads.iris.servers.core.events.ServerEvents;
import com.braledex.crossroads.iris.servers.core.files.ServerFiles;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSRequest;
import com.braledex.crossroads.iris.servers.core.webservices.ServerWSResponse;
import com.braledex.crossroads.iris.servers.core.webservices.workflow.ServerWSWorkflow;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPDTAQ;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPDTAQReader;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPDTAQWriter;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPMQ;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPMQReader;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPMQWriter;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPNexus;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPNexusReader;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPNexusWriter;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPTCPClient;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPTCPClientReader;
import com.braledex.crossroads.iris.servers.endpoints.ServerEPTCPClientWriter;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVA;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPDTAQ;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPDTAQReader;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPDTAQWriter;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPMQ;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPMQReader;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPMQWriter;
import com.braledex.crossroads.iris.servers.startpoints.ServerSPTCP;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPAcceptor;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPDisconnect;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPReader;
import com.braledex.crossroads.iris.servers.startpoints.http.ServerHTTPWriter;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Supplies the concrete start-up order, monitoring loop, status reporting and staged shutdown on
 * top of the inherited loader; every component, queue and flag field used here is declared outside
 * this class.
 */
public class IrisSession extends IrisLoaderAbs {

	/**
	 * Takes one path per configuration area plus the instance name. Schema paths are built as
	 * path_base followed directly by the schema folder, so path_base must end with a separator for
	 * them to point inside it. Web config, routing, IP validation and MIME files are read without
	 * an existence check. The other files are optional and leave their parser null when absent.
	 * Any schema failure is rethrown wrapped in a message naming the configuration area.
	 */
	public IrisSession(	String path_base,
						String path_webconfig,
						String path_webrouting,
						String path_webcontainers,
						String path_webapplications,
						String path_webengine,
						String path_webservice,
						String path_webendpoint,
						String path_webstartpoint,
						String path_webip,
						String path_mime,
						String path_jdbc,
						String path_sql,
						String path_webcmp,
						String path_webrules,
						String path_webactions,
						String path_dbschema,
						String path_irisschema,
						String path_control,
						String name_instance) throws Exception {
	
		// Renames the constructing thread; tstm_loading and tstm_loaded bracket the whole load.
		Thread.currentThread().setName("Iris");
		tstm_loading = System.currentTimeMillis();
		// Only some paths are kept in fields; the web config, engine, endpoint, startpoint, DB
		// schema and schema directory paths are used during construction alone.
		this.path_base = path_base;
		this.path_control = path_control;
		this.path_webrouting = path_webrouting;
		this.path_webservice = path_webservice;
		path_websqlservice = path_sql;
		this.path_webrules = path_webrules;
		this.path_webactions = path_webactions;
		this.path_webcmp = path_webcmp;
		this.path_webip = path_webip;
		this.path_mime = path_mime;
		this.path_jdbc = path_jdbc;
		this.path_webapplications = path_webapplications;
		this.name_instance = name_instance;
		// Validation, the versions store and message-map loading all depend on this directory
		// existing; without it files are parsed unvalidated and a warning is logged at the end.
		boolean	isSchemaExists = FileTools.isDirectoryExists(path_irisschema);
		// Maps each configuration file path to the decimal modification time it had when it last
		// passed validation; a null result is treated as an empty set, so every file is then
		// validated.
		Properties	pvers_lst = loadVersions();
		if (pvers_lst == null) pvers_lst = new Properties();
		// A file is validated only when its current modification time differs from the stored
		// stamp, and the new stamp is recorded after it passes. Example: stored 1000 and current
		// 1000 skips validation, while current 1005 validates and records 1005.
		long		v_webconfig = FileTools.getLastModified(path_webconfig);
		byte[]		b_webconfig = FileTools.readFromTextFile(path_webconfig);
		if (isSchemaExists && !isMatched(v_webconfig,pvers_lst,path_webconfig)) {
			try {
				SchemaTools.validateXML(path_base+"iris_cfg/schemas/webconfig.xsd",b_webconfig);
			} catch (Exception ex) {
				// Throwing here aborts construction before storeVersions runs, so no stamp
				// recorded earlier in this run is persisted and those files are checked again on
				// the next start.
				throw new Exception("Error(s) found in Web configuration.",ex);
			}
			pvers_lst.setProperty(path_webconfig,Long.toString(v_webconfig));
		}
		// The same read, compare stamp, validate, parse sequence repeats for every configuration
		// file below; only the schema file and the error message change.
		XMLParser	x_webconfig = new XMLParser(b_webconfig); b_webconfig = null;
		// Routing, like the web config, IP validation and MIME files, is required here and read
		// without an existence check.
		long		v_webroute = FileTools.getLastModified(path_webrouting);
		byte[]		b_webroute = FileTools.readFromTextFile(path_webrouting);
		if (isSchemaExists && !isMatched(v_webroute,pvers_lst,path_webrouting)) {
			try {
				SchemaTools.validateXML(path_base+"iris_cfg/schemas/webroutes.xsd",b_webroute);
			} catch (Exception ex) {
				throw new Exception("Error(s) found in Routing configuration.",ex);
			}
			pvers_lst.setProperty(path_webrouting,Long.toString(v_webroute));
		}
		XMLParser	x_webroute = new XMLParser(b_webroute); b_webroute = null;
		XMLParser	x_webapplications = null;
		// Optional: when the file is absent x_webapplications stays null and loadTables receives
		// null for it.
		if (FileTools.isFileExists(path_webapplications)) {
			long		v_webapplications = FileTools.getLastModified(path_webapplications);
			byte[]		b_webapplications = FileTools.readFromTextFile(path_webapplications);
			if (isSchemaExists && !isMatched(v_webapplications,pvers_lst,path_webapplications)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/webapplications.xsd",b_webapplications);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web Applications configuration.",ex);
				}
				pvers_lst.setProperty(path_webapplications,Long.toString(v_webapplications));
			}
			x_webapplications = new XMLParser(b_webapplications); b_webapplications = null;
		}
		XMLParser	x_webengine = null;
		// Optional engine file; its tree feeds the application-code scan below as well as the
		// queue, table and server loaders.
		if (FileTools.isFileExists(path_webengine)) {
			long		v_webengine = FileTools.getLastModified(path_webengine);
			byte[]		b_webengine = FileTools.readFromTextFile(path_webengine);
			if (isSchemaExists && !isMatched(v_webengine,pvers_lst,path_webengine)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/webengines.xsd",b_webengine);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web Engine configuration.",ex);
				}
				pvers_lst.setProperty(path_webengine,Long.toString(v_webengine));
			}
			x_webengine = new XMLParser(b_webengine); b_webengine = null;
		}
		// Collects distinct application codes from the engine entries; each code selects an extra
		// per-application web services file. Entries without the code element are skipped and
		// repeats are kept once, so codes A, B, A yield [A, B].
		ArrayList<String>	aappcode = new ArrayList<String>();
		try {
			// If the engine file is absent, x_webengine is null and calling getRootElement throws.
			// That exception, like any other failure while walking the tree, is absorbed by the
			// empty catch. aappcode keeps whatever codes were gathered before the failure,
			// possibly none.
			ArrayList<XMLElement>	eWebEngines = x_webengine.getRootElement().getChild("WebEngines").getChildren("WebEngine");
			for (XMLElement eWebEngine : eWebEngines) {
				XMLElement	eAppCode = eWebEngine.getChild("PhoenixApplicationCode");
				if (eAppCode == null) continue;
				String	appcode = eAppCode.getValue();
				if (!aappcode.contains(appcode)) aappcode.add(appcode);
			}
		} catch (Exception ex) {}
		// Entries from all per-application files are gathered first and those of the main file
		// appended afterwards, so the list keeps that order.
		ArrayList<XMLElement>	eWebServices = new ArrayList<XMLElement>();
		for (String appcode : aappcode) {
			// Inserts an underscore and the code before the last dot: conf/webservices.xml with
			// code AB becomes conf/webservices_AB.xml. path_webservice must contain a dot, since
			// lastIndexOf returning -1 makes substring(0,-1) throw.
			String	p = path_webservice.substring(0,path_webservice.lastIndexOf("."))+"_"+appcode+path_webservice.substring(path_webservice.lastIndexOf("."));
			File	f = new File(p);
			// A missing per-application file is skipped silently, but a validation failure still
			// aborts with that file's name in the message.
			if (f.exists() && f.isFile()) {
				long		v_webserve = FileTools.getLastModified(p);
				byte[]		b_webserve = FileTools.readFromTextFile(p);
				if (isSchemaExists && !isMatched(v_webserve,pvers_lst,p)) {
					try {
						SchemaTools.validateXML(path_base+"iris_cfg/schemas/webservices.xsd",b_webserve);
					} catch (Exception ex) {
						throw new Exception("Error(s) found in Web Services configuration "+f.getName()+".",ex);
					}
					pvers_lst.setProperty(p,Long.toString(v_webserve));
				}
				XMLParser	x_webserve = new XMLParser(b_webserve);
				// Each per-application file must carry a WebServices element under its root; its
				// WebService children are appended to the shared list.
				eWebServices.addAll(x_webserve.getRootElement().getChild("WebServices").getChildren("WebService"));
				b_webserve = null; x_webserve = null;
			}
			f = null;
		}
		XMLParser	x_webserve = null;
		// The main web services file is optional too and is handled after the per-application
		// files.
		if (FileTools.isFileExists(path_webservice)) {
			long		v_webserve = FileTools.getLastModified(path_webservice);
			byte[]		b_webserve = FileTools.readFromTextFile(path_webservice);
			if (isSchemaExists && !isMatched(v_webserve,pvers_lst,path_webservice)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/webservices.xsd",b_webserve);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web Services configuration.",ex);
				}
				pvers_lst.setProperty(path_webservice,Long.toString(v_webserve));
			}
			x_webserve = new XMLParser(b_webserve);
			eWebServices.addAll(x_webserve.getRootElement().getChild("WebServices").getChildren("WebService"));
			b_webserve = null;
		}
		x_webserve = null;
		// loadTables gets null rather than an empty list when no WebService element was found in
		// any file.
		if (eWebServices.size() == 0) eWebServices = null;
		XMLParser	x_webendpoint = null;
		// Optional endpoint file; when absent, queues and servers receive a null tree.
		if (FileTools.isFileExists(path_webendpoint)) {
			long		v_webendpoint = FileTools.getLastModified(path_webendpoint);
			byte[]		b_webendpoint = FileTools.readFromTextFile(path_webendpoint);
			if (isSchemaExists && !isMatched(v_webendpoint,pvers_lst,path_webendpoint)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/webendpoints.xsd",b_webendpoint);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web Endpoints configuration.",ex);
				}
				pvers_lst.setProperty(path_webendpoint,Long.toString(v_webendpoint));
			}
			x_webendpoint = new XMLParser(b_webendpoint); b_webendpoint = null;
		}
		XMLParser	x_webstartpoint = null;
		// Optional startpoint file, handled the same way as endpoints.
		if (FileTools.isFileExists(path_webstartpoint)) {
			long		v_webstartpoint = FileTools.getLastModified(path_webstartpoint);
			byte[]		b_webstartpoint = FileTools.readFromTextFile(path_webstartpoint);
			if (isSchemaExists && !isMatched(v_webstartpoint,pvers_lst,path_webstartpoint)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/webstartpoints.xsd",b_webstartpoint);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web Startpoints configuration.",ex);
				}
				pvers_lst.setProperty(path_webstartpoint,Long.toString(v_webstartpoint));
			}
			x_webstartpoint = new XMLParser(b_webstartpoint); b_webstartpoint = null;
		}
		// IP validation and MIME files are read directly with no existence check.
		long		v_webip = FileTools.getLastModified(path_webip);
		byte[]		b_webip = FileTools.readFromTextFile(path_webip);
		if (isSchemaExists && !isMatched(v_webip,pvers_lst,path_webip)) {
			try {
				SchemaTools.validateXML(path_base+"iris_cfg/schemas/webipvalidation.xsd",b_webip);
			} catch (Exception ex) {
				throw new Exception("Error(s) found in IP validation configuration.",ex);
			}
			pvers_lst.setProperty(path_webip,Long.toString(v_webip));
		}
		XMLParser	x_webip = new XMLParser(b_webip); b_webip = null;
		long		v_mime = FileTools.getLastModified(path_mime);
		byte[]		b_mime = FileTools.readFromTextFile(path_mime);
		if (isSchemaExists && !isMatched(v_mime,pvers_lst,path_mime)) {
			try {
				SchemaTools.validateXML(path_base+"iris_cfg/schemas/webmimes.xsd",b_mime);
			} catch (Exception ex) {
				throw new Exception("Error(s) found in MIME configuration.",ex);
			}
			pvers_lst.setProperty(path_mime,Long.toString(v_mime));
		}
		XMLParser	x_mime = new XMLParser(b_mime); b_mime = null;
		XMLParser	x_websqlengine = null;
		// Optional SQL engine file; the tree goes to the queue, table and server loaders.
		if (FileTools.isFileExists(path_jdbc)) {
			long		v_websqlengine = FileTools.getLastModified(path_jdbc);
			byte[]		b_websqlengine = FileTools.readFromTextFile(path_jdbc);
			if (isSchemaExists && !isMatched(v_websqlengine,pvers_lst,path_jdbc)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/websqlengines.xsd",b_websqlengine);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web SQL Engine configuration.",ex);
				}
				pvers_lst.setProperty(path_jdbc,Long.toString(v_websqlengine));
			}
			x_websqlengine = new XMLParser(b_websqlengine); b_websqlengine = null;
		}
		XMLParser	x_websqlserve = null;
		// Optional SQL services file, stored earlier in path_websqlservice and parsed here for
		// loadTables.
		if (FileTools.isFileExists(path_sql)) {
			long		v_websqlserve = FileTools.getLastModified(path_sql);
			byte[]		b_websqlserve = FileTools.readFromTextFile(path_sql);
			if (isSchemaExists && !isMatched(v_websqlserve,pvers_lst,path_sql)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/websqlservices.xsd",b_websqlserve);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web SQL Services configuration.",ex);
				}
				pvers_lst.setProperty(path_sql,Long.toString(v_websqlserve));
			}
			x_websqlserve = new XMLParser(b_websqlserve); b_websqlserve = null;
		}
		XMLParser	x_webworkflow = null;
		// path_webcmp holds the workflow definitions and is validated against the workflows
		// schema.
		if (FileTools.isFileExists(path_webcmp)) {
			long		v_webworkflow = FileTools.getLastModified(path_webcmp);
			byte[]		b_webworkflow = FileTools.readFromTextFile(path_webcmp);
			if (isSchemaExists && !isMatched(v_webworkflow,pvers_lst,path_webcmp)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/webworkflows.xsd",b_webworkflow);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web workflows configuration.",ex);
				}
				pvers_lst.setProperty(path_webcmp,Long.toString(v_webworkflow));
			}
			x_webworkflow = new XMLParser(b_webworkflow); b_webworkflow = null;
		}
		XMLParser	x_rule = null;
		// Optional rules file, validated and then passed to loadTables.
		if (FileTools.isFileExists(path_webrules)) {
			long		v_rule = FileTools.getLastModified(path_webrules);
			byte[]		b_rule = FileTools.readFromTextFile(path_webrules);
			if (isSchemaExists && !isMatched(v_rule,pvers_lst,path_webrules)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/webrules.xsd",b_rule);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web rules configuration.",ex);
				}
				pvers_lst.setProperty(path_webrules,Long.toString(v_rule));
			}
			x_rule = new XMLParser(b_rule); b_rule = null;
		}
		XMLParser	x_action = null;
		// Optional actions file, validated and then passed to loadTables.
		if (FileTools.isFileExists(path_webactions)) {
			long		v_action = FileTools.getLastModified(path_webactions);
			byte[]		b_action = FileTools.readFromTextFile(path_webactions);
			if (isSchemaExists && !isMatched(v_action,pvers_lst,path_webactions)) {
				try {
					SchemaTools.validateXML(path_base+"iris_cfg/schemas/webactions.xsd",b_action);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web actions configuration.",ex);
				}
				pvers_lst.setProperty(path_webactions,Long.toString(v_action));
			}
			x_action = new XMLParser(b_action); b_action = null;
		}
		// Lists the .xml message maps in the DB schema directory. MessageLoader gets the same
		// directory with a trailing slash added if missing, so db/schema becomes db/schema/.
		File[]				ammap = FileTools.listDirectory(path_dbschema,".xml");
		MessageLoader		mloader = new MessageLoader((path_dbschema.endsWith("/") ? path_dbschema : path_dbschema+"/"),false);
		// Message maps are loaded only when the schema directory exists. Otherwise the md_ fields
		// keep the values they already held, and loadServers gets null ids and fields for any of
		// them that are null.
		if (isSchemaExists) {
			if (ammap != null) 
				for (File mmap : ammap) {
					long		v_dbschema = FileTools.getLastModified(mmap.getPath());
					byte[]		b_dbschema = FileTools.readFromTextFile(mmap);
					if (isSchemaExists && !isMatched(v_dbschema,pvers_lst,mmap.getPath())) {
						try {
							SchemaTools.validateXML(path_base+"iris_cfg/schemas/phoenixmmap.xsd",b_dbschema);
						} catch (Exception ex) {
							throw new Exception("Error(s) found in DB schema.",ex);
						}
						pvers_lst.setProperty(mmap.getPath(),Long.toString(v_dbschema));
					}
					b_dbschema = null;
					// Each map is fetched by file name and stored by its case-insensitive id into
					// one md_ field. A map with any other id is loaded but not kept. When two
					// files share an id, the one later in the listing wins.
					MessageDefinition	md = mloader.getMessageDefinition(mmap.getName());
					if (md.getId().equalsIgnoreCase("ev")) 	md_events = md;
					else if (md.getId().equalsIgnoreCase("er"))	md_errors = md;
					else if (md.getId().equalsIgnoreCase("xs")) md_summary = md;
					else if (md.getId().equalsIgnoreCase("rq")) md_request = md;
					else if (md.getId().equalsIgnoreCase("rs")) md_response = md;
					else if (md.getId().equalsIgnoreCase("cx")) md_control = md;
					else if (md.getId().equalsIgnoreCase("kq")) md_transform_request = md;
					else if (md.getId().equalsIgnoreCase("ks")) md_transform_response = md;
					else if (md.getId().equalsIgnoreCase("cm")) md_comms = md;
				}
		}
		// Stamps recorded during this run are persisted only here, after every validation has
		// passed.
		if (isSchemaExists) storeVersions (pvers_lst);
		// The version set and message loader are released; nothing below reads them.
		pvers_lst.clear(); pvers_lst = null; 
		mloader.destroy(); mloader = null;
		// The comparison ignores case, so admin and ADMIN both set isAdminInstance; name_instance
		// must be non-null.
		if (name_instance.equalsIgnoreCase("ADMIN")) isAdminInstance = true;
		// Queues are built first from the web config, engine, endpoint, startpoint and SQL engine
		// trees. JDBC follows, but only when schemas exist, and the loggers come after that.
		loadQueues(x_webconfig,x_webengine,x_webendpoint,x_webstartpoint,x_websqlengine);
		if (isSchemaExists) loadJDBC(x_webconfig);
		loadLoggers(x_webconfig,name_instance,path_base);
		// All lookup tables are built in one call from the parsed trees; any of the optional trees
		// and the web service list may be null.
		loadTables(	x_webengine,
					eWebServices,
					x_webroute,
					x_webip,
					x_mime,
					x_websqlengine,
					x_websqlserve,
					x_webapplications,
					x_webworkflow,
					x_rule,
					x_action,
					path_base);
		loadStaticContent();
		// Servers receive the application codes gathered above. For each of the control,
		// transform-request, transform-response and comms maps they get the id and field list, or
		// null when that map was not loaded.
		loadServers(x_webconfig,
					x_webengine,
					x_webendpoint,
					x_webstartpoint,
					x_webip,
					x_websqlengine,
					aappcode,
					path_base,
					path_control,
					name_instance,
					(md_control != null ? md_control.getId() : null),
					(md_control != null ? md_control.getFields() : null),
					(md_transform_request != null ? md_transform_request.getId() : null),
					(md_transform_request != null ? md_transform_request.getFields() : null),
					(md_transform_response != null ? md_transform_response.getId() : null),
					(md_transform_response != null ? md_transform_response.getFields() : null),
					(md_comms != null ? md_comms.getId() : null), 
					(md_comms != null ? md_comms.getFields() : null));

		// Removes leftover files from the socktemp directory before the load is stamped complete.
		cleanup();
		
		tstm_loaded = System.currentTimeMillis();

		// Logged after loading succeeded, to note that no file was validated and no stamps were
		// stored.
		if (!isSchemaExists) EventLogger.warn("Schema directory is not found.");
		
	}

	/**
	 * Starts the supporting, transaction and core service groups in that order and records the
	 * startup count read from the control path. It then holds this thread in a monitoring loop
	 * until shutdown ends it. Every exit path, including an exception while starting services,
	 * reaches the thread dump and System.exit(0).
	 */
	public void run() {
	
		Runtime rt = Runtime.getRuntime();
		
		try {
			loadSupportingServices();
			loadTransactionServices();
			loadCoreServices();
			setStartCount(LoadHTTPServers.getStartupCount(path_control,false));
			System.out.println("Server started at "+DATE_FORMAT_0.format(System.currentTimeMillis())+".");
			// The five-second pause separates starting the services from the first release of the
			// Java endpoints.
			try {
				Thread.sleep(5000l);
			} catch (InterruptedException ex) {}
			// notify wakes at most one thread waiting on each endpoint's sync object; the later
			// notifyAll releases any that remain. A failure for one endpoint is logged and the
			// loop moves on to the next.
			ArrayList<String>	javaEPNames = JavaEPSyncObject.getInstance().getNames();
			for (String javaEP : javaEPNames) {
				Object	javaEPSyncObject = JavaEPSyncObject.getInstance().getSyncObject(javaEP);
				try {
					synchronized (javaEPSyncObject) {
						javaEPSyncObject.notify();
					}
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(),ex,null);
				}
			}
			// javaEPTime marks the first release; the second, full release is due 300000 ms after
			// it.
			boolean	isJavaEPAllReleased = false;
			long	javaEPTime = System.currentTimeMillis();
			while (!isEnd) {
				// Heap figures are printed in whole megabytes, truncated by integer division:
				// 536870912 bytes prints 512MB, while 536870911 prints 511MB.
				EventLogger.info("Monitoring State"+
								 " [Allocated] "+rt.totalMemory()/1024/1024+"MB"+
								 " [Free] "+rt.freeMemory()/1024/1024+"MB"+
								 " [Used] "+(rt.totalMemory()-rt.freeMemory())/1024/1024+"MB"+
								 " [Maximum] "+rt.maxMemory()/1024/1024+"MB");
				// Waits up to 300000 ms or until shutdown notifies syncObject, then tests isEnd
				// again. A notify sent while this thread is outside wait is not remembered, and
				// the loop then ends at the next timeout.
				synchronized (syncObject) {
					try {
						syncObject.wait(300000l);
					} catch (InterruptedException ex) {}
				}
				
				// After five minutes, wake up every Java endpoint still waiting
				if (!isJavaEPAllReleased) {
					// The check runs only when a wait returns, so release happens on the first
					// pass at or after the mark. With the mark at 0 and waits returning at 300000
					// and 600000, it fires at 300000. It never fires again, because the flag stays
					// set.
					long	javaEPTimeNow = System.currentTimeMillis();
					if (javaEPTimeNow - javaEPTime >= 300000l) {
						isJavaEPAllReleased = true;
						for (String javaEP : javaEPNames) {
							Object	javaEPSyncObject = JavaEPSyncObject.getInstance().getSyncObject(javaEP);
							try {
								synchronized (javaEPSyncObject) {
									javaEPSyncObject.notifyAll();
								}
							} catch (Exception ex) {
								ErrorLogger.log(ex.getMessage(),ex,null);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// A start-up failure skips the monitoring loop and goes straight to the exit sequence
			// below.
			ErrorLogger.log(ex.getMessage(),ex,null);
		} finally {
			rt = null;
		}
		
		// After a half-second pause, prints the name and id of each thread in the snapshot from
		// getAllStackTraces. It then exits with status 0 whatever threads are still running.
		try {
			Thread.sleep(500l);
		} catch (InterruptedException ex) {}
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
		for (Thread t : threadArray) {
			System.out.println(t.getName()+" : "+t.getId());
		}
		System.out.println("Server shutdown at "+DATE_FORMAT_0.format(System.currentTimeMillis())+".");
		System.exit(0);

	}
	

	/**
	 * Builds one status entry per endpoint and startpoint server, and per reader and writer thread
	 * each owns, plus web service, workflow, reversal and SQL executor threads. Entries are
	 * labelled parent > name. Endpoints get category 7, startpoints 6 and the rest 4. Null
	 * collections and null elements are skipped.
	 */
	public final ArrayList<StatusObject> getTransactionServices() throws Exception {
		ArrayList<StatusObject>	astatus = new ArrayList<StatusObject>();
		if (srv_endpoint_tcp != null) {
			for (ServerEPTCPClient srv : srv_endpoint_tcp) {
				if (srv != null) {
					// A server entry is added before its reader and writer; because getStatus
					// sorts stably, they stay in that order within their category.
					astatus.add(new StatusObject(7,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
					ServerEPTCPClientReader	reader = srv.getServerTCPReader(); 
					if (reader != null) {
						astatus.add(new StatusObject(7,reader.getParentName()+" > "+reader.getName(),reader.getId(),reader.getStackTrace()));
					}
					ServerEPTCPClientWriter	writer = srv.getServerTCPWriter();
					if (writer != null) {
						astatus.add(new StatusObject(7,writer.getParentName()+" > "+writer.getName(),writer.getId(),writer.getStackTrace()));
					}
				}
			}
		}
		if (srv_endpoint_nexus != null) {
			for (ServerEPNexus srv : srv_endpoint_nexus) {
				if (srv != null) {
					astatus.add(new StatusObject(7,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
					ServerEPNexusReader	reader = srv.getServerNexusReader(); 
					if (reader != null) {
						astatus.add(new StatusObject(7,reader.getParentName()+" > "+reader.getName(),reader.getId(),reader.getStackTrace()));
					}
					ServerEPNexusWriter	writer = srv.getServerNexusWriter();
					if (writer != null) {
						astatus.add(new StatusObject(7,writer.getParentName()+" > "+writer.getName(),writer.getId(),writer.getStackTrace()));
					}
				}
			}
		}
		if (srv_endpoint_dtaq != null) {
			for (ServerEPDTAQ srv : srv_endpoint_dtaq) {
				if (srv != null) {
					astatus.add(new StatusObject(7,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
					ServerEPDTAQReader	reader = srv.getServerDTAQReader(); 
					if (reader != null) {
						astatus.add(new StatusObject(7,reader.getParentName()+" > "+reader.getName(),reader.getId(),reader.getStackTrace()));
					}
					ServerEPDTAQWriter	writer = srv.getServerDTAQWriter();
					if (writer != null) {
						astatus.add(new StatusObject(7,writer.getParentName()+" > "+writer.getName(),writer.getId(),writer.getStackTrace()));
					}
				}
			}
		}
		// Java endpoints expose no reader or writer, so each adds a single entry.
		if (srv_endpoint_java != null) {
			for (ServerEPJAVA srv : srv_endpoint_java) {
				if (srv != null) {
					astatus.add(new StatusObject(7,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
				}
			}
		}
		if (srv_endpoint_mq != null) {
			for (ServerEPMQ srv : srv_endpoint_mq) {
				if (srv != null) {
					astatus.add(new StatusObject(7,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
					ServerEPMQReader	reader = srv.getServerMQReader(); 
					if (reader != null) {
						astatus.add(new StatusObject(7,reader.getParentName()+" > "+reader.getName(),reader.getId(),reader.getStackTrace()));
					}
					ServerEPMQWriter	writer = srv.getServerMQWriter();
					if (writer != null) {
						astatus.add(new StatusObject(7,writer.getParentName()+" > "+writer.getName(),writer.getId(),writer.getStackTrace()));
					}
				}
			}
		}
		// TCP startpoints also add one entry each, in category 6 like the other startpoints.
		if (srv_startpoint_tcp != null) {
			for (ServerSPTCP srv : srv_startpoint_tcp) {
				if (srv != null)
					astatus.add(new StatusObject(6,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
			}
		}
		if (srv_startpoint_dtaq != null) {
			for (ServerSPDTAQ srv : srv_startpoint_dtaq) {
				if (srv != null) {
					astatus.add(new StatusObject(6,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
					ServerSPDTAQReader	reader = srv.getServerDTAQReader();
					if (reader != null) {
						astatus.add(new StatusObject(6,reader.getParentName()+" > "+reader.getName(),reader.getId(),reader.getStackTrace()));
					}
					ServerSPDTAQWriter writer = srv.getServerDTAQWriter(); 
					if (writer != null) {
						astatus.add(new StatusObject(6,writer.getParentName()+" > "+writer.getName(),writer.getId(),writer.getStackTrace()));
					}
				}
			}
		}
		if (srv_startpoint_mq != null) {
			for (ServerSPMQ srv : srv_startpoint_mq) {
				if (srv != null) {
					astatus.add(new StatusObject(6,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
					ServerSPMQReader	reader = srv.getServerMQReader();
					if (reader != null) {
						astatus.add(new StatusObject(6,reader.getParentName()+" > "+reader.getName(),reader.getId(),reader.getStackTrace()));
					}
					ServerSPMQWriter writer = srv.getServerMQWriter(); 
					if (writer != null) {
						astatus.add(new StatusObject(6,writer.getParentName()+" > "+writer.getName(),writer.getId(),writer.getStackTrace()));
					}
				}
			}
		}
		if (srv_ws_in != null) {
			for (ServerWSRequest srv : srv_ws_in) {
				if (srv != null)
					astatus.add(new StatusObject(4,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
			}
		}
		if (srv_ws_out != null) {
			for (ServerWSResponse srv : srv_ws_out) {
				if (srv != null)
					astatus.add(new StatusObject(4,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
			}
		}
		if (srv_ws_cmp_in != null) {
			for (ServerWSWorkflow srv : srv_ws_cmp_in) {
				if (srv != null)
					astatus.add(new StatusObject(4,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
			}
		}
		if (srv_ws_cmp_out != null) {
			for (ServerWSWorkflow srv : srv_ws_cmp_out) {
				if (srv != null)
					astatus.add(new StatusObject(4,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
			}
		}
		// The two reversal servers are single fields, not lists, and add one entry each when
		// present.
		if (srv_wf_reversal != null) {
			astatus.add(new StatusObject(4,srv_wf_reversal.getParentName()+" > "+srv_wf_reversal.getName(),srv_wf_reversal.getId(),srv_wf_reversal.getStackTrace()));
		}
		if (srv_ws_reversal != null) {
			astatus.add(new StatusObject(4,srv_ws_reversal.getParentName()+" > "+srv_ws_reversal.getName(),srv_ws_reversal.getId(),srv_ws_reversal.getStackTrace()));
		}
		if (srv_sqls != null) {
			for (ServerSQLExecutor srv : srv_sqls) {
				if (srv != null)
					astatus.add(new StatusObject(4,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
			}
		}
		return astatus;
	}
	
	/**
	 * Adds each of the six loggers that is non-null under category 8, in a fixed order that the
	 * stable sort in getStatus keeps.
	 */
	public final ArrayList<StatusObject> getLogsServices() throws Exception {
		ArrayList<StatusObject>	astatus = new ArrayList<StatusObject>();
		if (eventLogger != null) {
			astatus.add(new StatusObject(8,eventLogger.getParentName()+" > "+eventLogger.getName(),eventLogger.getId(),eventLogger.getStackTrace()));
		}
		if (errorLogger != null) {
			astatus.add(new StatusObject(8,errorLogger.getParentName()+" > "+errorLogger.getName(),errorLogger.getId(),errorLogger.getStackTrace()));
		}
		if (requestLogger != null) {
			astatus.add(new StatusObject(8,requestLogger.getParentName()+" > "+requestLogger.getName(),requestLogger.getId(),requestLogger.getStackTrace()));
		}
		if (responseLogger != null) {
			astatus.add(new StatusObject(8,responseLogger.getParentName()+" > "+responseLogger.getName(),responseLogger.getId(),responseLogger.getStackTrace()));
		}
		if (summaryLogger != null) {
			astatus.add(new StatusObject(8,summaryLogger.getParentName()+" > "+summaryLogger.getName(),summaryLogger.getId(),summaryLogger.getStackTrace()));
		}
		if (commsLogger != null) {
			astatus.add(new StatusObject(8,commsLogger.getParentName()+" > "+commsLogger.getName(),commsLogger.getId(),commsLogger.getStackTrace()));
		}
		return astatus;
	}

	/**
	 * Parser threads get category 3, and HTTP writer, reader, acceptor and disconnect threads
	 * category 2. All nine lists are iterated without a null check, so each must be non-null;
	 * shutdown sets them to null.
	 */
	public final ArrayList<StatusObject> getCoreServices() throws Exception {
		ArrayList<StatusObject>	astatus = new ArrayList<StatusObject>();
		for (ServerParserInput srv : srv_parser_in_n0) {
			if (srv != null)
				astatus.add(new StatusObject(3,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		for (ServerParserOutput srv : srv_parser_out_n0) {
			if (srv != null)
				astatus.add(new StatusObject(3,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		for (ServerParserInput srv : srv_parser_in_n1) {
			if (srv != null)
				astatus.add(new StatusObject(3,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		for (ServerParserOutput srv : srv_parser_out_n1) {
			if (srv != null)
				astatus.add(new StatusObject(3,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		for (ServerParserOutput srv : srv_parser_out_nx) {
			if (srv != null)
				astatus.add(new StatusObject(3,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		for (ServerHTTPWriter srv : srv_writers) {
			if (srv != null)
				astatus.add(new StatusObject(2,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		for (ServerHTTPReader srv : srv_readers) {
			if (srv != null)
				astatus.add(new StatusObject(2,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		for (ServerHTTPAcceptor srv : srv_acceptors) {
			if (srv != null)
				astatus.add(new StatusObject(2,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		for (ServerHTTPDisconnect srv : srv_disconnects) {
			if (srv != null)
				astatus.add(new StatusObject(2,srv.getParentName()+" > "+srv.getName(),srv.getId(),srv.getStackTrace()));
		}
		return astatus;
	}
	
	/**
	 * Single support servers, event servers and proxy threads get category 8, and file servers
	 * category 5. srv_files and both proxy lists are iterated without a null check and must be
	 * non-null.
	 */
	public final ArrayList<StatusObject> getSupportingServices() throws Exception {
		ArrayList<StatusObject>	astatus = new ArrayList<StatusObject>();
		if (srv_timer != null) {
			astatus.add(new StatusObject(8,srv_timer.getParentName()+" > "+srv_timer.getName(),srv_timer.getId(),srv_timer.getStackTrace()));
		}
		if (srv_timer_ws != null) {
			astatus.add(new StatusObject(8,srv_timer_ws.getParentName()+" > "+srv_timer_ws.getName(),srv_timer_ws.getId(),srv_timer_ws.getStackTrace()));
		}
		if (srv_routenotfound != null) {
			astatus.add(new StatusObject(8,srv_routenotfound.getParentName()+" > "+srv_routenotfound.getName(),srv_routenotfound.getId(),srv_routenotfound.getStackTrace()));
		}
		if (srv_requesttimeout != null) {
			astatus.add(new StatusObject(8,srv_requesttimeout.getParentName()+" > "+srv_requesttimeout.getName(),srv_requesttimeout.getId(),srv_requesttimeout.getStackTrace()));
		}
		if (srv_errorimages != null) {
			astatus.add(new StatusObject(8,srv_errorimages.getParentName()+" > "+srv_errorimages.getName(),srv_errorimages.getId(),srv_errorimages.getStackTrace()));
		}
		if (srv_badrequest != null) {
			astatus.add(new StatusObject(8,srv_badrequest.getParentName()+" > "+srv_badrequest.getName(),srv_badrequest.getId(),srv_badrequest.getStackTrace()));
		}
		if (srv_internalerror != null) {
			astatus.add(new StatusObject(8,srv_internalerror.getParentName()+" > "+srv_internalerror.getName(),srv_internalerror.getId(),srv_internalerror.getStackTrace()));
		}
		if (srv_unavailable != null) {
			astatus.add(new StatusObject(8,srv_unavailable.getParentName()+" > "+srv_unavailable.getName(),srv_unavailable.getId(),srv_unavailable.getStackTrace()));
		}
		if (srv_status != null) {
			astatus.add(new StatusObject(8,srv_status.getParentName()+" > "+srv_status.getName(),srv_status.getId(),srv_status.getStackTrace()));
		}
		if (srv_blocking != null) {
			astatus.add(new StatusObject(8,srv_blocking.getParentName()+" > "+srv_blocking.getName(),srv_blocking.getId(),srv_blocking.getStackTrace()));
		}
		if (srv_changes != null) {
			astatus.add(new StatusObject(8,srv_changes.getParentName()+" > "+srv_changes.getName(),srv_changes.getId(),srv_changes.getStackTrace()));
		}
		if (srv_application != null) {
			astatus.add(new StatusObject(8,srv_application.getParentName()+" > "+srv_application.getName(),srv_application.getId(),srv_application.getStackTrace()));
		}
		for (ServerFiles srv_file : srv_files) {
			if (srv_file != null)
				astatus.add(new StatusObject(5,srv_file.getParentName()+" > "+srv_file.getName(),srv_file.getId(),srv_file.getStackTrace()));
		}
		if (srv_events != null) {
			for (ServerEvents srv_event : srv_events) {
				if (srv_event != null)
					astatus.add(new StatusObject(8,srv_event.getParentName()+" > "+srv_event.getName(),srv_event.getId(),srv_event.getStackTrace()));
			}
		}
		for (ServerProxyInput srv_proxy : srv_proxy_in) {
			if (srv_proxy != null)
				astatus.add(new StatusObject(8,srv_proxy.getParentName()+" > "+srv_proxy.getName(),srv_proxy.getId(),srv_proxy.getStackTrace()));
		}
		for (ServerProxyOutput srv_proxy : srv_proxy_out) {
			if (srv_proxy != null)
				astatus.add(new StatusObject(8,srv_proxy.getParentName()+" > "+srv_proxy.getName(),srv_proxy.getId(),srv_proxy.getStackTrace()));
		}
		return astatus;
	}
	
	/**
	 * Adds each of the eight SQL logger threads that is present, all under category 9.
	 */
	public final ArrayList<StatusObject> getSQLServices() throws Exception {
		ArrayList<StatusObject>	astatus = new ArrayList<StatusObject>();
		if (sqlRequestLogger != null) {
			astatus.add(new StatusObject(9,sqlRequestLogger.getParentName()+" > "+sqlRequestLogger.getName(),sqlRequestLogger.getId(),sqlRequestLogger.getStackTrace()));
		}
		if (sqlResponseLogger != null) {
			astatus.add(new StatusObject(9,sqlResponseLogger.getParentName()+" > "+sqlResponseLogger.getName(),sqlResponseLogger.getId(),sqlResponseLogger.getStackTrace()));
		}
		if (sqlSummaryLogger != null) {
			astatus.add(new StatusObject(9,sqlSummaryLogger.getParentName()+" > "+sqlSummaryLogger.getName(),sqlSummaryLogger.getId(),sqlSummaryLogger.getStackTrace()));
		}
		if (sqlEventLogger != null) {
			astatus.add(new StatusObject(9,sqlEventLogger.getParentName()+" > "+sqlEventLogger.getName(),sqlEventLogger.getId(),sqlEventLogger.getStackTrace()));
		}
		if (sqlErrorLogger != null) {
			astatus.add(new StatusObject(9,sqlErrorLogger.getParentName()+" > "+sqlErrorLogger.getName(),sqlErrorLogger.getId(),sqlErrorLogger.getStackTrace()));
		}
		if (sqlTransformLogger != null) {
			astatus.add(new StatusObject(9,sqlTransformLogger.getParentName()+" > "+sqlTransformLogger.getName(),sqlTransformLogger.getId(),sqlTransformLogger.getStackTrace()));
		}
		if (sqlCommsLogger != null) {
			astatus.add(new StatusObject(9,sqlCommsLogger.getParentName()+" > "+sqlCommsLogger.getName(),sqlCommsLogger.getId(),sqlCommsLogger.getStackTrace()));
		}
		if (sqlJavaEPLogger != null) {
			astatus.add(new StatusObject(9,sqlJavaEPLogger.getParentName()+" > "+sqlJavaEPLogger.getName(),sqlJavaEPLogger.getId(),sqlJavaEPLogger.getStackTrace()));
		}
		return astatus;
	}

	/**
	 * Appends core, transaction, supporting, log and SQL entries in that order and sorts by
	 * category alone. The append order matters, not the fetch order above. Collections.sort is
	 * stable, so supporting entries in category 8 precede the loggers, also 8. File servers (5)
	 * land between the category-4 transaction entries and the startpoints (6).
	 */
	@Override
	public ArrayList<StatusObject> getStatus() throws Exception {
		ArrayList<StatusObject>	alogs = getLogsServices();
		ArrayList<StatusObject>	acore = getCoreServices();
		ArrayList<StatusObject>	atran = getTransactionServices();
		ArrayList<StatusObject>	asupp = getSupportingServices();
		ArrayList<StatusObject>	asqls = getSQLServices();
		ArrayList<StatusObject>	astatus = new ArrayList<StatusObject>();
		astatus.addAll(acore); astatus.addAll(atran); astatus.addAll(asupp); astatus.addAll(alogs); astatus.addAll(asqls);
		Collections.sort(astatus,new Comparator<StatusObject>() {
			@Override
			public int compare (StatusObject o1, StatusObject o2) {
				// Uses explicit comparisons rather than subtraction so the sign is right for any
				// int values; returning 0 on ties lets the stable sort keep insertion order.
				if (o1.getCategory() < o2.getCategory()) return -1;
				if (o1.getCategory() > o2.getCategory()) return 1;
				return 0;
			}
		});
		return astatus;
	}

	/**
	 * Reports each queue's name, category, implementation class name and current count, sorted by
	 * category. Fixed queues are added directly and must be non-null, apart from the ones
	 * explicitly checked. Mapped SQL, web service request and response, and workflow input and
	 * output queues get category 4. Endpoint request queues get 7 and startpoint response queues
	 * 6.
	 */
	@Override
	public ArrayList<QueueStatusObject> getQueues() throws Exception {
		ArrayList<QueueStatusObject>	alist = new ArrayList<QueueStatusObject>();
		// HTTP queues get category 2 and the five parser queues category 3, the same categories as
		// the threads that getCoreServices lists for them.
		alist.add(new QueueStatusObject(q_http_disconnect.getName(),2,q_http_disconnect.getClass().getName(),q_http_disconnect.getCount()));
		alist.add(new QueueStatusObject(q_http_reader.getName(),2,q_http_reader.getClass().getName(),q_http_reader.getCount()));
		alist.add(new QueueStatusObject(q_http_writer.getName(),2,q_http_writer.getClass().getName(),q_http_writer.getCount()));
		alist.add(new QueueStatusObject(q_parser_in_n0.getName(),3,q_parser_in_n0.getClass().getName(),q_parser_in_n0.getCount()));
		alist.add(new QueueStatusObject(q_parser_out_n0.getName(),3,q_parser_out_n0.getClass().getName(),q_parser_out_n0.getCount()));
		alist.add(new QueueStatusObject(q_parser_in_n1.getName(),3,q_parser_in_n1.getClass().getName(),q_parser_in_n1.getCount()));
		alist.add(new QueueStatusObject(q_parser_out_n1.getName(),3,q_parser_out_n1.getClass().getName(),q_parser_out_n1.getCount()));
		alist.add(new QueueStatusObject(q_parser_out_nx.getName(),3,q_parser_out_nx.getClass().getName(),q_parser_out_nx.getCount()));
		// Map entries are added in the map's own iteration order; the key is used only for the
		// lookup.
		for (Iterator<String> ikeys_q_sql = hmap_q_sql.keySet().iterator(); ikeys_q_sql.hasNext();) {
			String	k = ikeys_q_sql.next();
			ParseableQueueImpl		q = hmap_q_sql.get(k); 
			alist.add(new QueueStatusObject(q.getName(),4,q.getClass().getName(),q.getCount()));
		}
		for (Iterator<String> ikeys_q_ws_request = hmap_q_ws_request.keySet().iterator(); ikeys_q_ws_request.hasNext();) {
			String	k = ikeys_q_ws_request.next();
			ParseableQueueImpl		q = hmap_q_ws_request.get(k); 
			alist.add(new QueueStatusObject(q.getName(),4,q.getClass().getName(),q.getCount()));
		}
		for (Iterator<String> ikeys_q_ws_response = hmap_q_ws_response.keySet().iterator(); ikeys_q_ws_response.hasNext();) {
			String	k = ikeys_q_ws_response.next();
			EPQueueImpl		q = hmap_q_ws_response.get(k); 
			alist.add(new QueueStatusObject(q.getName(),4,q.getClass().getName(),q.getCount()));
		}
		for (Iterator<String> ikeys_q_ws_workflow_inp = hmap_q_ws_workflow_input.keySet().iterator(); ikeys_q_ws_workflow_inp.hasNext();) {
			String	k = ikeys_q_ws_workflow_inp.next();
			WorkflowQueueImpl		q = hmap_q_ws_workflow_input.get(k); 
			alist.add(new QueueStatusObject(q.getName(),4,q.getClass().getName(),q.getCount()));
		}
		for (Iterator<String> ikeys_q_ws_workflow_out = hmap_q_ws_workflow_output.keySet().iterator(); ikeys_q_ws_workflow_out.hasNext();) {
			String	k = ikeys_q_ws_workflow_out.next();
			WorkflowQueueImpl		q = hmap_q_ws_workflow_output.get(k); 
			alist.add(new QueueStatusObject(q.getName(),4,q.getClass().getName(),q.getCount()));
		}
		for (Iterator<String> ikeys_q_tcpe_request = hmap_q_endpoint_request.keySet().iterator(); ikeys_q_tcpe_request.hasNext();) {
			String	k = ikeys_q_tcpe_request.next();
			EPQueueImpl		q = hmap_q_endpoint_request.get(k); 
			alist.add(new QueueStatusObject(q.getName(),7,q.getClass().getName(),q.getCount()));
		}
		for (Iterator<String> ikeys_q_startpoint_response = hmap_q_startpoint_response.keySet().iterator(); ikeys_q_startpoint_response.hasNext();) {
			String	k = ikeys_q_startpoint_response.next();
			ResponseQueueImpl		q = hmap_q_startpoint_response.get(k); 
			alist.add(new QueueStatusObject(q.getName(),6,q.getClass().getName(),q.getCount()));
		}
		// Timer, file, proxy, error-response, status and logger queues are category 8, and the two
		// reversal queues are category 4.
		alist.add(new QueueStatusObject(q_http_timer.getName(),8,q_http_timer.getClass().getName(),q_http_timer.getCount()));
		alist.add(new QueueStatusObject(q_timer_ws.getName(),8,q_timer_ws.getClass().getName(),q_timer_ws.getCount()));
		alist.add(new QueueStatusObject(q_files.getName(),8,q_files.getClass().getName(),q_files.getCount()));
		// q_events, q_comms_logger and q_performance are optional and added only when present.
		if (q_events != null) alist.add(new QueueStatusObject(q_events.getName(),8,q_events.getClass().getName(),q_events.getCount()));
		alist.add(new QueueStatusObject(q_wf_reversal.getName(),4,q_wf_reversal.getClass().getName(),q_wf_reversal.getCount()));
		alist.add(new QueueStatusObject(q_reversible.getName(),4,q_reversible.getClass().getName(),q_reversible.getCount()));
		alist.add(new QueueStatusObject(q_proxy_request.getName(),8,q_proxy_request.getClass().getName(),q_proxy_request.getCount()));
		alist.add(new QueueStatusObject(q_request_timeout.getName(),8,q_request_timeout.getClass().getName(),q_request_timeout.getCount()));
		alist.add(new QueueStatusObject(q_summary_logger.getName(),8,q_summary_logger.getClass().getName(),q_summary_logger.getCount()));
		if (q_comms_logger != null) alist.add(new QueueStatusObject(q_comms_logger.getName(),8,q_comms_logger.getClass().getName(),q_comms_logger.getCount()));
		if (q_performance != null) alist.add(new QueueStatusObject(q_performance.getName(),8,q_performance.getClass().getName(),q_performance.getCount()));
		alist.add(new QueueStatusObject(q_route_not_found.getName(),8,q_route_not_found.getClass().getName(),q_route_not_found.getCount()));
		alist.add(new QueueStatusObject(q_error_images.getName(),8,q_error_images.getClass().getName(),q_error_images.getCount()));
		alist.add(new QueueStatusObject(q_bad_request.getName(),8,q_bad_request.getClass().getName(),q_bad_request.getCount()));
		alist.add(new QueueStatusObject(q_internal_error.getName(),8,q_internal_error.getClass().getName(),q_internal_error.getCount()));
		alist.add(new QueueStatusObject(q_unavailable.getName(),8,q_unavailable.getClass().getName(),q_unavailable.getCount()));
		alist.add(new QueueStatusObject(q_status.getName(),8,q_status.getClass().getName(),q_status.getCount()));
		alist.add(new QueueStatusObject(q_blocking.getName(),8,q_blocking.getClass().getName(),q_blocking.getCount()));
		alist.add(new QueueStatusObject(q_events_logger.getName(),8,q_events_logger.getClass().getName(),q_events_logger.getCount()));
		alist.add(new QueueStatusObject(q_error_logger.getName(),8,q_error_logger.getClass().getName(),q_error_logger.getCount()));
		alist.add(new QueueStatusObject(q_request_logger.getName(),8,q_request_logger.getClass().getName(),q_request_logger.getCount()));
		alist.add(new QueueStatusObject(q_response_logger.getName(),8,q_response_logger.getClass().getName(),q_response_logger.getCount()));
		// SQL logger queues are labelled with fixed names instead of getName(), all under category
		// 9; the comms and Java endpoint ones are optional.
		alist.add(new QueueStatusObject("SQLRequestLogger",9,q_sql_logger_reqs.getClass().getName(),q_sql_logger_reqs.getCount()));
		alist.add(new QueueStatusObject("SQLResponseLogger",9,q_sql_logger_resp.getClass().getName(),q_sql_logger_resp.getCount()));
		alist.add(new QueueStatusObject("SQLSummaryLogger",9,q_sql_logger_summ.getClass().getName(),q_sql_logger_summ.getCount()));
		alist.add(new QueueStatusObject("SQLEventLogger",9,q_sql_logger_evts.getClass().getName(),q_sql_logger_evts.getCount()));
		alist.add(new QueueStatusObject("SQLErrorLogger",9,q_sql_logger_errs.getClass().getName(),q_sql_logger_errs.getCount()));
		alist.add(new QueueStatusObject("SQLTransformLogger",9,q_sql_logger_trfm.getClass().getName(),q_sql_logger_trfm.getCount()));
		if (q_sql_logger_cmns != null)	alist.add(new QueueStatusObject("SQLCommsLogger",9,q_sql_logger_cmns.getClass().getName(),q_sql_logger_cmns.getCount()));
		if (q_sql_logger_java != null) alist.add(new QueueStatusObject("SQLJavaEPLogger",9,q_sql_logger_java.getClass().getName(),q_sql_logger_java.getCount()));
		// Uses the same stable category sort as getStatus, so queues within one category keep the
		// order in which they were added above.
		Collections.sort(alist,new Comparator<QueueStatusObject>() {
			@Override
			public int compare (QueueStatusObject o1, QueueStatusObject o2) {
				if (o1.getCategory() < o2.getCategory()) return -1;
				if (o1.getCategory() > o2.getCategory()) return 1;
				return 0;
			}
		});
		return alist;
	}
	
	/**
	 * Deletes each regular file directly inside socktemp under path_base and logs its path,
	 * leaving subdirectories and their contents alone. The separator is added only when needed:
	 * /srv/app and /srv/app/ both give /srv/app/socktemp. Any exception, including one from
	 * listing the directory, ends the sweep silently.
	 */
	private final void cleanup() {
		String	socktemp = (path_base.endsWith("/") ? path_base+"socktemp" : path_base+"/socktemp");
		try {
			File[]			files = FileTools.listDirectory(socktemp); 
			for (File file : files) {
				if (!file.isDirectory()) {
					file.delete();
					EventLogger.info("Temporary file "+file.getAbsolutePath()+" deleted.");
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Stops components in stages. First come srv_changes, the DTAQ startpoint readers and the HTTP
	 * acceptors, then the servers and HTTP readers. Next come pending timers, client sockets,
	 * processing and support threads, and last the loggers. Fixed pauses of 5, 30 and 2 seconds
	 * plus two timer drains of up to about two minutes each can make this take several minutes. It
	 * ends by setting isEnd and notifying syncObject so run can leave its loop.
	 */
	@Override
	public void shutdown() {
		if (srv_changes != null) {
			srv_changes.shutdown(); srv_changes = null;
		}
		// Only the readers of DTAQ startpoints are stopped now; the startpoint servers themselves
		// are shut down much later in this method.
		if (srv_startpoint_dtaq != null) {
			for (ServerSPDTAQ srv : srv_startpoint_dtaq) {
				srv.shutReader();
			}
		}
		// Acceptors are stopped before the 5-second pause and before the servers are closed; the
		// list is then cleared and set to null.
		if (srv_acceptors != null) {
			for (ServerHTTPAcceptor srv : srv_acceptors) {
				if (srv != null) srv.shutdown();
			}
			srv_acceptors.clear(); srv_acceptors = null;
		}
		try {
			Thread.sleep(5000l);
		} catch (InterruptedException ex) {}
		// A close failure on one server is ignored so every server in the list still gets its
		// close call.
		if (srv_servers != null) {
			for (Server server : srv_servers) {
				try {
					server.close();
				} catch (Exception ex) {}
			}
			srv_servers = null;
		}
		if (srv_readers != null) {
			for (ServerHTTPReader srv : srv_readers) {
				if (srv != null) srv.shutdown(); 
			}
			srv_readers.clear(); srv_readers = null;
		}
		try {
			// A 30-second pause separates stopping the HTTP readers from draining the timers
			// below.
			Thread.sleep(30000l);
		} catch (InterruptedException ex) {}
		// Polls every 5000 ms while the web service timer reports pending timers. It gives up once
		// 120000 ms have passed and logs the pending keys, and shuts the timer down either way.
		// Example: with timers pending throughout, the check after the 24th sleep sees about
		// 120000 ms elapsed and breaks.
		if (srv_timer_ws != null) {
			try {
				long	baseTime = System.currentTimeMillis();
				while (srv_timer_ws.hasTimer()) {
					try {
						Thread.sleep(5000l);
					} catch (InterruptedException ex) {}
					long	nowTime = System.currentTimeMillis();
					if (nowTime - baseTime >= 120000l) {
						EventLogger.info("Breaking out of web service timer wait");
						try {
							srv_timer_ws.printPendingKeys();
						} catch (Exception ex) {ErrorLogger.log(ex.getMessage(),ex,null);}
						break;
					}
				}
			} catch (Exception ex) {ErrorLogger.log(ex.getMessage(),ex,null);}
			srv_timer_ws.shutdown(); srv_timer_ws = null;
		}
		// The HTTP timer gets the same bounded drain after the web service one, so the two waits
		// add up.
		if (srv_timer != null) {
			try {
				long	baseTime = System.currentTimeMillis();
				while (srv_timer.hasTimer()) {
					try {
						Thread.sleep(5000l);
					} catch (InterruptedException ex) {}
					long	nowTime = System.currentTimeMillis();
					if (nowTime - baseTime >= 120000l) {
						EventLogger.info("Breaking out of HTTP timer wait");
						try {
							srv_timer.printPendingKeys();
						} catch (Exception ex) {ErrorLogger.log(ex.getMessage(),ex,null);}
						break;
					}
				}
			} catch (Exception ex) {ErrorLogger.log(ex.getMessage(),ex,null);}
			srv_timer.shutdown(); srv_timer = null;
		}
		// Calls removeSocket with true for each client reference listed by sh, then clears that
		// list and drops sh; st is handled the same way.
		if (sh != null) {
			ArrayList<ClientInfoHTTP>	aclients = sh.getClients();
			if (aclients != null) {
				for (ClientInfoHTTP client : aclients) {
					sh.removeSocket(client.getReference(),true);
				}
				aclients.clear(); aclients = null;
			}
			sh = null;
		}
		if (st != null) {
			ArrayList<ClientInfoTCP>	aclients = st.getClients();
			if (aclients != null) {
				for (ClientInfoTCP client : aclients) {
					st.removeSocket(client.getReference(),true);
				}
				aclients.clear(); aclients = null;
			}
			st = null;
		}
		// Parser and SQL executor lists are shut down without per-element null checks, so they
		// must hold no null entries.
		if (srv_parser_in_n0 != null) {
			for (ServerParserInput srv : srv_parser_in_n0) srv.shutdown();
			srv_parser_in_n0.clear(); srv_parser_in_n0 = null;
		}
		if (srv_parser_in_n1 != null) {
			for (ServerParserInput srv : srv_parser_in_n1) srv.shutdown();
			srv_parser_in_n1.clear(); srv_parser_in_n1 = null;
		}
		if (srv_parser_out_n0 != null) {
			for (ServerParserOutput srv : srv_parser_out_n0) srv.shutdown();
			srv_parser_out_n0.clear(); srv_parser_out_n0 = null;
		}
		if (srv_parser_out_n1 != null) {
			for (ServerParserOutput srv : srv_parser_out_n1) srv.shutdown();
			srv_parser_out_n1.clear(); srv_parser_out_n1 = null;
		}
		if (srv_parser_out_nx != null) {
			for (ServerParserOutput srv : srv_parser_out_nx) srv.shutdown();
			srv_parser_out_nx.clear(); srv_parser_out_nx = null;
		}
		if (srv_sqls != null) {
			for (ServerSQLExecutor srv : srv_sqls) srv.shutdown();
			srv_sqls.clear(); srv_sqls = null;
		}
		if (srv_events != null) {
			for (ServerEvents srv : srv_events) {
				if (srv != null) srv.shutdown();
			}
			srv_events.clear(); srv_events = null;
		}
		if (srv_ws_cmp_in != null) {
			for (ServerWSWorkflow srv : srv_ws_cmp_in) {
				if (srv != null) srv.shutdown();
			}
			srv_ws_cmp_in.clear(); srv_ws_cmp_in = null;
		}
		if (srv_ws_cmp_out != null) {
			for (ServerWSWorkflow srv : srv_ws_cmp_out) {
				if (srv != null) srv.shutdown();
			}
			srv_ws_cmp_out.clear(); srv_ws_cmp_out = null;
		}
		if (srv_wf_reversal != null) {
			srv_wf_reversal.shutdown(); srv_wf_reversal = null;
		}
		if (srv_ws_reversal != null) {
			srv_ws_reversal.shutdown(); srv_ws_reversal = null;
		}
		if (srv_ws_in != null) {
			for (ServerWSRequest srv : srv_ws_in) {
				if (srv != null) srv.shutdown();
			}
			srv_ws_in.clear(); srv_ws_in = null;
		}
		if (srv_ws_out != null) {
			for (ServerWSResponse srv : srv_ws_out) {
				if (srv != null) srv.shutdown();
			}
			srv_ws_out.clear(); srv_ws_out = null;
		}
		if (srv_files != null) {
			for (ServerFiles srv : srv_files) {
				if (srv != null) srv.shutdown();
			}
			srv_files.clear(); srv_files = null;
		}
		if (srv_writers != null) {
			for (ServerHTTPWriter srv : srv_writers) {
				if (srv != null) srv.shutdown();
			}
			srv_writers.clear(); srv_writers = null;
		}
		// DTAQ startpoint servers, whose readers were stopped at the start, are shut down now,
		// followed by the DTAQ and Java endpoint servers.
		if (srv_startpoint_dtaq != null) {
			for (ServerSPDTAQ srv : srv_startpoint_dtaq) {
				srv.shutdown();
			}
			srv_startpoint_dtaq.clear(); srv_startpoint_dtaq = null;
		}
		if (srv_endpoint_dtaq != null) {
			for (ServerEPDTAQ srv : srv_endpoint_dtaq) {
				srv.shutdown();
			}
			srv_endpoint_dtaq.clear(); srv_endpoint_dtaq = null;
		}
		if (srv_endpoint_java != null) {
			for (ServerEPJAVA srv : srv_endpoint_java) {
				srv.shutdown();
			}
			srv_endpoint_java.clear(); srv_endpoint_java = null;
		}
		if (srv_application != null) {
			srv_application.shutdown(); srv_application = null;
		}
		if (srv_disconnects != null) {
			for (ServerHTTPDisconnect srv : srv_disconnects) {
				if (srv != null) srv.shutdown();
			}
			srv_disconnects.clear(); srv_disconnects = null;
		}
		if (srv_proxy_in != null) {
			for (ServerProxyInput srv : srv_proxy_in) {
				if (srv != null) srv.shutdown();
			}
			srv_proxy_in.clear(); srv_proxy_in = null;
		}
		if (srv_proxy_out != null) {
			for (ServerProxyOutput srv : srv_proxy_out) {
				if (srv != null) srv.shutdown();
			}
			srv_proxy_out.clear(); srv_proxy_out = null;
		}
		
		// Single-instance support servers follow, each set to null after its shutdown.
		if (srv_routenotfound != null) {
			srv_routenotfound.shutdown(); srv_routenotfound = null;
		}
		if (srv_requesttimeout != null) {
			srv_requesttimeout.shutdown(); srv_requesttimeout = null;
		}
		if (srv_errorimages != null) {
			srv_errorimages.shutdown(); srv_errorimages = null;
		}
		if (srv_badrequest != null) {
			srv_badrequest.shutdown(); srv_badrequest = null;
		}
		if (srv_internalerror != null) {
			srv_internalerror.shutdown(); srv_internalerror = null;
		}
		if (srv_unavailable != null) {
			srv_unavailable.shutdown(); srv_unavailable = null;
		}
		if (srv_status != null) {
			srv_status.shutdown(); srv_status = null;
		}
		if (srv_blocking != null) {
			srv_blocking.shutdown(); srv_blocking = null;
		}
		
		// SQL loggers are shut down before the general loggers, which are the last components
		// stopped.
		if (sqlRequestLogger != null) {
			sqlRequestLogger.shutdown(); sqlRequestLogger = null;
		}
		if (sqlResponseLogger != null) {
			sqlResponseLogger.shutdown(); sqlResponseLogger = null;
		}
		if (sqlSummaryLogger != null) {
			sqlSummaryLogger.shutdown(); sqlSummaryLogger = null;
		}
		if (sqlEventLogger != null) {
			sqlEventLogger.shutdown(); sqlEventLogger = null;
		}
		if (sqlTransformLogger != null) {
			sqlTransformLogger.shutdown(); sqlTransformLogger = null;
		}
		if (sqlJavaEPLogger != null) {
			sqlJavaEPLogger.shutdown(); sqlJavaEPLogger = null;
		}
		if (sqlCommsLogger != null) {
			sqlCommsLogger.shutdown(); sqlCommsLogger = null;
		}
		if (sqlErrorLogger != null) {
			sqlErrorLogger.shutdown(); sqlErrorLogger = null;
		}
		if (eventLogger != null) {
			eventLogger.shutdown(); eventLogger = null;
		}
		if (errorLogger != null) {
			errorLogger.shutdown(); errorLogger = null;
		}
		if (requestLogger != null) {
			requestLogger.shutdown(); requestLogger = null;
		}
		if (responseLogger != null) {
			responseLogger.shutdown(); responseLogger = null;
		}
		if (summaryLogger != null) {
			summaryLogger.shutdown(); summaryLogger = null;
		}
		if (commsLogger != null) {
			commsLogger.shutdown(); commsLogger = null;
		}
		// A final 2-second pause precedes setting isEnd; the notify then wakes run if it is
		// waiting on syncObject.
		try {
			Thread.sleep(2000l);
		} catch (InterruptedException ex) {}
		isEnd = true;
		synchronized (syncObject) {
			syncObject.notify();
		}

	}

	
	/**
	 * Returns true when the stamp stored for path equals now. A missing entry gives false, so a
	 * file never recorded is validated. Unparsable text leaves lastValue at 0 and so matches only
	 * a modification time of 0. Example: stored 1000 with now 1000 gives true, and validation is
	 * skipped.
	 */
	private final boolean isMatched(long now, Properties props, String path) {
		boolean		isMatched = false;
		String		lst = props.getProperty(path);
		if (lst != null) {
			long	lastValue = 0;
			try {
				lastValue = Long.parseLong(lst);
			} catch (Exception ex) {}
			isMatched = (now == lastValue);
		}
		return isMatched;
	}

}
