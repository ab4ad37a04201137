package com.huawei.mrs.portflowstatistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlowCollectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File progress;
	String output;

	@Before
	public void setUp() throws Exception {
		progress = tmp.newFolder("progress");
		output = tmp.getRoot() + "/output";
		Files.write(new File(progress, "days").toPath(), Arrays.asList("20190305,4"));
		new File(progress, "datefile").mkdir();
	}

	void datefile(String... lines) throws Exception {
		Files.write(new File(progress, "datefile/20190305").toPath(), Arrays.asList(lines));
	}

	/**
	 * GateB's times arrive out of order and one is at 23:xx; GateB has the larger total but sorts
	 * after GateA by name. car4's record has an empty port and is left out.
	 */
	@Test
	public void countsEachPortsHoursAndSortsTotals() throws Exception {
		datefile("car1,2019-03-05 09:20:00,GateB", "car2,2019-03-05 23:59:59,GateB",
				"car1,2019-03-05 08:15:30,GateA", "car3,2019-03-05 00:10:00,GateB", "car4,2019-03-05 10:00:00,");
		FlowCollector.main(new String[] { progress.getPath(), output });
		assertEquals(Arrays.asList("GateA,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
				"GateB,1,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,1"), read(output, "flow/20190305"));
		assertEquals(Arrays.asList("GateB,3", "GateA,1"), read(output, "flowsum/20190305"));
	}

	/**
	 * A record without a time fails the day's job, so the run stops rather than sum an earlier
	 * run's flow file.
	 */
	@Test(expected = IOException.class)
	public void failedDayJobStopsTheRun() throws Exception {
		datefile("car1,2019-03-05,GateA");
		new File(output, "flow").mkdirs();
		Files.write(new File(output, "flow/20190305").toPath(), Arrays.asList("GateA,1"));
		FlowCollector.main(new String[] { progress.getPath(), output });
	}

	/**
	 * The output lies on another file system (a viewfs mount) than the progress directory.
	 */
	@Test
	public void writesOutputOnAnotherFileSystem() throws Exception {
		datefile("car1,2019-03-05 08:15:30,GateA");
		File remote = tmp.newFolder("remote");
		FlowCollector.main(new String[] { "-D", "fs.viewfs.mounttable.default.link./out=" + remote.toURI(),
				progress.getPath(), "viewfs:///out" });
		assertEquals(Arrays.asList("GateA,1"), read(remote.getPath(), "flowsum/20190305"));
		assertFalse(new File(remote, "flowtmp").exists());
	}

	static List<String> read(String dir, String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}
}
