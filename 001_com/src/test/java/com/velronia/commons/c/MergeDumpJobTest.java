/*
 * Writes a small delta file by hand with DataStreams and runs MergeDump's main on it with
 * System.out captured, then checks the printed lines. The console stream is put back and the file
 * deleted in finally, even if main throws.
 */
package com.velronia.commons.c;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.commons.synamerge.DeltaCodec;
import com.velronia.commons.util.DataStreams;

/**
 * Dumps the operations of a delta file, as the command "MergeDump DELTA" does.
 */
public class MergeDumpJobTest {

	@Test
	public void printsTheModificationTimeAndOneLinePerOperation() throws Exception {
		File delta = Files.createTempFile("delta", ".bin").toFile();
		// The layout is a long, two ints, then records that each start with an int operation code
		// and a long. The OP_DATA record is followed by its three payload bytes and the ints 0 and
		// -1, and an OP_EOF record with 0 closes the file.
		try (FileOutputStream out = new FileOutputStream(delta)) {
			DataStreams.writeLong(out, 1234567L);
			DataStreams.writeInt(out, 7);
			DataStreams.writeInt(out, 9);
			DataStreams.writeInt(out, DeltaCodec.OP_DATA);
			DataStreams.writeLong(out, 3L);
			out.write("abc".getBytes("UTF-8"));
			DataStreams.writeInt(out, 0);
			DataStreams.writeInt(out, -1);
			DataStreams.writeInt(out, DeltaCodec.OP_EOF);
			DataStreams.writeLong(out, 0L);
		}
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			MergeDump.main(new String[] {delta.getPath()});
		} finally {
			System.setOut(console);
			delta.delete();
		}
		// Lines are split on "\r\n", so the output must end its lines with CRLF. Only the first
		// three lines are compared, and the count of four requires one more non-empty line after
		// them.
		String[] lines = printed.toString("UTF-8").split("\r\n");
		assertEquals("1234567", lines[0]);
		assertEquals("79333", lines[1]);
		assertEquals("0-1400", lines[2]);
		assertEquals(4, lines.length);
	}
}
