/*
 * Registers itself with the FileWatcher singleton in setUp, so the listener is in place before the
 * test watches a path and writes a file. Each notification it receives is printed with its
 * modification type. The only failure the test reports is an IOException from starting the watch.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import junit.framework.TestCase;

public class FileChangeListenerTest extends TestCase implements FileChangeListener {
	
	public void testDeleteTempFile(){
		File file = new File(unnamed.I.d(""));

		try{
			FileWatcher.getInstance().watch(file.toPath());
		}catch (IOException ae){
			fail(ae.getMessage());
		}

		FileUtils.writeToFile(unnamed.I.d(""), "");
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}


	@Override
	public void onFileUpdate(Path f, FileChangeListener.FileModificationType fileModificationType) {
		System.out.println(f + unnamed.I.d("") + fileModificationType);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		FileWatcher.getInstance().addListener(this);
	}
}
