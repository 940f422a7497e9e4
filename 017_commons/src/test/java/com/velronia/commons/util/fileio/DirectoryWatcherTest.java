/*
 * Interactive test that registers itself as a viewer on the shared DirectoryWatcher, watches one
 * fixed folder and prints every reported change until ENTER is pressed; the watcher's polling
 * thread delivers events through fileOrFolderModified.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import junit.framework.TestCase;

public class DirectoryWatcherTest extends TestCase implements DirectoryWatchViewer {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		DirectoryWatcher.getInstance().addViewer(this);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAddFolderToWatch() {
		File folder = new File("/Users/testuser/SyncriBox");
		try {
			DirectoryWatcher.getInstance().addFolderToWatch(folder.toPath());
		} catch (IOException e) {
			fail(e.getMessage());
		}

		// Blocks the test thread so the polling thread can report changes in the meantime.
		TGlob.prompt("Hit ENTER to exit", "");
	}

	@Override
	public void fileOrFolderModified(Path thePath, FileModificationType fmType) {
		System.out.println(thePath + " Type: " + fmType);
	}

}
