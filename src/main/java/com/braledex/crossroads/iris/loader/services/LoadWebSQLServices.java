/*
 * Reads the WebSQLEngine entries from service configuration and, for each enabled one, builds a
 * transform logger and a set of SQL executor servers that share its per-engine log queue. Values
 * for each engine come from its own XML element, while the log location and housekeeping limits
 * come from the shared logging and housekeeping elements. Each engine's name yields a queue key
 * used to find its request queue in hmap_q_sql and to name its logger and executors. Loggers are
 * started inside this loop, but the executors are only returned.
 */
package com.braledex.crossroads.iris.loader.services;

import com.braledex.crossroads.iris.foundation.registry.SocketRegistryHTTPImpl;
import com.braledex.crossroads.iris.loader.tables.LoadQueues;
import com.braledex.crossroads.iris.queues.BadRequestQueueImpl;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ParseableQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TransformLogQueueImpl;
import com.braledex.crossroads.iris.servers.core.ServerSQLExecutor;
import com.braledex.crossroads.iris.servers.logger.TransformLoggerService;
import com.braledex.crossroads.iris.tables.JDBCConnectionTableImpl;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebSQLConnectionTableImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Web SQL services Loader class.<br>
 */
public class LoadWebSQLServices {
	
	/** SQL services loading. */
	public static final ArrayList<ServerSQLExecutor> loadSQLWebSQLService(XMLElement eRootServices, XMLElement eRootLogging, XMLElement eHousekeeping,
		ThreadParentImpl ti, String tn, String instance, String path_base, String exthost, HashMap<String,ParseableQueueImpl> hmap_q_sql, ResponseQueueImpl q_parser_response, 
        EventQueueImpl q_events, BadRequestQueueImpl q_bad_request, HTTPQueueImpl q_route_not_found, WebSQLConnectionTableImpl wci, JDBCConnectionTableImpl jdbci, 
        MIMETableImpl mi, SocketRegistryHTTPImpl si, String name_instance, SerializedSQLLogObjectQueueImpl q_sql_logger_trfm,
		String dbname, String tableidctl, ArrayList<FieldDefinition> afdsctl, String tableidreq, ArrayList<FieldDefinition> afdsreq, String tableidrsp,  ArrayList<FieldDefinition> afdsrsp,
        boolean showstacktrace) throws Exception {
		ArrayList<ServerSQLExecutor> services = new ArrayList<ServerSQLExecutor>();
		ArrayList<XMLElement> eWebSQLServices = eRootServices.getChildren("WebSQLEngine");
		Iterator<XMLElement> i = eWebSQLServices.iterator();
		while (i.hasNext()) {
			XMLElement eWebSQLService = i.next();
			String enabled_ = eWebSQLService.getAttribute("Enabled");
			// Boolean.parseBoolean gives false for a missing attribute or any text other than
			// "true" in any letter case, so such engines are skipped entirely.
			boolean enabled = Boolean.parseBoolean(enabled_);
			if (!enabled) continue;
			String name = eWebSQLService.getAttribute("Name");
			String type = eWebSQLService.getAttribute("Type");
			String prefer = eWebSQLService.getChild("PreferredResponse").getValue();
			String phoenixpath = eWebSQLService.getChild("PhoenixPath").getValue();
			// A leading slash is removed before path_base is prepended, e.g. path_base "/srv/" and
			// "/sql/a" give "/srv/sql/a" instead of a double slash.
			if (phoenixpath.startsWith("/")) phoenixpath = phoenixpath.substring(1);
			phoenixpath = new StringBuilder(String.valueOf(path_base)).append(phoenixpath).toString();
			// Connections defaults to 2 when the value is null or not an integer, and is capped at
			// 20: "35" gives 20 executors, "x" gives 2, while "0" or a negative value gives none
			// although the logger is still started.
			int max = 2;
			String max_ = eWebSQLService.getChild("Connections").getValue();
			if (max_ != null) {
				try {
					max = Integer.parseInt(max_);
				} catch (Exception e) {}
			}
			int nservice = (max > 20 ? 20 : max);
			int gzipsize = 4096;
			// Any failure here, from a missing Compression or MinimumSize element to a non-numeric
			// value, leaves the 4096 default.
			try {
                String gzipsize_ = eWebSQLService.getChild("Compression").getChild("MinimumSize").getValue();
                gzipsize = Integer.parseInt(gzipsize_);
			} catch (Exception e) {}
			// Both the error log path and the instance get a trailing slash before joining, e.g.
			// "logs" and "i1" become path_base + "logs/i1/".
			String logpath = eRootLogging.getChild("Error").getAttribute("Path");
			if (!logpath.endsWith("/")) logpath = new StringBuilder(logpath).append("/").toString();
			String path_ = (instance.endsWith("/") ? instance : new StringBuilder(instance).append("/").toString());
			logpath = new StringBuilder(String.valueOf(path_base)).append(logpath).append(path_).toString();
			String scont = eHousekeeping.getChild("Continue").getValue();
			boolean cont = Boolean.parseBoolean(scont);
			// These housekeeping values are parsed without a catch, so a non-numeric MaximumSize
			// or MaximumLog throws out of the method and abandons every engine, including ones
			// already built.
			String ssize = eHousekeeping.getChild("MaximumSize").getValue();
			int size = Integer.parseInt(ssize);
			String smaxs = eHousekeeping.getChild("MaximumLog").getValue();
			int maxs = Integer.parseInt(smaxs);
			// The trimmed engine name forms the key, e.g. " Orders " gives "WSSQL-Orders", logger
			// "WSSQL-Orders-Logger" and executors "WSSQL-Orders-0" and up.
			String queueName = new StringBuilder("WSSQL-").append(name.trim()).toString();
			String loggerName = new StringBuilder(queueName).append("-Logger").toString();
			// A new log queue is made per engine, and its logger and all its executors share that
			// instance.
			TransformLogQueueImpl q_transform_logger = LoadQueues.loadTransformLogQueue();
			TransformLoggerService logger = new TransformLoggerService(ti, loggerName, tn, name_instance, queueName, 
					q_transform_logger, q_sql_logger_trfm, q_events, 
			 		logpath, phoenixpath, null, false, null, null, 
			 		size, maxs, (jdbci != null ? jdbci.isDB2() : false), 
			 		cont, dbname, tableidctl, afdsctl, tableidreq, afdsreq, tableidrsp, afdsrsp, true);
            // The logger is started before any executor for this engine is created.
            logger.start();
			for (int k=0; k<nservice; k++) {
				String serviceName = new StringBuilder(queueName).append("-").append(Integer.toString(k)).toString();
				// If hmap_q_sql has no entry for queueName, get returns null and that null is what
				// the executor receives as its request queue.
				services.add(new ServerSQLExecutor(ti, serviceName, tn, name, exthost, q_route_not_found, hmap_q_sql.get(queueName), q_parser_response, q_bad_request, q_transform_logger, phoenixpath, type, prefer, wci, jdbci, mi, si, new ArrayList<>(), gzipsize, true, showstacktrace));
			}
		}
		return services;
	}

}
