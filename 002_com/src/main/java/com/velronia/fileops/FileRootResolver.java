package com.velronia.fileops;

import com.velronia.util.ProcessRunner;
import com.velronia.util.Platform;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;

public class FileRootResolver {

	/**
	 * Given a file or directory object, find and return the object that represents its root
	 * 
	 * @param file
	 * @return
	 */
	public File getRoot (final File file) {

		return findRoot(file, 1);
	}
	
	/**
	 * Runs an external command on the given file, unless the platform check disables it.
	 * 
	 * @param file
	 */
	public void runCommandOn (File file) {
		
		if (Platform.isCommandDisabled()) {
			return;
		}
		
		// Run a command
		String command = unnamed.b.g("");
		String argument = unnamed.b.g("");

		ProcessRunner simpleExec = new ProcessRunner();
		StringBuffer out = new StringBuffer();
		StringBuffer err = new StringBuffer();
		int errorCode = simpleExec.executeCapture(new String[] {command, argument, file.getAbsolutePath()}, out, err, 10000);
		
		if (errorCode == 0) {
			// Success
			LoggingFW.log(20000, this, unnamed.b.g("") + file.getAbsolutePath()); //$NON-NLS-1$
		}
		else{
			// Log the unsuccessful status of the call. 
			LoggingFW.log(30000, this, unnamed.b.g("") + file.getAbsolutePath() + unnamed.b.g("") //$NON-NLS-1$ //$NON-NLS-2$
					+ out.toString() + unnamed.b.g("") + err.toString()); //$NON-NLS-1$
		}
	}

	private File findRoot(File file, int depth) {

		if (depth > 512) { // guard against too deep recursion
			LoggingFW.log(40000, this, unnamed.b.g("") + file.getAbsolutePath() + unnamed.b.g("")); //$NON-NLS-1$
			return null;
		}
		File parent = file.getParentFile();
		if (parent == null) {
			return file;
		}

		return findRoot(parent, depth + 1);
	}
}
