/*
 * Registers the test as a listener on the DirectoryWatcher singleton in setUp, and process prints
 * each reported path with its change type. deleteTree starts watching a directory and then writes
 * a file, failing the test if watching throws.
 */
package com.velronia.fileops;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileOperationsTest extends TestCase implements PathHandler {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void deleteTree() {
		File dir = new File(StringDecoder.decode(""));
		try {
			DirectoryWatcher.getInstance().watch(dir.toPath());
		}
		catch (IOException ex) {
			fail(ex.getMessage());
		}
		FileUtils.writeText(new File(StringDecoder.decode("")), "");
	}
	
	@Override
	public void process(Path path, FileChangeType changeType) {

		System.out.println(path + StringDecoder.decode("") + changeType);
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		DirectoryWatcher.getInstance().addListener(this);
	}
}
