/*
 * Runs FrontEndCollector end to end on a small progress directory built in a temporary folder. It
 * checks the per-date carmovement files, both on the local file system and through a viewfs mount.
 */
package com.huawei.mrs.pathflowstatistics;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrontEndCollectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * car1's records are out of time order and repeat GateB; car3 moves across midnight, so its
	 * move is dated by the later record.
	 */
	@Test
	public void countsMovesPerDayLargestFirst() throws Exception {
		String output = tmp.getRoot() + "/output";
		FrontEndCollector.main(new String[] { progress().getPath(), output });
		// Sorted by time, car1 goes GateA, GateB, GateB, GateC, and car2 goes GateB, GateC. The
		// repeated GateB adds no move, so GateB,GateC counts 2 and GateA,GateB counts 1. car3's
		// 23:50 to 00:10 move falls under 20190306.
		assertEquals(Arrays.asList("GateB,GateC,2", "GateA,GateB,1"), read(output, "carmovement/20190305"));
		assertEquals(Arrays.asList("GateA,GateB,1"), read(output, "carmovement/20190306"));
	}

	/**
	 * The output lies on another file system (a viewfs mount) than the progress directory.
	 */
	@Test
	public void writesOutputOnAnotherFileSystem() throws Exception {
		File remote = tmp.newFolder("remote");
		FrontEndCollector.main(new String[] { "-D", "fs.viewfs.mounttable.default.link./out=" + remote.toURI(),
				progress().getPath(), "viewfs:///out" });
		assertEquals(Arrays.asList("GateA,GateB,1"), read(remote.getPath(), "carmovement/20190306"));
	}

	File progress() throws Exception {
		File progress = tmp.newFolder("progress");
		// days lists one "date,number" line per date. datefile holds one record file per date,
		// with lines of car, time and port.
		Files.write(new File(progress, "days").toPath(), Arrays.asList("20190305,8", "20190306,1"));
		new File(progress, "datefile").mkdir();
		Files.write(new File(progress, "datefile/20190305").toPath(), Arrays.asList(
				"car1,2019-03-05 10:00:00,GateC", "car1,2019-03-05 08:00:00,GateA",
				"car1,2019-03-05 09:30:00,GateB", "car1,2019-03-05 09:00:00,GateB",
				"car2,2019-03-05 07:00:00,GateB", "car2,2019-03-05 07:30:00,GateC",
				"car3,2019-03-05 23:50:00,GateA"));
		Files.write(new File(progress, "datefile/20190306").toPath(), Arrays.asList(
				"car3,2019-03-06 00:10:00,GateB"));
		return progress;
	}

	static List<String> read(String dir, String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}
}
