/*
 * Starts one shared server with freshly created log tables, then checks the column count of each
 * table and that HTTP traffic to the server turns up as rows in them. The tables are dropped
 * before the server starts, so the schema step has to create them again and no rows from an
 * earlier run can satisfy a check. Rows are written after the responses are returned, so the
 * logging test polls each table until a row appears or a deadline passes.
 */
package com.braledex.crossroads.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The log schema and database logging on the MariaDB of .ci/run: IrisCreateDBSchema creates the tables of iris_cfg/dbschema,
 * then the server of the sample config, with its Database enabled, writes its logs into them.
 */
class DatabaseLoggingJobTest {

	/**
	 * The table names feed both the drop statement and the IN list of the column query.
	 */
	private static final String[] TABLES = { "ev", "er", "rq", "rs", "xs", "kq", "ks", "cm", "cx" };

	private static IrisTestServer server;

	@BeforeAll
	static void start() throws Exception {
		// Dropping first means any row counted later was written by this run's server.
		SQLServicesJobsTest.sql("drop table if exists " + String.join(", ", TABLES), SQLServicesJobsTest.CUSTOMERS);
		server = IrisTestServer.start(base -> {
			// The configure callback edits the copied config before the child JVM starts, so the
			// SQL engines are on and the tables exist before anything is logged.
			IrisTestServer.replaceIn(base.resolve("iris_cfg/websqlengines.xml"), "Enabled=\"false\"", "Enabled=\"true\"");
			IrisTestServer.database(base);
		});
	}

	@AfterAll
	static void stop() {
		if (server != null) server.close();
	}

	@Test
	void createDBSchemaMakesOneTableAMessageMapWithItsFields() throws Exception {
		Map<String, Integer> columns = new LinkedHashMap<>();
		// The LinkedHashMap keeps the rows in table_name order, so toString yields a fixed string
		// to compare.
		try (Connection c = DriverManager.getConnection(SQLServicesJobsTest.DB, "iris", "iris"); ResultSet rs = c.createStatement().executeQuery(
				"select table_name, count(*) from information_schema.columns where table_schema = 'iris' and table_name in ('" + String.join("','", TABLES) + "') group by table_name order by table_name")) {
			while (rs.next()) columns.put(rs.getString(1), rs.getInt(2));
		}
		assertEquals("{cm=13, cx=15, er=8, ev=6, kq=40, ks=43, rq=16, rs=22, xs=25}", columns.toString());
	}

	@Test
	void serverLogsRequestsResponsesEventsErrorsTransformsAndCommsIntoTheTables() throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		// Only the side effects in the log tables matter; the response bodies are ignored.
		for (String path : new String[] { "/files/hello.txt", "/sql/GetCustomerService?id=1", "/sql/GetCustomerService?mmap" }) {
			http.send(HttpRequest.newBuilder(URI.create(server.url(path))).build(), HttpResponse.BodyHandlers.ofString());
		}
		String[] checks = { "select count(*) from rq where url = '/files/hello.txt'", "select count(*) from rs where url = '/files/hello.txt' and respcd = '200'",
				"select count(*) from xs where url = '/files/hello.txt'", "select count(*) from ev where log_evt = 'INFO'",
				"select count(*) from er where err_msg = 'Method not supported'", "select count(*) from kq where ph_webservice = 'GetCustomerService'",
				"select count(*) from ks where mmap_name = 'Customer'", "select count(*) from cm where thread_type = 'HTTPSP'" };
		// One 20-second deadline covers all checks; once it has passed, each remaining check
		// queries just once.
		long end = System.currentTimeMillis() + 20000;
		try (Connection c = DriverManager.getConnection(SQLServicesJobsTest.DB, "iris", "iris")) {
			for (String check : checks) {
				int n = 0;
				while ((n = count(c, check)) == 0 && System.currentTimeMillis() < end) Thread.sleep(500);
				// The server output is attached so a failure shows what the server logged.
				assertTrue(n > 0, check + "\n" + server.log());
			}
		}
	}

	private static int count(Connection c, String sql) throws Exception {
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			// A count(*) query always returns exactly one row, so the single next() is enough.
			rs.next();
			return rs.getInt(1);
		}
	}
}
