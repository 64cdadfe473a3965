/*
 * Writes three stress-test CSV lines to a temporary file, runs ParsePerformanceData.main on it
 * with System.out captured, and checks the per-second and overall sections of the printed report.
 * The last two digits of the timestamp pick the second. Averages are whole numbers, cut down
 * rather than rounded.
 */
package com.braledex.crossroads.iris.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stress-test report: ParsePerformanceData groups the CSV lines by the second of their timestamp and prints the averages.
 */
class ParsePerformanceDataTest {

	@Test
	void averagesPerSecondAndOverall(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("round44.csv");
		// Counting from 0, columns 9, 12, 13, 14 and 15 feed elapsed, transformation, web, host
		// and DSPC. For second 36 this gives (40+60)/2=50, (40+20)/2=30, (40+30)/2=35,
		// (40+10)/2=25 and (0+20)/2=10.
		Files.writeString(csv, "'20110603135036,P,2,30,DEMO,100,CL0012,TEST,PUBLIC,40,110,1,40,40,40,0,40\n"
				+ "'20110603135036,P,2,30,DEMO,100,CL0013,TEST,PUBLIC,60,10,1,20,30,10,20,40\n"
				+ "'20110603135037,P,2,30,DEMO,100,CL0014,TEST,PUBLIC,100,10,1,50,25,25,90,40\n");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The old stream is restored in finally, so a failing main still leaves System.out as it
		// was.
		System.setOut(new PrintStream(bout, true));
		try {
			ParsePerformanceData.main(new String[] { csv.toString() });
		} finally {
			System.setOut(stdout);
		}

		// Carriage returns are dropped so the expected text can use line feeds alone.
		String report = bout.toString().replace("\r", "");
		assertTrue(report.contains("Secs: 36\nNbr of transactions: 2\nAvg elapsed: 50\nAvg transformation elapsed: 30\nAvg web elapsed: 35\n"
				+ "Avg host elapsed: 25\nAvg DSPC elapsed: 10\n"), report);
		assertTrue(report.contains("Secs: 37\nNbr of transactions: 1\nAvg elapsed: 100\n"), report);
		// Overall, 200/3 gives 66, 110/3 gives 36, 95/3 gives 31, 75/3 gives 25 and 110/3 gives
		// 36. Three transactions over two seconds give 1 per second.
		assertTrue(report.contains("Overall\nNbr of transactions: 3\nAvg transactions per second: 1\nAvg elapsed: 66\n"
				+ "Avg transformation elapsed: 36\nAvg web elapsed: 31\nAvg host elapsed: 25\nAvg DSPC elapsed: 36\n"), report);
	}
}
