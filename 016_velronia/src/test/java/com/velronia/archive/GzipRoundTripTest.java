/*
 * Checks that ZipArchive.gunzipFile restores, byte for byte, what ZipArchive.gzipFile compressed,
 * using files in a temporary folder.
 */
package com.velronia.archive;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GzipRoundTripTest {
	/**
	 * JUnit creates the folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gunzipGivesBackWhatGzipGot() throws Exception {
		File src = tmp.newFile("a.txt");
		byte[] data = "line one\nline two\n".getBytes();
		Files.write(src.toPath(), data);
		File gz = new File(tmp.getRoot(), "a.txt.gz");
		// Only a path: the file is not created here.
		File back = new File(tmp.getRoot(), "b.txt");

		ZipArchive.gzipFile(src, gz);
		ZipArchive.gunzipFile(gz, back);

		assertArrayEquals(data, Files.readAllBytes(back.toPath()));
	}
}
