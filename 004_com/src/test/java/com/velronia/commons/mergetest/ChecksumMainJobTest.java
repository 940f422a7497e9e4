/*
 * Checks that ChecksumMain, given a delta file path and an output path as its two arguments,
 * writes the delta's contents as text lines into the output file.
 */
package com.velronia.commons.mergetest;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChecksumMainJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Dumps a delta file (time stamp, then one record with five literal bytes) into the output file. */
	@Test
	public void dumpsDeltaRecords() throws Exception {
		File delta = tmp.newFile("delta");
		// The delta is built field by field in DataOutputStream's big-endian form: the long time
		// stamp, three ints and a long, then the five data bytes.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(delta))) {
			out.writeLong(1234L);
			out.writeInt(1);
			out.writeInt(0);
			out.writeInt(3);
			out.writeLong(5L);
			out.write("hello".getBytes("UTF-8"));
		}
		File dump = new File(tmp.getRoot(), "dump.txt");
		ChecksumMain.main(new String[] { delta.getPath(), dump.getPath() });
		// The dump must be exactly two CRLF-ended lines: the time stamp, then one line for the
		// record.
		assertEquals("1234\r\n10355\r\n", new String(Files.readAllBytes(dump.toPath()), "UTF-8"));
	}
}
