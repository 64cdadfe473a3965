/*
 * Builds a temporary base holding only the two route config files and their schemas, then enables
 * the Database and points JarFilePath at the MariaDB driver jar. The two route tables are dropped,
 * recreated through IrisCreateDBSchema, and filled by running DBSyncWebRoutes.main on that base.
 * Each row is read back as its columns joined by single spaces.
 */
package com.braledex.crossroads.iris.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.iris.IrisCreateDBSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A database sync on the MariaDB of .ci/run: IrisCreateDBSchema creates the sync tables of CBI's iris_cfg/dbsync, then
 * DBSyncWebRoutes, run as its main, copies the sample routes into webroutes_master and webroutes_route.
 */
class DBSyncWebRoutesTest {

	private static final String DB = "jdbc:mariadb://127.0.0.1:3306/iris";

	@Test
	void sampleRoutesAreCopiedIntoTheRouteTables(@TempDir Path base) throws Exception {
		Files.createDirectories(base.resolve("iris_cfg/schemas"));
		// The schemas folder is made first because Files.copy does not create missing parent
		// folders.
		for (String f : new String[] { "webconfig.xml", "webroutes.xml", "schemas/webconfig.xsd", "schemas/webroutes.xsd" }) {
			Files.copy(Paths.get("CBI/iris_cfg", f), base.resolve("iris_cfg/" + f));
		}
		String jar = Paths.get(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		Path webconfig = base.resolve("iris_cfg/webconfig.xml");
		Files.writeString(webconfig, Files.readString(webconfig).replace("<Database Enabled=\"false\">", "<Database Enabled=\"true\">")
				.replaceAll("<JarFilePath>.*</JarFilePath>", "<JarFilePath>" + jar + "</JarFilePath>"));
		try (Connection c = DriverManager.getConnection(DB, "iris", "iris"); Statement st = c.createStatement()) {
			// Dropping first means schema creation starts with no route tables, so rows from an
			// earlier run cannot raise the count checked below.
			st.execute("drop table if exists webroutes_master, webroutes_route");
		}
		new IrisCreateDBSchema(base + "/", webconfig.toString(), "CBI/iris_cfg/dbsync").execute();

		// The arguments, in order, are base, JDBC URL, driver class, driver jar, user and
		// password.
		DBSyncWebRoutes.main(new String[] { base.toString(), DB, "org.mariadb.jdbc.Driver", jar, "iris", "iris" });

		try (Connection c = DriverManager.getConnection(DB, "iris", "iris"); Statement st = c.createStatement()) {
			assertTrue(rows(st, "select hostname, port, version from webroutes_master").contains("* 0 0"));
			List<String> routes = rows(st, "select hostname, port, uri, route_type, route_subtype, route_path from webroutes_route");
			// The expected count is the number of pieces from splitting on "<Route " minus one:
			// three Route elements give four pieces, so 3. "<Routes " does not match because an s
			// follows Route.
			assertEquals(Files.readString(Paths.get("CBI/iris_cfg/webroutes.xml")).split("<Route ").length - 1, routes.size(), routes.toString());
			// The double space in the file route is an empty route_subtype; a SQL NULL would
			// appear as the word null, since getString returns null and append writes it that way.
			assertTrue(routes.contains("* 0 /files file  file://htdocs/") && routes.contains("* 0 /upload file upload file://uploads/")
					&& routes.contains("* 0 /MBREST webservice  MBREST") && routes.contains("* 0 /old redirect  /files/hello.txt"), routes.toString());
		}
	}

	private static List<String> rows(Statement st, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					sb.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}
}
