/*
 * Splits a 20000-byte random file into parts of 8192 bytes and merges them back, checking the part
 * count and that the merged bytes equal the input.
 */
package com.velronia.commons.synamerge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** FileSplitter's job: split a file into parts and merge them back into the same bytes. */
public class FileSplitterJobTest {

	@Test
	public void splitsAndMergesBack() throws Exception {
		File dir = Files.createTempDirectory("split").toFile();
		File input = new File(dir, "data.bin");
		byte[] data = new byte[20000];
		new Random(7).nextBytes(data);
		Files.write(input.toPath(), data);

		FileSplitter splitter = new FileSplitter(null);
		List<File> parts = splitter.splitBySize(input.getAbsolutePath(), 8192, ".part", 1, -1);
		// 20000 bytes at 8192 per part gives two full parts plus one of 3616 bytes, so three
		// parts.
		assertEquals(3, parts.size());

		File merged = new File(dir, "merged.bin");
		splitter.mergeParts(input.getAbsolutePath(), ".part", merged, true, null);
		assertArrayEquals(data, Files.readAllBytes(merged.toPath()));
	}
}
