/*
 * Runs FileComparer's main on two small files with System.out captured and checks the printed
 * count of leading bytes the files share. When a third path is given, those shared bytes must also
 * be written to it.
 */
package com.velronia.commons.synamerge;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The file comparer start: counts the bytes two files share from the start and copies them to the third file. */
public class FileComparerStartTest {

	@Test
	public void countsAndCopiesTheCommonStart() throws Exception {
		File dir = Files.createTempDirectory("cmp").toFile();
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.txt");
		File common = new File(dir, "common.out");
		// The texts agree on "hello " and first differ at index 6 (w against W), so the expected
		// count is 6 and the copied start is "hello " with its trailing space.
		Files.write(a.toPath(), "hello world\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(b.toPath(), "hello WORLD\n".getBytes(StandardCharsets.US_ASCII));

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on so every println reaches the buffer before it is read, and System.out is
		// restored in finally even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			FileComparer.main(new String[] { a.getPath(), b.getPath(), common.getPath() });
		} finally {
			System.setOut(old);
		}

		assertEquals("6", out.toString().trim());
		assertEquals("hello ", new String(Files.readAllBytes(common.toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void identicalFilesShareEveryByte() throws Exception {
		File dir = Files.createTempDirectory("cmp").toFile();
		File a = new File(dir, "a.bin");
		File b = new File(dir, "b.bin");
		// For equal four-byte files, the count must run to the end of both, giving 4. With only
		// two arguments, no output file is checked.
		Files.write(a.toPath(), new byte[] { 1, 2, 3, 4 });
		Files.write(b.toPath(), new byte[] { 1, 2, 3, 4 });

		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			FileComparer.main(new String[] { a.getPath(), b.getPath() });
		} finally {
			System.setOut(old);
		}
		assertEquals("4", out.toString().trim());
	}
}
