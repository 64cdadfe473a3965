/*
 * Starts ApostleService as the main of a child JVM on a copied sample whose JarFilePath names the
 * MariaDB driver jar, then sends it one log record over the events port and polls table ev until
 * that row appears. Creating the shutdown file afterwards must end the child with exit code 0 and
 * the file removed. The child's output goes to apostle.log, which the first assertions print when
 * they fail.
 */
package com.braledex.crossroads.iris.apostle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.iris.IrisTestServer;
import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.servers.logger.RemoteLogHelper;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The Apostle log server on the MariaDB of .ci/run, started as its main in a child JVM on a copy of CBI with the Database
 * enabled: an event record sent through RemoteLogHelper lands in table ev, and the shutdown file stops the server.
 */
class ApostleServiceJobTest {

	@Test
	void eventRecordIsWrittenToTheDatabaseAndTheShutdownFileStopsTheServer() throws Exception {
		Path base = IrisTestServer.copySample();
		// The driver jar is found from the code source of the MariaDB driver class, and the regex
		// swaps each one-line JarFilePath element for that path.
		String jar = Paths.get(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		Path webconfig = base.resolve("iris_cfg/webconfig.xml");
		Files.writeString(webconfig, Files.readString(webconfig).replaceAll("<JarFilePath>.*</JarFilePath>", "<JarFilePath>" + jar + "</JarFilePath>"));
		IrisTestServer.database(base);
		Path log = base.resolve("apostle.log");
		Process apostle = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", IrisTestServer.classpath(),
				ApostleService.class.getName(), base + "/").directory(base.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			// The nanoTime suffix makes the text unique, so exactly one matching row is expected
			// even when ev still holds rows of earlier runs.
			String text = "Apostle job test " + System.nanoTime();
			// One deadline covers both the send retries and the table poll. Sends are retried
			// every 200 ms while nothing listens yet; if the deadline passes first, the poll below
			// ends at once with n at 0 and the count assertion fails.
			long end = System.currentTimeMillis() + 30000;
			while (!send("*LOGD|" + System.currentTimeMillis() + "|ApostleTest|[INFO] " + text) && System.currentTimeMillis() < end) Thread.sleep(200);
			int n = 0;
			try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/iris", "iris", "iris")) {
				// The record's "[INFO] " prefix is expected to land in log_evt as INFO, with the
				// rest of the text in log_dta.
				while ((n = count(c, "select count(*) from ev where log_evt = 'INFO' and server_name = 'ApostleTest' and log_dta = '" + text + "'")) == 0
						&& System.currentTimeMillis() < end) Thread.sleep(200);
			}
			assertEquals(1, n, Files.readString(log));

			Files.createFile(base.resolve("shutdown_apostle.txt"));
			assertTrue(apostle.waitFor(30, TimeUnit.SECONDS), Files.readString(log));
			assertEquals(0, apostle.exitValue());
			// The server removes the shutdown file as it stops.
			assertFalse(Files.exists(base.resolve("shutdown_apostle.txt")));
		} finally {
			// This runs on every path, so a failed assertion does not leave the child JVM running.
			apostle.destroyForcibly();
		}
	}

	/** One framed record to the events port, as EventLoggerService sends it; false while nothing listens there. */
	private static boolean send(String record) {
		// A one-element array, because the anonymous class below cannot assign to a captured
		// local, only to an element of a captured array.
		boolean[] sent = new boolean[1];
		// sendMessage and shutdown run in an instance initializer, after the RemoteLogHelper
		// constructor, and each retry builds a new helper.
		new RemoteLogHelper(ApostleConstants.LOG_LOCAL_IP, ApostleConstants.LOG_EVENTS_LOCAL_PORT, false) {
			{
				sent[0] = sendMessage(StringTools.toByteArray(record));
				shutdown();
			}
		};
		return sent[0];
	}

	private static int count(Connection c, String sql) throws Exception {
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			// A count(*) query always gives one row, so the result of next is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}
}
