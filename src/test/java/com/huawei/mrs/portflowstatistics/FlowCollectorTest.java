package com.huawei.mrs.portflowstatistics;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlowCollectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * GateB's times arrive out of order and one is at 23:xx; GateB has the larger total but sorts
	 * after GateA by name.
	 */
	@Test
	public void countsEachPortsHoursAndSortsTotals() throws Exception {
		File progress = tmp.newFolder("progress");
		Files.write(new File(progress, "days").toPath(), Arrays.asList("20190305,4"));
		new File(progress, "datefile").mkdir();
		Files.write(new File(progress, "datefile/20190305").toPath(), Arrays.asList(
				"car1,2019-03-05 09:20:00,GateB", "car2,2019-03-05 23:59:59,GateB",
				"car1,2019-03-05 08:15:30,GateA", "car3,2019-03-05 00:10:00,GateB"));
		String output = tmp.getRoot() + "/output";
		FlowCollector.main(new String[] { progress.getPath(), output });
		assertEquals(Arrays.asList("GateA,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
				"GateB,1,0,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,1"), read(output, "flow/20190305"));
		assertEquals(Arrays.asList("GateB,3", "GateA,1"), read(output, "flowsum/20190305"));
	}

	static List<String> read(String dir, String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}
}
