/*
 * Runs two file tools against files made in a JUnit temporary folder. FileCompare.main gets two
 * text files and an output path. Its console output is captured to check the length of the common
 * start, and the output file is read to check that start itself. ZipResourceLoader is given a zip
 * written on the spot and is asked for one entry that is there and one that is not.
 */
package com.velronia.delta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.util.ZipResourceLoader;

/** The file tools of 002 on files they are given: FileCompare's common part, ZipResourceLoader's entry. */
public class FileToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileCompareCountsAndWritesTheCommonStart() throws Exception {
		File a = tmp.newFile("a.txt"), b = tmp.newFile("b.txt"), out = new File(tmp.getRoot(), "common.txt");
		Files.write(a.toPath(), "hello world\nline two\n".getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), "hello world\nline 2\n".getBytes(StandardCharsets.UTF_8));
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so that the count FileCompare prints can be read. The
		// finally block below puts the old stream back even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			FileCompare.main(new String[] { a.getPath(), b.getPath(), out.getPath() });
		} finally {
			System.setOut(old);
		}
		// "hello world\nline " is 17 characters: 11 for "hello world", 1 for the newline and 5 for
		// "line ". The files differ at the next character, 't' against '2'. The output is split on
		// any line break, and one of its lines must be exactly "17".
		assertTrue(java.util.Arrays.asList(buf.toString().split("\\R")).contains("17"));
		assertEquals("hello world\nline ", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void zipResourceLoaderReadsAnEntry() throws Exception {
		File zip = tmp.newFile("t.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("dir/x.txt"));
			zos.write("abc".getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		ZipResourceLoader zr = new ZipResourceLoader(zip.getPath());
		assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), zr.getEntryData("dir/x.txt"));
		// A name with no entry in the zip gives null rather than an exception.
		assertNull(zr.getEntryData("missing.txt"));
	}
}
