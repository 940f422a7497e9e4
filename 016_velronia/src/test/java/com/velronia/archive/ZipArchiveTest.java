/*
 * Checks that ZipArchive.zipDirectory stores every file of a folder, subfolders included, under
 * paths relative to that folder with "/" separators and no separate entries for folders.
 */
package com.velronia.archive;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipsAFolderWithItsSubfolders() throws Exception {
		File dir = tmp.newFolder("dir1");
		// Makes the subfolder so the write below has a parent.
		new File(dir, "test").mkdirs();
		Files.write(new File(dir, "test/file1.txt").toPath(), "one".getBytes());
		Files.write(new File(dir, "file2.txt").toPath(), "two".getBytes());
		File zip = new File(tmp.getRoot(), "out.zip");

		ZipArchive.zipDirectory(dir.getPath(), zip.getPath());

		List<String> names = new ArrayList<String>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		// Sorted so that the order of entries in the zip plays no part in the check.
		Collections.sort(names);
		// Exactly two names, so any folder entry or absolute path would fail this.
		assertEquals("[file2.txt, test/file1.txt]", names.toString());
	}
}
