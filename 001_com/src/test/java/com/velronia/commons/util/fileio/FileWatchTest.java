/*
 * Registers as a DirectoryWatcher listener, starts watching a directory tree, then writes a file
 * so onFileModified prints each reported path and action.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import junit.framework.TestCase;

public class FileWatchTest extends TestCase implements FileChangeListener {

	protected void setUp() throws Exception {
		super.setUp();
		DirectoryWatcher.getInstance().addListener(this);
	}
	
	@Override
	public void onFileModified(Path file, FileModificationType action) {
		System.out.println(file + unnamed.I.C("") + action);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testWatchFile(){
		File source = new File(unnamed.I.C(""));
		try {
			DirectoryWatcher.getInstance().watchTree(source.toPath());
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
		// No assertion follows: the test fails only if watchTree throws, and the events appear
		// only as printed output.
		FileUtil.saveText(unnamed.I.C(""), "");
	}
	
}
