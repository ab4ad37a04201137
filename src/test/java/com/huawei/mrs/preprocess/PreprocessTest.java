/*
 * Runs Preprocess.main end to end with temporary input, progress and ports files, and checks the
 * days list and per-day datefile output. The arguments are input directory, progress directory,
 * start date, end date, data count and ports file. Input files are selected by their modification
 * time.
 */
package com.huawei.mrs.preprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreprocessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File in;
	String progress;
	String ports;

	@Before
	public void setUp() throws Exception {
		// These sets are static on Preprocess, so without clearing them, dates and ports from an
		// earlier test in the same JVM would carry over.
		Preprocess.dateSet.clear();
		Preprocess.portSet.clear();
		Preprocess.portNameSet.clear();
		in = tmp.newFolder("in");
		progress = tmp.getRoot() + "/progress";
		ports = write(tmp.getRoot(), "ports", "2019-03-05", "p1,GateA,x", "p2,GateB,x", "GateA,GateA,x", "GateB,GateB,x");
	}

	static String write(File dir, String name, String modified, String... lines) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), Arrays.asList(lines));
		// Preprocess.df parses the date to its midnight, and adding twelve hours sets the
		// modification time to midday of that date.
		file.setLastModified(Preprocess.df.parse(modified).getTime() + 12 * 3600 * 1000L);
		return file.getPath();
	}

	List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(progress, name).toPath());
	}

	void run(String date, String dataCount) throws Exception {
		Preprocess.main(new String[] { in.getPath(), progress, date, date, dataCount, ports });
	}

	/**
	 * old.log is modified outside the range, 20190306 has only the data count of records, and p9 is
	 * not in the port map: none of them reaches the output.
	 */
	@Test
	public void splitsRecordsOfFilesInRangeByDay() throws Exception {
		// With data count 1, 20190305 has three records in a.log, p9 included, so days shows 3. p9
		// has no port name, so it is dropped from the datefile. 20190306 has only one record and
		// gets no file.
		write(in, "a.log", "2019-03-05", "car1,2019-03-05 08:15:30,p1", "car2,2019-03-05 08:20:00,p9",
				"car1,2019-03-05 09:20:00,p2", "car3,2019-03-06 10:00:00,p1");
		write(in, "old.log", "2019-03-04", "car4,2019-03-05 11:00:00,p1", "car4,2019-03-06 11:00:00,p1");
		run("2019-03-05", "1");
		assertEquals(Arrays.asList("20190305,3"), read("days"));
		assertEquals(Arrays.asList("car1,2019-03-05 08:15:30,GateA", "car1,2019-03-05 09:20:00,GateB"),
				read("datefile/20190305"));
		assertFalse(new File(progress, "datefile/20190306").exists());
	}

	@Test
	public void laterRunKeepsEarlierRecordsOfTheDay() throws Exception {
		write(in, "a.log", "2019-03-05", "car1,2019-03-05 08:15:30,p1", "car1,2019-03-05 09:20:00,p2");
		run("2019-03-05", "0");
		// a.log was modified on 2019-03-05, outside the second run's range, so only b.log is read.
		// Its 20190305 record is added after the first run's records.
		write(in, "b.log", "2019-03-06", "car2,2019-03-05 22:00:00,p2");
		run("2019-03-06", "0");
		assertEquals(Arrays.asList("car1,2019-03-05 08:15:30,GateA", "car1,2019-03-05 09:20:00,GateB",
				"car2,2019-03-05 22:00:00,GateB"), read("datefile/20190305"));
	}

	/**
	 * The day count trims lines, but the split by day fails on a line with a leading blank: the run
	 * stops, and the earlier records of the day stay.
	 */
	@Test
	public void failedSplitStopsTheRunAndKeepsEarlierRecords() throws Exception {
		write(in, "a.log", "2019-03-05", "car1,2019-03-05 08:15:30,p1");
		run("2019-03-05", "0");
		write(in, "b.log", "2019-03-06", " car2,2019-03-05 22:00:00,p2");
		try {
			run("2019-03-06", "0");
			fail();
		} catch (IOException expected) {
		}
		assertEquals(Arrays.asList("car1,2019-03-05 08:15:30,GateA"), read("datefile/20190305"));
	}

	@Test
	public void wrongArgumentCountPrintsUsageAndWritesNothing() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// With five arguments instead of six, main prints the usage text and returns before
			// creating the progress directory.
			Preprocess.main(new String[] { in.getPath(), progress, "2019-03-05", "2019-03-05", "0" });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().startsWith("Please input the correct parameters"));
		assertFalse(new File(progress).exists());
	}
}
