/*
 * Builds a small tree of directories in a temporary folder and checks which ones DirectoryCleaner
 * removes.
 */
package com.velronia.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DirectoryCleanerTest {

	@Test
	public void deletesEveryDirectoryOfTheNameBelowTheStart() throws Exception {
		File root = Files.createTempDirectory("cleaner").toFile();
		File a = new File(root, "a/CVS/deep");
		File b = new File(root, "b/c/cvs");
		File keep = new File(root, "b/keep");
		assertTrue(a.mkdirs() && b.mkdirs() && keep.mkdirs());
		Files.write(new File(a, "f.txt").toPath(), "x".getBytes());

		// Both CVS and cvs are removed, so the name match ignores case. CVS goes with its deep
		// subfolder and file, so non-empty directories go too.
		new DirectoryCleaner().deleteMatchingIn("cvs", root.getPath());

		assertFalse(new File(root, "a/CVS").exists());
		assertFalse(b.exists());
		assertTrue(keep.exists());
		// Only the matching directory goes; its parent a stays.
		assertTrue(new File(root, "a").exists());
	}
}
