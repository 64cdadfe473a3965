package com.braledex.crossroads.iris.dbsync;

import com.braledex.crossroads.iris.tables.JDBCConnectionTable;
import com.braledex.crossroads.iris.tables.WebSQLConnectionObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

public class DBSyncWebTransactions {

	// doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Parses iris_cfg/webtransactions.xml without schema validation, before any connection is
	 * opened. Then inserts one webtrxs_master row per HostService, with version 0, in a single
	 * transaction.
	 */
	public static final void loadAndWrite(String path_given, String uri, String driver, String jar, String user, String password) throws Exception {
		String path_base = path_given;
		if (!path_base.endsWith("/"))
			path_base += "/";
		String path_data = path_base +"iris_cfg/webtransactions.xml";

		byte[] b_data = FileTools.readFromTextFile(path_data);
		XMLParser x_data = new XMLParser(b_data);
		b_data = null;

		ArrayList<XMLElement> aservices = x_data.getRootElement().getChild("HostServices").getChildren("HostService");

		JDBCConnectionTable jdbc = new JDBCConnectionTable();
		jdbc.setDB2(false);

		Connection conn = null;
		Statement stmt1 = null;
		try {
			conn = jdbc.getConnection(new WebSQLConnectionObject("default", uri, driver, jar, user, password));
			conn.setAutoCommit(false);

			stmt1 = conn.createStatement();
			for (XMLElement x : aservices) {
				String name = x.getAttribute("Name");
				String desc = x.getAttribute("Description");
				
				// Name and Description are cut to 50 characters, so two names that share their
				// first 50 characters produce identical rows.
				if (name.length() > 50)
					name = name.substring(0, 50);
				if (desc.length() > 50)
					desc = desc.substring(0, 50);
				
				String sql = "insert into webtrxs_master (name, description, version) " +
						  	 "values('" +escapeSql(name) +"', " +
						  	 		   "'" +escapeSql(desc) +"', " +
						  	 		   Integer.toString(0) +")";
				stmt1.addBatch(sql);
			}
			stmt1.executeBatch();
			
			stmt1.close();

			conn.commit();
		} catch (Exception ex) {
			if (conn != null)
				try {conn.rollback();} catch (Exception ex1) {}
			ex.printStackTrace();
			throw ex;
		} finally {
			if (stmt1 != null)
				try {stmt1.close();} catch (Exception ex) {}
			if (conn != null)
				try {conn.close();} catch (Exception ex) {}
		}
	}

	public static void main(String[] args) {
		try {
			// Arguments in order: base path, JDBC URL, driver class, driver jar, user, password.
			// Defaults are used for any that are missing.
			DBSyncWebTransactions.loadAndWrite(args.length > 0 ? args[0] : "sample", args.length > 1 ? args[1] : "jdbc:sqlserver://203.0.113.10:1433;databaseName=XML_DB", args.length > 2 ? args[2] : "com.microsoft.sqlserver.jdbc.SQLServerDriver", args.length > 3 ? args[3] : "ext/sqljdbc4.jar", args.length > 4 ? args[4] : "DB_USER", args.length > 5 ? args[5] : "DB_PASSWORD");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
