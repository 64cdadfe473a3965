/*
 * Contract for opening a JDBC connection by alias or by connection object, and for telling callers
 * whether the DB2 flag is set.
 */
package com.braledex.crossroads.iris.tables;

import java.sql.Connection;

public interface JDBCConnectionTableImpl {

	public boolean isDB2();


	public Connection getConnection(String alias) throws Exception;
	public Connection getConnection(WebSQLConnectionObject wco) throws Exception;

}
