/*
 * Reads a web routing configuration from an XML file under a base directory, checks it against its
 * schema and builds a routing table, then copies that table into two database tables. load
 * produces the RoutingTable that write consumes, and main chains the two using positional
 * arguments. write inserts one route row per table key and one master row per distinct server and
 * port, all in one transaction that is rolled back on any failure.
 */
package com.braledex.crossroads.iris.dbsync;

import com.braledex.crossroads.iris.loader.tables.LoadRouting;
import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.RoutingObject;
import com.braledex.crossroads.iris.tables.RoutingTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class DBSyncWebRoutes {
	public static final RoutingTable load(final String path_given) throws Exception {
		String path_base = path_given;
		// Appends a slash when it is missing, so both "base" and "base/" resolve to
		// "base/iris_cfg/webroutes.xml".
		if(!path_base.endsWith("/")) {
			path_base = path_base + "/";
		}
		final String path_data = path_base + "iris_cfg/webroutes.xml";
		byte[] b_data = FileTools.readFromTextFile(path_data);
		try {
			SchemaTools.validateXML(
				path_base + "iris_cfg/schemas/webroutes.xsd",
				b_data
			);
		} catch(Exception ex) {
			// Schema failures are rethrown with a routing-specific message, and the original
			// exception is kept as the cause.
			throw new Exception("Error(s) found in Routing configuration.", ex);
		}
		XMLParser x_data = new XMLParser(b_data);
		// Drops the raw bytes once parsed so they can be reclaimed while the routing is loaded.
		b_data = null;
		
		// Only the Routing child of the root element is handed to the loader.
		return(
			LoadRouting.loadRouting(
				x_data.getRootElement().getChild("Routing")
			)
		);
	}
	
	/**
	 * Only inserts are issued, so rows are added to whatever the tables already hold.
	 */
	public static final void write(final RoutingTable rt, final String uri, final String driver, final String jar,
			final String user, final String password) throws Exception {
		
		final JDBCConnectionTable jdbc = new JDBCConnectionTable();
		jdbc.setDB2(false);
		
		Connection conn = null;
		PreparedStatement routeStmt = null, masterStmt = null;
		String hostname;
		ArrayList<String> keys = new ArrayList<String>();
		
		HashMap<String, RoutingObject> routes = rt.getRoute();
		for(String k:routes.keySet()) {
			keys.add(k);
		}
		// Keys are sorted as plain strings, not numerically, so "web:443" comes before "web:80";
		// this fixes the order of rows in both batches.
		Comparator<String> comparator = new Comparator<String>() {
			public int compare(String o1, String o2) {
				return(o1.compareTo(o2));
			}
		};
		String[] sortedKeys = keys.toArray(new String[0]);
		Arrays.sort(sortedKeys,comparator);
		keys.clear();
		keys = new ArrayList<String>();
		for(String s:sortedKeys) {
			keys.add(s);
		}
		
		try {
			conn = jdbc.getConnection(
				new WebSQLConnectionObject(
					"default",uri,driver,jar,user,password
				)
			);
			// Auto-commit is off so both batches are committed together or not at all.
			conn.setAutoCommit(false);
			
			String[] parts;
			String servername,portnumber;
			RoutingObject ro;
			ArrayList<String> hostnames = new ArrayList<String>();
			
			routeStmt = conn.prepareStatement(
				"insert into webroutes_route"
				+ " (uri, port, route_type, route_subtype, route_path, route_limit, hostname)"
				+ " values(?, ?, ?, ?, ?, ?, ?)"
			);
			masterStmt = conn.prepareStatement(
				"insert into webroutes_master"
				+ " (hostname, port, version)"
				+ " values(?, ?, 0)"
			);
			
			// keys have the form "server:port"
			for(String k:keys) {
				parts = StringTools.tokenize(k, ":");
				servername = parts[0];
				portnumber = parts[1];
				hostname = servername + ":" + portnumber;
				// Records each server and port once, in sorted-key order, for the master table.
				if(!hostnames.contains(hostname)) {
					hostnames.add(hostname);
				}
				ro = routes.get(k);
				routeStmt.setString(1, String.valueOf(ro.getURI()));
				// A non-numeric port throws here, which sends control to the rollback below.
				routeStmt.setInt(2, Integer.parseInt(portnumber));
				routeStmt.setString(3, ro.getType().toLowerCase());
				routeStmt.setString(4, ro.getSubType().toLowerCase());
				routeStmt.setString(5, String.valueOf(ro.getPath()));
				routeStmt.setString(6, String.valueOf(ro.getLimit()));
				routeStmt.setString(7, servername);
				
				routeStmt.addBatch();
			}
			
			for(String sv:hostnames) {
				parts = StringTools.tokenize(sv,":");
				masterStmt.setString(1, parts[0]);
				masterStmt.setInt(2, Integer.parseInt(parts[1]));
				masterStmt.addBatch();
			}
			
			// Master rows are sent before route rows.
			masterStmt.executeBatch();
			routeStmt.executeBatch();
			
			masterStmt.close();
			routeStmt.close();
			conn.commit();
		} catch(Exception ex) {
			// Rollback errors are swallowed so the exception that is rethrown is the original
			// failure.
			if(conn != null) {
				try {
					conn.rollback();
				} catch(Exception e) {
				}
			}
			throw ex;
		} finally {
			// These closes cover failures that happen before the close calls inside the try;
			// closing an already closed JDBC statement or connection has no effect.
			if(routeStmt != null) {
				try {
					routeStmt.close();
				} catch(Exception e) {
				}
			}
			if(masterStmt != null) {
				try {
					masterStmt.close();
				} catch(Exception e) {
				}
			}
			if(conn != null) {
				try {
					conn.close();
				} catch(Exception e) {
				}
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			// Arguments are, in order: base directory, JDBC URI, driver class, driver jar, user
			// and password; any that are missing fall back to built-in defaults.
			final RoutingTable rt = DBSyncWebRoutes.load(args.length > 0 ? args[0] : "/users/demo/desktop/sample/port80");
			
			DBSyncWebRoutes.write(
				rt,
				args.length > 1 ? args[1] : "jdbc:sqlserver://10.211.55.3:1433;databaseName=XML_DB",
				args.length > 2 ? args[2] : "com.microsoft.sqlserver.jdbc.SQLServerDriver",
				args.length > 3 ? args[3] : "ext/sqljdbc4.jar",
				args.length > 4 ? args[4] : "dbuser",args.length > 5 ? args[5] : "<password>"
			);
		} catch(Exception ex) {
			// Failures are only printed, and main then returns normally.
			ex.printStackTrace();
		}
	}
	
}
