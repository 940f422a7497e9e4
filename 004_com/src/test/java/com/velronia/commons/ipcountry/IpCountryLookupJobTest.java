package com.velronia.commons.ipcountry;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The country table converter's job: each CSV row of a dotted start and end address and a country code becomes
 * one line of the numeric range and the code; rows without two valid addresses are skipped.
 */
public class IpCountryLookupJobTest {

	@Test
	public void convertsCsvRanges() throws Exception {
		File dir = Files.createTempDirectory("ipc").toFile();
		File csv = new File(dir, "ranges.csv"), out = new File(dir, "ranges.txt");
		Files.write(csv.toPath(), ("\"1.0.0.0\",\"1.0.0.255\",\"AU\"\n"
				+ "\"header\",\"row\",\"XX\"\n"
				+ "\"2.16.0.0\",\"2.16.0.7\",\"DE\"\n").getBytes("UTF-8"));

		IpCountryLookup.init(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0]));
		assertEquals(2, IpCountryLookup.getInstance().convertCsv(csv, out));

		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(2, lines.size());
		assertEquals(16777216L + "" + 16777471L + "AU", lines.get(0));
		assertEquals(34603008L + "" + 34603015L + "DE", lines.get(1));
	}
}
