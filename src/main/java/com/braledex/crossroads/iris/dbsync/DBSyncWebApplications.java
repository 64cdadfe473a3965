/*
 * Copies web application definitions from an XML configuration file into database tables. load
 * validates and parses the file and hands the WebApplications element to LoadApplications, which
 * builds the WebApplicationTable. write sorts the application ids, queues master rows on one
 * statement and property rows on another, then executes both and commits them in one transaction.
 */
package com.braledex.crossroads.iris.dbsync;

import com.braledex.crossroads.iris.loader.tables.LoadApplications;
import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.WebApplicationObject;
import com.braledex.crossroads.iris.tables.WebApplicationTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DBSyncWebApplications {
	
	// Expects path/iris_cfg/webapplications.xml and path/iris_cfg/schemas/webapplications.xsd
	public final static WebApplicationTable load(String path_given) throws Exception {
		
		String path_base = path_given;
		
		// The base path gets a trailing slash: "/opt/x" becomes "/opt/x/" before the relative
		// paths are appended.
		if (!path_base.endsWith("/")) path_base += "/";
		
		String path_data = path_base + "iris_cfg/webapplications.xml";	
		
		
		// read xml from file
			
		byte[] b_data = FileTools.readFromTextFile(path_data);
				
		// Any validation failure is rethrown as one generic exception with the schema error as its
		// cause, before the file is parsed.
		try {
			
			// check
			SchemaTools.validateXML(path_base + "iris_cfg/schemas/webapplications.xsd", b_data);

		} catch (Exception ex) {
			
			throw new Exception("Error(s) found in Routing configuration.", ex);
			
		}
		
		// parse
		
		XMLParser x_data = new XMLParser(b_data);

		b_data = null;
		
		return LoadApplications.loadApplication(x_data.getRootElement().getChild("WebApplications"), false);
		
	}
	
	// Escapes a value for use inside a single-quoted SQL literal
	private static String esc(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	public final static void write(WebApplicationTable ap, String uri, String driver, 
			   						String jar, String user, String password) throws Exception {
		
		JDBCConnectionTable jdbc = new JDBCConnectionTable();
		jdbc.setDB2(false);
		
		Connection conn = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
		String sql = "";
		
		// get all application ids
		
		ArrayList<String> akeys = new ArrayList<String>();
							
		ConcurrentHashMap<String, WebApplicationObject> hmap = ap.getApplications();
						
		// Keys are copied out and sorted with plain String.compareTo, so rows are inserted in
		// ascending id order; for example, ids b, a and B become B, a, b, since upper-case letters
		// sort before lower-case ones.
		for (Iterator<String> ik = hmap.keySet().iterator(); ik.hasNext(); ) akeys.add(ik.next());
			
		Comparator<String> cp = new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				
				return o1.compareTo(o2);
				
			}
			
		};
			
		String[] aakey = akeys.toArray(new String[0]);
		
		Arrays.sort(aakey, cp);
		
		akeys.clear();
		akeys = new ArrayList<String>();
		
		for (String s : aakey) akeys.add(s);
		
		
		try {
		
			
			conn = jdbc.getConnection(new WebSQLConnectionObject("default", uri, driver, jar, user, password));
			conn.setAutoCommit(false);
			stmt1 = conn.createStatement();
			stmt2 = conn.createStatement();
			
			for (Iterator<String> ik = akeys.iterator(); ik.hasNext(); ) {
				
				String k = ik.next();
				WebApplicationObject wo = hmap.get(k);
								
				String woname = wo.getName();
				// Name and context are cut to their first 50 characters. The cut name is also used
				// in every property row, so those rows still match the master row, and two names
				// that share their first 50 characters end up with the same webapp_name.
				if (woname.length() > 50) woname = woname.substring(0, 50);
				
				String wocontext = wo.getContext();
				if (wocontext.length() > 50) wocontext = wocontext.substring(0, 50);
								
				sql = "insert into webapp_master " + 
							"(webapp_name, enabled, context, timeout, version) " +
							"values(" + 
							"'" +  esc(woname) + "', " +
							"'" + (wo.isEnabled() ? "1" : "0") + "', " + 
							"'" + esc(wocontext) + "', " + 
							Integer.toString(wo.getTimeout()) + ", " + 
							Integer.toString(0) + ")";
						
				stmt1.addBatch(sql);			
				
				// [webapp_name], [jv_name], [jv_value]
				
				if (wo.getContextPath() != null && wo.getContextPath().length() > 0) {
					
					sql = "insert into webapp_jv_prop " + 
							"(jv_name, jv_value, webapp_name) " +
							"values(" + 
							"'Class', " +
							"'" + esc(wo.getContextPath() == null ? "" : wo.getContextPath()) + "', " +
							"'" + esc(woname) + "'" + 
							")";
					
					stmt2.addBatch(sql);
				
				}
				
				sql = "insert into webapp_jv_prop " + 
						"(jv_name, jv_value, webapp_name) " +
						"values(" + 
						"'JAR', " +
						"'" + esc(wo.getContextJARs() == null ? "" : wo.getContextJARs()) + "', " +
						"'" + esc(woname) + "'" + 
						")";
					
				stmt2.addBatch(sql);
					
				sql = "insert into webapp_jv_prop " + 
								"(jv_name, jv_value, webapp_name) " +
								"values(" + 
								"'PhoenixPath', " +
								"'" + esc(wo.getContextPhoenix() == null ? "" : wo.getContextPhoenix())+ "', " +
								"'" + esc(woname) + "'" + 
								")";
								
				stmt2.addBatch(sql);
										
				// properties
	
				HashMap<String, String> hmap2 = wo.getProperties();
						
				String k2 = "";
				String v2 = "";
						
				// One more row is added for each entry in the application's property map; a null
				// property value is stored as the text null through esc.
				for (Iterator<String> ik2 = hmap2.keySet().iterator(); ik2.hasNext(); ) {
						
					k2 = ik2.next();
					v2 = hmap2.get(k2);
										
					sql = "insert into webapp_jv_prop " + 
							"(jv_name, jv_value, webapp_name) " +
							"values(" + 
							"'" + esc(k2) + "', " +
							"'" + esc(v2) + "', " +
							"'" + esc(woname) + "'" + 
							")";
					
					stmt2.addBatch(sql);
					
				}	
					
			}
			
			// Master rows run first as their own batch, so each webapp_master row is inserted
			// before the webapp_jv_prop rows that name it; both batches then commit together.
			stmt1.executeBatch();
			stmt2.executeBatch();
			stmt1.close();
			stmt2.close();
			
			conn.commit();
				
			
				
		} catch (Exception ex) {
			
			// On failure both batches roll back as one, the trace is printed and the exception
			// rethrown.
			if (conn != null) try { conn.rollback(); } catch (Exception tra) { }
			ex.printStackTrace();
			throw ex;
			
		} finally {
				
			if (stmt1 != null) try { stmt1.close(); } catch (Exception stm1) { }
			if (stmt2 != null) try { stmt2.close(); } catch (Exception stm2) { }
			if (conn != null) try { conn.close(); } catch (Exception cn) { }
		}
					
		
	}
	
	public static void main(String[] args) {
		
		try {
			
			WebApplicationTable ap = DBSyncWebApplications.load(args.length > 0 ? args[0] : "/users/demo/desktop/sample/port80");
						
			// Positional arguments are path, JDBC URL, driver class, driver jar, user and
			// password, each with a built-in default when missing.
			DBSyncWebApplications.write(ap, args.length > 1 ? args[1] : "jdbc:sqlserver://10.211.55.3:1433;databaseName=XML_DB", args.length > 2 ? args[2] : "com.microsoft.sqlserver.jdbc.SQLServerDriver", 
									args.length > 3 ? args[3] : "ext/sqljdbc4.jar", args.length > 4 ? args[4] : "db_user", args.length > 5 ? args[5] : "<password>");
						
		} catch (Exception ex) {
				
			ex.printStackTrace();
			
		}
		
		
	}

}
