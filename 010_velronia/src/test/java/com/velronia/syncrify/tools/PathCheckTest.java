/*
 * Checks PathCheck's console output for an existing folder and for a path that does not exist.
 */
package com.velronia.syncrify.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class PathCheckTest {

	/**
	 * System.out is swapped for a buffer and restored in finally even if main throws. Auto-flush
	 * makes each println reach the buffer.
	 */
	private static String run(String path) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			PathCheck.main(new String[] { path });
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void reportsWhetherAValidPathExists() throws Exception {
		File dir = Files.createTempDirectory("pathcheck").toFile();
		String n = System.lineSeparator();
		// An existing folder prints its path, then "Yes".
		assertEquals(dir.getPath() + n + "Yes" + n, run(dir.getPath()));
		File missing = new File(dir, "missing");
		// A missing path prints its path, then an empty line.
		assertEquals(missing.getPath() + n + n, run(missing.getPath()));
		dir.delete();
	}
}
