/*
 * Finds the top of a file's parent chain and runs an external command on a file, logging the
 * outcome. The root search recurses one parent per level and gives up, logging and returning null,
 * beyond 512 levels.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ProcessRunner;

import java.io.File;

public class BaseFileOperations {

	public File getRootFile( final File file ) {
		return findRootFile(file, 1);
	}

	/**
	 * Example: for /a/b/c, level 1 is c, 2 is b, 3 is a and 4 is the root, which has no parent and
	 * is returned. A relative name such as "x" has no parent, so it is returned unchanged.
	 */
	private File findRootFile(final File directory, final int level) {
		if ( level > 512 ) {
			LoggingFW.log(40000, this, unnamed.G.L("") + directory.getAbsolutePath() + unnamed.G.L(""));
			return null;
		}
		final File parent = directory.getParentFile();
		if (parent == null) {
			return directory;
		}
		return findRootFile(parent, level + 1);
	}

	public void runSystemCommand(final File file) {
		// On hosts where OsDetector.isCategoryZero is true, no command runs and nothing is logged.
		if ( OsDetector.isCategoryZero() ) {
			return;
		}
		final String[] cmdAry = new String[] { unnamed.G.L(""), unnamed.G.L(""), file.getAbsolutePath() };
		final ProcessRunner pr = new ProcessRunner();
		final StringBuffer out = new StringBuffer();
		final StringBuffer err = new StringBuffer();
		final int retCode = pr.runCapture(cmdAry, out, err, 10000);
		// A zero exit code logs the path. Any other code logs the path together with the captured
		// standard output and error.
		if ( retCode == 0 ) {
			LoggingFW.log(20000, this, unnamed.G.L("") + file.getAbsolutePath());
		} else {
			LoggingFW.log(30000, this, unnamed.G.L("") + file.getAbsolutePath() +
										unnamed.G.L("") + out.toString() +
										unnamed.G.L("") + err.toString());
		}
	}

}
