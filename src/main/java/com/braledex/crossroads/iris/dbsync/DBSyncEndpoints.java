/*
 * Copies endpoint definitions from an XML configuration file into database tables. load reads the
 * file and validates it against its schema, then two loaders walk the same list of Endpoint
 * elements, each keeping a single type (DTAQ or JAVA), and wrap the type-specific object in an
 * EndpointObject. write turns that list into SQL insert statements, queues them in one batch on
 * one connection with auto-commit off, and commits them together or rolls them all back. main
 * chains load and write using positional arguments that have built-in defaults.
 */
package com.braledex.crossroads.iris.dbsync;

import com.braledex.crossroads.iris.foundation.EndpointDTAQObject;
import com.braledex.crossroads.iris.foundation.EndpointJAVAObject;
import com.braledex.crossroads.iris.foundation.EndpointJAVAObjectApplication;
import com.braledex.crossroads.iris.foundation.EndpointObject;
import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

public class DBSyncEndpoints {

	// Expects path/iris_cfg/webendpoints.xml and path/iris_cfg/schemas/webendpoints.xsd
	public final static ArrayList<EndpointObject> load(String path_given) throws Exception {
		
		// The base path gets a trailing slash so the relative config paths below join correctly;
		// "/opt/x" and "/opt/x/" both give "/opt/x/iris_cfg/webendpoints.xml".
		String path_base = path_given;
				
		if (!path_base.endsWith("/")) path_base += "/";
						
		String path_data = path_base + "iris_cfg/webendpoints.xml";	
		
		
		// read xml from file
			
		byte[] b_data = FileTools.readFromTextFile(path_data);
				
		// Validation runs on the raw bytes before any parsing; any failure is rethrown as one
		// generic exception with the schema error kept as its cause, so nothing is returned for a
		// file that fails the schema.
		try {
			
			// check
			SchemaTools.validateXML(path_base + "iris_cfg/schemas/webendpoints.xsd", b_data);

		} catch (Exception ex) {
			
			throw new Exception("Error(s) found in Routing configuration.", ex);
			
		}
		
		// parse
		
		XMLParser x_data = new XMLParser(b_data);
				
		// Drops the local reference to the raw bytes; only the parser is used from here on.
		b_data = null;
		
		
		ArrayList<EndpointObject> aeps = new ArrayList<EndpointObject>();
		
		// Both loaders scan the same Endpoints element, so the result lists every DTAQ endpoint
		// before every JAVA endpoint whatever their order in the file, and endpoints of any other
		// type are left out.
		aeps.addAll(loadDTAQEndpoint(x_data.getRootElement().getChild("Endpoints")));
		aeps.addAll(loadJAVAEndpoint(x_data.getRootElement().getChild("Endpoints")));
		
		return aeps;
		
	}
	
	// Escapes a value for use inside a single-quoted SQL literal
	private static String esc(Object value) {
		// Doubling each quote keeps the value inside its literal, for example O'Neil becomes
		// O''Neil; a null value becomes the text null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * A DTAQ endpoint yields three statements (one master row plus ENQ and DEQ rows), and a JAVA
	 * endpoint yields two plus one per web application, so a JAVA endpoint with two applications
	 * adds four; other types add nothing. On failure the transaction is rolled back, the stack
	 * trace printed and the exception rethrown.
	 */
	public final static void write(ArrayList<EndpointObject> eps, String uri, String driver, 
									String jar,  String user, String password) throws Exception {
		
		JDBCConnectionTable jdbc = new JDBCConnectionTable();
		jdbc.setDB2(false);
		
		Connection conn = null;
		Statement stmt = null;
				
		try {
						
			conn = jdbc.getConnection(new WebSQLConnectionObject("default", uri, driver, jar, user, password));
			// Auto-commit is off so the whole batch becomes visible only at the commit below, or
			// not at all after a rollback.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			
			String sql = "";
			for (EndpointObject ep : eps) {
			
				// Type matching ignores case while the stored edpt_type is upper-cased, so an
				// endpoint typed "dtaq" is written as DTAQ.
				if (ep.getType().equalsIgnoreCase("DTAQ")) {
					
					// webedpts_master
					
					EndpointDTAQObject dtaq = (EndpointDTAQObject)ep.getEndpointObject();
					
					// Booleans are written as the quoted characters 1 and 0; apart from version,
					// which is always 0, retrvl_pos is the only unquoted value.
					sql = "insert into webedpts_master " +
							"(edpt_name, edpt_type, enabled, " + 
							"chl_msg_type, description, " + 
							"retrvl_pos, retrvl_cdpg, " + 
							"version) " +
							"values(" + 
							"'" + esc(ep.getName()) + "', " +
							"'" + esc(ep.getType().toUpperCase()) + "', " +
							"'" + (ep.isEnabled() ? "1" : "0") + "', " +
							"'" + esc(ep.getMessageType()) + "', " +
							"'" + esc(ep.getDescription()) + "', " + 
							dtaq.getRetrieval_pos() + ", " +
							"'" + esc(dtaq.getRetrieval_codepage()) + "', " + 
							Integer.toString(0) + 
							")";
					
					stmt.addBatch(sql);
					
					// webedpts_dtaq 
					
					sql = "insert into webedpts_dtaq " +
							"(dtaq_type, remote_ip, username, pwd, queue, fail_fast, enabled, edpt_name) " +
							"values(" +
							"'DTAQENQ', " +
							"'" + esc(dtaq.getEnq_remoteip()) + "', " +
							"'" + esc(dtaq.getEnq_user()) + "', " +
							"'" + esc(dtaq.getEnq_password()) + "', " + 
							"'" + esc(dtaq.getEnq_queue()) + "', " +
							"'" + (dtaq.isEnq_failfast() ? "1" : "0") + "', " +
							"'" + (dtaq.isEnq_enabled() ? "1" : "0") + "', " +
							"'" + esc(ep.getName()) + "'" + 
							")";
					
					stmt.addBatch(sql);
					
					sql = "insert into webedpts_dtaq " +
							"(dtaq_type, remote_ip, username, pwd, queue, fail_fast, enabled, edpt_name) " +
							"values(" +
							"'DTAQDEQ', " +
							"'" + esc(dtaq.getDeq_remoteip()) + "', " +
							"'" + esc(dtaq.getDeq_user()) + "', " +
							"'" + esc(dtaq.getDeq_password()) + "', " + 
							"'" + esc(dtaq.getDeq_queue()) + "', " +
							"'" + (dtaq.isDeq_failfast() ? "1" : "0") + "', " +
							"'" + (dtaq.isDeq_enabled() ? "1" : "0") + "', " +
							"'" + esc(ep.getName()) + "'" + 
							")";
					
					stmt.addBatch(sql);
				
				} else if (ep.getType().equalsIgnoreCase("JAVA")) {
				
					// webedpts_master
					
					EndpointJAVAObject java = (EndpointJAVAObject)ep.getEndpointObject();
											
					// JAVA endpoints have no retrieval settings, so retrvl_pos is 0 and
					// retrvl_cdpg is an empty literal.
					sql = "insert into webedpts_master " +
								"(edpt_name, edpt_type, enabled, " +
								"chl_msg_type, description, " +
								"retrvl_pos, retrvl_cdpg, " +
								"version) " +
								"values(" +
								"'" + esc(ep.getName()) + "', " +
								"'" + esc(ep.getType().toUpperCase()) + "', " +
								"'" + (ep.isEnabled() ? "1" : "0") + "', " + 
								"'" + esc(ep.getMessageType()) + "', " +
								"'" + esc(ep.getDescription()) + "', " +
								Integer.toString(0) + ", " + 
								"'', " +
								Integer.toString(0) + ")"; 
					
					stmt.addBatch(sql);
					
					// webedpts_java 
					
					sql = "insert into webedpts_java " + 
							"(thread_cnt, edpt_name) values(" + 
							Integer.toString(java.getThreadCount()) + ", " +
							"'" + esc(ep.getName()) + "'" +
							")";
					
					stmt.addBatch(sql);
					
					// One webedpts_webapp row per application, in list order; an endpoint with no
					// applications adds none.
					for (EndpointJAVAObjectApplication app : java.getApplications()) {
					
						// webedpts_webapp 
						
						sql = "insert into webedpts_webapp " + 
								"(web_srvc, application, edpt_name) values(" + 
								"'" + esc(app.getName()) + "', " + 
								"'" + esc(app.getApplication()) + "', " + 
								"'" + esc(ep.getName()) + "'" +
								")";
						
						stmt.addBatch(sql);
					
					}
				
				}
				
			}
			// Nothing reaches the database until this single executeBatch, and the commit follows
			// only if it returns without an exception.
			stmt.executeBatch();
			stmt.close();
			
			conn.commit();
			
			
		} catch (Exception ex) {
			
			// Rollback errors are swallowed so the original exception is the one rethrown.
			if (conn != null) try { conn.rollback(); } catch (Exception tra) { }
			ex.printStackTrace();
			throw ex;
			
			
		} finally {
				
			if (stmt != null) try { stmt.close(); } catch (Exception stm) { }
			if (conn != null) try { conn.close(); } catch (Exception cn) { }
		
		}
		
	}
	
	/**
	 * Builds a DTAQ EndpointObject for each Endpoint child whose Type attribute equals DTAQ,
	 * ignoring case. The endpoint's first child element must hold DTAQENQ, DTAQDEQ and Retrieval
	 * children, and RemoteIp, User, Password, Queue and FailFast are each read as element text.
	 */
	private final static ArrayList<EndpointObject> loadDTAQEndpoint(XMLElement eRootEndpoint) throws Exception {

		ArrayList<EndpointObject> aeps = new ArrayList<EndpointObject>();
				
		String name;
		String type;
		String associated_content;
		boolean enabled;
		String desc;
		
		// loop thru each Endpoint
		
		ArrayList<XMLElement> eEndpoints = eRootEndpoint.getChildren("Endpoint");
		
		for (XMLElement eEndpoint : eEndpoints) {
			
			String enabled_ = eEndpoint.getAttribute("Enabled");
			// Boolean.parseBoolean gives true only for "true" in any case, so a missing or
			// misspelt Enabled value reads as false.
			enabled = Boolean.parseBoolean(enabled_);
			type = eEndpoint.getAttribute("Type");
					
			if (type.equalsIgnoreCase("DTAQ")) {
					
				desc = eEndpoint.getAttribute("Description");
				associated_content = eEndpoint.getAttribute("ChannelMessageType");
				name = eEndpoint.getAttribute("Name");
				
				XMLElement eDTAQEndpoint  = eEndpoint.getChild(0);
				
				// PUT
				
				XMLElement eDTAQPUTEndpoint = eDTAQEndpoint.getChild("DTAQENQ");
				
				String putEnabled_ = eDTAQPUTEndpoint.getAttribute("Enabled");
				boolean putEnabled = Boolean.parseBoolean(putEnabled_);
				
				String ip_put = null;
				String user_put = null;
				String password_put = null;
				String queue_put = null;
				boolean failfast_put = false;
				
				ip_put = eDTAQPUTEndpoint.getChild("RemoteIp").getValue();
				user_put = eDTAQPUTEndpoint.getChild("User").getValue();
				password_put = eDTAQPUTEndpoint.getChild("Password").getValue();
				queue_put = eDTAQPUTEndpoint.getChild("Queue").getValue();
				failfast_put = Boolean.parseBoolean(eDTAQPUTEndpoint.getChild("FailFast").getValue()); 
				
				// GET	
				
				XMLElement eDTAQGETEndpoint = eDTAQEndpoint.getChild("DTAQDEQ"); 			
	
				String getEnabled_ = eDTAQGETEndpoint.getAttribute("Enabled");
				boolean getEnabled = Boolean.parseBoolean(getEnabled_);
				
				String ip_get = null;
				String user_get = null;
				String password_get = null;
				String queue_get = null;
				boolean failfast_get = false;
				
				ip_get = eDTAQGETEndpoint.getChild("RemoteIp").getValue();
				user_get = eDTAQGETEndpoint.getChild("User").getValue();
				password_get = eDTAQGETEndpoint.getChild("Password").getValue();
				queue_get = eDTAQGETEndpoint.getChild("Queue").getValue();
				failfast_get = Boolean.parseBoolean(eDTAQGETEndpoint.getChild("FailFast").getValue());
				
			
				XMLElement eRetrieval = eDTAQEndpoint.getChild("Retrieval");
				int keypos = eRetrieval.getAttributeInt("Position");
				String keycp = eRetrieval.getAttribute("Codepage");
				
				// Endpoint object
				
				EndpointDTAQObject obj = 
						new EndpointDTAQObject(name, associated_content, 
												getEnabled, ip_get, user_get, password_get, queue_get, failfast_get, 
												putEnabled, ip_put, user_put, password_put, queue_put, failfast_put, 
												keypos, keycp);
			
				// The constructor above takes the DEQ (GET) values before the ENQ (PUT) values, so
				// swapping the groups would cross the two directions; the channel message type
				// goes both into the DTAQ object and into the wrapper.
				aeps.add(new EndpointObject(name, type, enabled, associated_content, desc, obj));
					
				
			}
		}
		
		return aeps;
		
	}

	
	/**
	 * Builds a JAVA EndpointObject for each Endpoint child whose Type equals JAVA, ignoring case,
	 * with one application for each WebApplication element under the first child's WebApplications
	 * element, taken from its WebService and Application attributes.
	 */
	private final static ArrayList<EndpointObject> loadJAVAEndpoint(XMLElement eRootEndpoint) throws Exception {
		
		ArrayList<EndpointObject> aeps = new ArrayList<EndpointObject>();
		
		String name;
		String type;
		boolean enabled;
		String desc;
		
		ArrayList<XMLElement> eEndpoints = eRootEndpoint.getChildren("Endpoint");
		
		for (XMLElement eEndpoint : eEndpoints) {
			
			String enabled_ = eEndpoint.getAttribute("Enabled");
			enabled = Boolean.parseBoolean(enabled_);
			type = eEndpoint.getAttribute("Type");
			
			if (type.equalsIgnoreCase("JAVA")) {
			
				desc = eEndpoint.getAttribute("Description");
				name = eEndpoint.getAttribute("Name");
				
				XMLElement eJAVAEndpoint = eEndpoint.getChild(0);
				
				// The thread count is not read from the XML; every JAVA endpoint gets 25, and
				// write stores that value as thread_cnt.
				int threads = 25;
								
				ArrayList<EndpointJAVAObjectApplication> apps = new ArrayList<EndpointJAVAObjectApplication>();
				
				ArrayList<XMLElement> eWebApplications  = eJAVAEndpoint.getChild("WebApplications").getChildren("WebApplication");
								
				for (XMLElement eWebApplication : eWebApplications) apps.add(new EndpointJAVAObjectApplication(eWebApplication.getAttribute("WebService"), 
																												eWebApplication.getAttribute("Application")));
				
				// Endpoint object
			
				EndpointJAVAObject obj = 
						new EndpointJAVAObject(name, "", threads, apps);
				
				// JAVA endpoints carry an empty channel message type, which write then stores as
				// an empty literal.
				aeps.add(new EndpointObject(name, type, enabled, "", desc, obj));
					
				
			}
		}
		
		
		return aeps;
		
	}
		
	public static void main(String[] args) {
		
		try {
			
			// Arguments are positional: path, JDBC URL, driver class, driver jar, user and
			// password; each one that is missing falls back to its built-in default.
			ArrayList<EndpointObject> eps = DBSyncEndpoints.load(args.length > 0 ? args[0] : "/users/demo/desktop/sample/port80");
			
			DBSyncEndpoints.write(eps, args.length > 1 ? args[1] : "jdbc:sqlserver://10.211.55.3:1433;databaseName=XML_DB", args.length > 2 ? args[2] : "com.microsoft.sqlserver.jdbc.SQLServerDriver", 
									args.length > 3 ? args[3] : "ext/sqljdbc4.jar", args.length > 4 ? args[4] : "db_user", args.length > 5 ? args[5] : "<password>");
						
		} catch (Exception ex) {
				
			// Errors from either step are printed here and not rethrown, and write runs only after
			// load succeeds.
			ex.printStackTrace();
			
		}
		
	}

}
