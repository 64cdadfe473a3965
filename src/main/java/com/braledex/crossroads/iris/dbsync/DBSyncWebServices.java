/*
 * Reads web engine and web service definitions from XML files under a base directory, validating
 * each file against its XSD schema, and copies them into database tables over JDBC. loadEngine
 * turns iris_cfg/webengines.xml into WebEngineObject values. loadService gathers WebService
 * elements from per-application files named webservices_<code>.xml, then from the shared
 * webservices.xml, and hands them to LoadServices. write opens one connection with auto-commit
 * off. It has writeEngines and writeServices queue insert statements in batches, runs the engine
 * batches before the service batches, and commits once, rolling back if any step fails. main
 * chains the three from command-line arguments, with defaults for any that are missing.
 */
package com.braledex.crossroads.iris.dbsync;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.foundation.WebEngineObject;
import com.braledex.crossroads.iris.loader.tables.LoadServices;
import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.iris.tables.WebServiceNotificationObject;
import com.braledex.crossroads.iris.tables.WebServiceObject;
import com.braledex.crossroads.iris.tables.WebServiceReversalObject;
import com.braledex.crossroads.iris.tables.WebServiceTable;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class DBSyncWebServices {

	/**
	 * Returns one WebEngineObject per WebEngine element, in document order, or an empty list when
	 * webengines.xml does not exist. Endpoint, PreferredResponse, PhoenixPath, PhoenixProperties
	 * and its AdditionalData are read without a null check, so the code expects them present; only
	 * AliasForbidden, PhoenixApplicationCode and Compression are treated as optional.
	 */
	public static final ArrayList<WebEngineObject> loadEngine(String path_given) throws Exception {
		String path_base = path_given;
		// Adds a trailing slash so plain concatenation works, e.g. "/a/b" becomes "/a/b/" and the
		// config path "/a/b/iris_cfg/webengines.xml".
		if (!path_base.endsWith("/"))
			path_base += "/";
		String path_webengine = path_base +"iris_cfg/webengines.xml";

		ArrayList<WebEngineObject> aengines = new ArrayList<WebEngineObject>();

		XMLParser x_webengine = null;
		if (FileTools.isFileExists(path_webengine)) {
			byte[] b_webengine = FileTools.readFromTextFile(path_webengine);
			try {
				// The schema is looked up under the same base; any validation exception is
				// rethrown with the original kept as the cause.
				SchemaTools.validateXML(path_base +"iris_cfg/schemas/webengines.xsd", b_webengine);
			} catch (Exception ex) {
				throw new Exception("Error(s) found in Web Engine configuration.", ex);
			}
			x_webengine = new XMLParser(b_webengine);
			b_webengine = null;
		}

		// A missing engine file means no engines, not an error.
		if (x_webengine == null)
			return aengines;

		ArrayList<XMLElement> eWebServices = x_webengine.getRootElement().getChild("WebEngines").getChildren("WebEngine");
		for (XMLElement eWebService : eWebServices) {
			String enabled_ = eWebService.getAttribute("Enabled");
			// parseBoolean yields true only for "true" in any letter case; a missing attribute
			// (null) or any other text gives false.
			boolean enabled = Boolean.parseBoolean(enabled_);

			String name = eWebService.getAttribute("Name");
			String type = eWebService.getAttribute("Type");
			String subtype = eWebService.getAttribute("SubType");
			String endpoint = eWebService.getChild("Endpoint").getValue();
			String prefer = eWebService.getChild("PreferredResponse").getValue();
			XMLElement eAliasForbidden = eWebService.getChild("AliasForbidden");
			// An absent AliasForbidden element counts as false.
			String forbidalias_ = (eAliasForbidden != null ? eAliasForbidden.getValue() : "false");
			boolean forbidalias = Boolean.parseBoolean(forbidalias_);
			String phoenixpath = eWebService.getChild("PhoenixPath").getValue();
			// The leading slash is dropped so the path resolves under the base: "/phoenix" with
			// base "/a/" becomes "/a/phoenix".
			if (phoenixpath.startsWith("/"))
				phoenixpath = phoenixpath.substring(1);
			phoenixpath = path_base +phoenixpath;
			String dftAppCode = null;
			XMLElement eDftAppCode = eWebService.getChild("PhoenixApplicationCode");
			if (eDftAppCode != null)
				dftAppCode = eDftAppCode.getValue();

			// Keeps the 4096 default when Compression or MinimumSize is absent or not an integer,
			// because every exception in the block is swallowed.
			int gzipsize = 4096;
			try {
				String gzipsize_ = eWebService.getChild("Compression").getChild("MinimumSize").getValue();
				gzipsize = Integer.parseInt(gzipsize_);
			} catch (Exception ex) {
				// DO NOTHING IF NO COMPRESSION
			}

			// Property names become keys, so a repeated Name keeps only its last Value.
			HashMap<String, String> hprops = new HashMap<String, String>();
			XMLElement ePhoenix = eWebService.getChild("PhoenixProperties");
			ArrayList<XMLElement> eProperties = ePhoenix.getChildren("Property");
			for (XMLElement eProperty : eProperties)
				hprops.put(eProperty.getAttribute("Name"), eProperty.getAttribute("Value"));

			ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
			XMLElement eAdditional = ePhoenix.getChild("AdditionalData");
			ArrayList<XMLElement> eAdditionalData = eAdditional.getChildren("Field");
			for (XMLElement eData : eAdditionalData)
				aadds.add(new AdditionalDataObject(eData.getAttribute("Id"), eData.getAttribute("Source"), eData.getAttribute("Value")));

			aengines.add(new WebEngineObject(name, type, subtype, enabled, phoenixpath, dftAppCode, endpoint, prefer, forbidalias, hprops, aadds, gzipsize));
		}

		return aengines;
	}
	
	/**
	 * Returns the table built by LoadServices from all WebService elements found. Per-application
	 * files come first, in the order their codes appear in webengines.xml, followed by the shared
	 * file.
	 */
	public static final WebServiceTable loadService(String path_given) throws Exception {
		String path_base = path_given;
		if (!path_base.endsWith("/"))
			path_base += "/";
		String path_webengine = path_base +"iris_cfg/webengines.xml";
		String path_webservice = path_base +"iris_cfg/webservices.xml";

		XMLParser x_webengine = null;
		if (FileTools.isFileExists(path_webengine)) {
			byte[] b_webengine = FileTools.readFromTextFile(path_webengine);
			try {
				SchemaTools.validateXML(path_base +"iris_cfg/schemas/webengines.xsd", b_webengine);
			} catch (Exception ex) {
				throw new Exception("Error(s) found in Web Engine configuration.", ex);
			}
			x_webengine = new XMLParser(b_webengine);
			b_webengine = null;
		}

		// Codes are de-duplicated in first-seen order, so each per-application file is read at
		// most once.
		ArrayList<String> aappcode = new ArrayList<String>();
		try {
			// When webengines.xml is missing, x_webengine is null, this call throws, and the empty
			// catch leaves the code list empty; only the shared file is then read.
			ArrayList<XMLElement> eWebEngines = x_webengine.getRootElement().getChild("WebEngines").getChildren("WebEngine");
			for (XMLElement eWebEngine : eWebEngines) {
				XMLElement eAppCode = eWebEngine.getChild("PhoenixApplicationCode");
				if (eAppCode == null)
					continue;
				String appcode = eAppCode.getValue();
				if (!aappcode.contains(appcode))
					aappcode.add(appcode);
			}
		} catch (Exception ex) {}

		XMLParser x_webserve = null;
		ArrayList<XMLElement> eWebServices = new ArrayList<XMLElement>();
		for (String appcode : aappcode) {
			// Inserts "_" and the code before the last dot: ".../iris_cfg/webservices.xml" with
			// code ABC gives ".../iris_cfg/webservices_ABC.xml".
			String p = path_webservice.substring(0, path_webservice.lastIndexOf(".")) +"_" +appcode +path_webservice.substring(path_webservice.lastIndexOf("."));
			File f = new File(p);
			// A missing per-application file is skipped silently; a schema failure names the
			// offending file.
			if (f.exists() && f.isFile()) {
				byte[] b_webserve = FileTools.readFromTextFile(p);
				try {
					SchemaTools.validateXML(path_base +"iris_cfg/schemas/webservices.xsd", b_webserve);
				} catch (Exception ex) {
					throw new Exception("Error(s) found in Web Services configuration " +f.getName() +".", ex);
				}
				x_webserve = new XMLParser(b_webserve);
				eWebServices.addAll(x_webserve.getRootElement().getChild("WebServices").getChildren("WebService"));
				b_webserve = null;
				x_webserve = null;
			}
			f = null;
		}

		x_webserve = null;
		if (FileTools.isFileExists(path_webservice)) {
			byte[] b_webserve = FileTools.readFromTextFile(path_webservice);
			try {
				SchemaTools.validateXML(path_base +"iris_cfg/schemas/webservices.xsd", b_webserve);
			} catch (Exception ex) {
				throw new Exception("Error(s) found in Web Services configuration.", ex);
			}
			x_webserve = new XMLParser(b_webserve);
			eWebServices.addAll(x_webserve.getRootElement().getChild("WebServices").getChildren("WebService"));
			b_webserve = null;
		}
		x_webserve = null;

		// Passes null rather than an empty list when no file contributed any service.
		if (eWebServices.size() == 0)
			eWebServices = null;


		return LoadServices.loadService(eWebServices, false);
	}

	/**
	 * Writes all engines and services in a single transaction through a connection obtained from
	 * JDBCConnectionTable with the DB2 flag off.
	 */
	public static final void write(ArrayList<WebEngineObject> en, WebServiceTable wt, String uri, String driver, String jar, String user, String password) throws Exception {
		JDBCConnectionTable jdbc = new JDBCConnectionTable();
		jdbc.setDB2(false);

		Connection conn = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
		Statement stmt3 = null;
		Statement stmt4 = null;
		Statement stmt5 = null;
		Statement stmt6 = null;
		try {
			conn = jdbc.getConnection(new WebSQLConnectionObject("default", uri, driver, jar, user, password));
			// With auto-commit off, nothing is visible until conn.commit, so either every batch is
			// stored or none is.
			conn.setAutoCommit(false);

			stmt1 = conn.createStatement();
			stmt2 = conn.createStatement();
			stmt3 = conn.createStatement();

			stmt4 = conn.createStatement();
			stmt5 = conn.createStatement();
			stmt6 = conn.createStatement();
			// The write methods only queue SQL with addBatch; nothing reaches the database until
			// executeBatch below.
			writeEngines(en, stmt4, stmt5, stmt6);

			writeServices(wt, stmt1, stmt2, stmt3);

			// Engine batches run first, then service batches; within each group the master inserts
			// run before their detail inserts.
			stmt4.executeBatch();
			stmt5.executeBatch();
			stmt6.executeBatch();

			stmt1.executeBatch();
			stmt2.executeBatch();
			stmt3.executeBatch();

			stmt4.close();
			stmt5.close();
			stmt6.close();

			stmt1.close();
			stmt2.close();
			stmt3.close();

			conn.commit();
		} catch (Exception ex) {
			// Any failure triggers a rollback so no partial data remains; a rollback error is
			// ignored, and the original exception is printed and rethrown.
			if (conn != null)
				try {conn.rollback();} catch (Exception ex1) {}
			ex.printStackTrace();
			throw ex;
		} finally {
			// Each resource is closed in its own try so one failing close does not stop the
			// others; this also covers the statements already closed on the success path.
			if (stmt1 != null)
				try {stmt1.close();} catch (Exception ex) {}
			if (stmt2 != null)
				try {stmt2.close();} catch (Exception ex) {}
			if (stmt3 != null)
				try {stmt3.close();} catch (Exception ex) {}
			if (stmt4 != null)
				try {stmt4.close();} catch (Exception ex) {}
			if (stmt5 != null)
				try {stmt5.close();} catch (Exception ex) {}
			if (stmt6 != null)
				try {stmt6.close();} catch (Exception ex) {}
			if (conn != null)
				try {conn.close();} catch (Exception ex) {}
		}
	}

	// doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(Object value) {
		// String.valueOf turns null into the text "null", which is why callers substitute "" for
		// nullable fields first; "O'Brien" becomes "O''Brien".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * For each engine, queues one webengines_master row on stmt1, one webengines_adtl_data row per
	 * additional field on stmt2, and one webengines_property row per property on stmt3. Booleans
	 * are stored as '1' or '0' and version is always 0.
	 */
	public static final void writeEngines(ArrayList<WebEngineObject> en, Statement stmt1, Statement stmt2, Statement stmt3) throws Exception {
		for (WebEngineObject engine : en) {
			String sql1 = "insert into webengines_master (engine_name, engine_type, engine_subtype, enabled, phoenix_path, phoenix_app_code, edpt, pref_resp, alias_forbidden, min_size, version) " +
						  "values('" +escapeSql(engine.getName()) +"', " +
						  		  	"'" +escapeSql(engine.getType()) +"', " +
						  		  	"'" +escapeSql(engine.getSubType()) +"', " +
						  		  	"'" +(engine.isEnabled() ? "1" : "0") +"', " +
						  		  	"'" +escapeSql(engine.getPhoenixPath()) +"', " +
						  		  	"'" +escapeSql(engine.getPhoenixAppCode()) +"', " +
						  		  	"'" +escapeSql(engine.getEndpoint()) +"', " +
						  		  	"'" +escapeSql(engine.getPreferred()) +"', " +
						  		  	"'" +(engine.isForbidAlias() ? "1" : "0") +"', " +
						  		  	Long.toString(engine.getMinimumSizeBeforeCompress()) +", " +
						  		  	Integer.toString(0) +")";
			stmt1.addBatch(sql1);

			// seq_num restarts at 0 for each engine and follows list order, so the third field
			// gets 2.
			int i = 0;
			ArrayList<AdditionalDataObject> ados = engine.getAdditionalData();
			for (AdditionalDataObject ado : ados) {
				String sql2 = "insert into webengines_adtl_data (adtl_data_id, adtl_data_value, adtl_data_src, seq_num, engine_name) " +
							  "values('" +escapeSql(ado.getName()) +"', " +
							  		   "'" +escapeSql(ado.getValue() == null ? "" : ado.getValue()) +"', " +
							  		   "'" +escapeSql(ado.getSource() == null ? "" : ado.getSource()) +"', " +
							  		   Integer.toString(i++) +", " +
							  		   "'" +escapeSql(engine.getName()) +"')";
				stmt2.addBatch(sql2);
			}

			// Property seq_num follows HashMap iteration order, which need not match the order of
			// the properties in the XML.
			int n = 0;
			String k, v;
			HashMap<String, String> hmap = engine.getPhoenixProperties();
			for (Iterator<String> ik = hmap.keySet().iterator(); ik.hasNext(); ) {
				k = ik.next();
				v = hmap.get(k);

				String sql3 = "insert into webengines_property (propty_name, propty_value, seq_num, engine_name) " +
						  	  "values('" +escapeSql(k) +"', " +
						  	  		  "'" +escapeSql(v) +"', " +
						  	  		  Integer.toString(n++) +", " +
						  	  		  "'" +escapeSql(engine.getName()) +"')";
				stmt3.addBatch(sql3);
			}
		}
	}

	/**
	 * Queues rows for every service in ascending name order: websrvcs_master on stmt1,
	 * websrvcs_adtl_data on stmt2, websrvcs_webengine on stmt3.
	 */
	public static final void writeServices(WebServiceTable wt, Statement stmt1, Statement stmt2, Statement stmt3) throws Exception {
		ArrayList<String> akeys = new ArrayList<String>();
		HashMap<String, WebServiceObject> hmap = wt.getServices();
		for (Iterator<String> ik = hmap.keySet().iterator(); ik.hasNext(); )
			akeys.add(ik.next());

		// Natural, case-sensitive String order, so "Beta" sorts before "alpha".
		Comparator<String> cp = new Comparator<String>() {public int compare(String o1, String o2) {return o1.compareTo(o2);}};
		String[] aakey = akeys.toArray(new String[0]);
		Arrays.sort(aakey, cp);
		akeys.clear();
		akeys = new ArrayList<String>();
		for (String s : aakey)
			akeys.add(s);

		for (String k : akeys) {
			WebServiceObject wso = hmap.get(k);

			// write master
			WebServiceReversalObject reversal = wso.getReversal();
			// A missing reversal or notification is replaced by an all-false default, so its
			// columns get '0' and empty text.
			if (reversal == null)
				reversal = new WebServiceReversalObject(false, null, null);
			WebServiceNotificationObject notification = wso.getNotification();
			if (notification == null)
				notification = new WebServiceNotificationObject(false, false, false, false, false, false);

			String sql1 = "insert into websrvcs_master (websrvc_name, enabled, msg_map_name, timeout, rvsl_enabled, rvsl_mode, rvsl_websrvc_name, success_enabled, reject_enabled, timeout_enabled, reversal_enabled, late_good_resp_enabled, late_bad_resp_enabled, version) " +
						  "values('" +escapeSql(wso.getName().length() >= 50 ? wso.getName().substring(0, 50) : wso.getName()) +"', " +
						  			   "'" +(wso.isEnabled() ? "1" : "0") +"', " +
						  			   "'" +escapeSql(wso.getMessageMapName()) +"', " +
						  			   wso.getTimeout() +", " +
						  			   "'" +(reversal.isEnabled() ? "1" : "0") +"', " +
						  			   "'" +escapeSql(reversal.getMode() == null ? "" : reversal.getMode()) +"', " +
						  			   "'" +escapeSql(reversal.getServiceName() == null ? "" : reversal.getServiceName()) +"', " +
						  			   "'" +(notification.isOnSuccess() ? "1" : "0") +"', " +
						  			   "'" +(notification.isOnReject() ? "1" : "0") +"', " +
						  			   "'" +(notification.isOnTimeout() ? "1" : "0") +"', " +
						  			   "'" +(notification.isOnReversal() ? "1" : "0") +"', " +
						  			   "'" +(notification.isOnLateGoodResponse() ? "1" : "0") +"', " +
						  			   "'" +(notification.isOnLateBadResponse() ? "1" : "0") +"', " +
						  			   Integer.toString(0) +")";
			stmt1.addBatch(sql1);

			// write additional data
			ArrayList<AdditionalDataObject> ados = wso.getAdditionalData();
			for (AdditionalDataObject ado : ados) {
				String sql2 = "insert into websrvcs_adtl_data (id, adtl_data_value, filename, websrvc_name) " +
							  "values('" +escapeSql(ado.getName()) +"', " +
							  		   "'" +escapeSql(ado.getValue() == null ? "" : ado.getValue()) +"', " +
							  		   "'" +escapeSql(ado.getSource() == null ? "" : ado.getSource()) +"', " +
							  		   "'" +escapeSql(wso.getName().length() > 50 ? wso.getName().substring(0, 50) : wso.getName()) +"')";
				stmt2.addBatch(sql2);
			}

			// write engine
			ArrayList<String> aengines = wso.getEngines();
			// One link row per engine name listed on the service.
			for (String engine : aengines) {
				String sql3 = "insert into websrvcs_webengine (webengine_name, websrvc_name) " +
							  "values('" +escapeSql(engine) +"', " +
							  		   "'" +escapeSql(wso.getName().length() > 50 ? wso.getName().substring(0, 50) : wso.getName()) +"')";
				stmt3.addBatch(sql3);
			}
		}
	}

	/**
	 * Arguments, in order: base directory, JDBC URL, driver class, driver jar, user, password;
	 * each missing one falls back to the built-in default. Both loads use the same base directory,
	 * and any error is printed rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			ArrayList<WebEngineObject> en = DBSyncWebServices.loadEngine(args.length > 0 ? args[0] : "/users/demo/desktop/sample/port80");
			WebServiceTable wt = DBSyncWebServices.loadService(args.length > 0 ? args[0] : "/users/demo/desktop/sample/port80");
			DBSyncWebServices.write(en, wt, args.length > 1 ? args[1] : "jdbc:sqlserver://203.0.113.10:1433;databaseName=XML_DB", args.length > 2 ? args[2] : "com.microsoft.sqlserver.jdbc.SQLServerDriver", args.length > 3 ? args[3] : "ext/sqljdbc4.jar", args.length > 4 ? args[4] : "DB_USER", args.length > 5 ? args[5] : "DB_PASSWORD");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
