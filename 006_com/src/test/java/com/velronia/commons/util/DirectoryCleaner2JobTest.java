package com.velronia.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The folder cleaner's job: every folder of the given name below the root goes, with its files; others stay. */
public class DirectoryCleaner2JobTest {

	@Test
	public void deletesNamedFoldersAtAnyDepth() throws Exception {
		File root = Files.createTempDirectory("dc2").toFile();
		File top = new File(root, "CVS");
		File deep = new File(root, "a/b/cvs");
		File keep = new File(root, "a/keep");
		assertTrue(top.mkdirs() && deep.mkdirs() && keep.mkdirs());
		Files.write(new File(deep, "Entries").toPath(), "x".getBytes());
		Files.write(new File(keep, "file.txt").toPath(), "y".getBytes());

		new DirectoryCleaner2().deleteFoldersNamed("CVS", root.getPath());

		assertFalse(top.exists());
		assertFalse(deep.exists());
		assertTrue(new File(keep, "file.txt").exists());
	}
}
