package com.velronia.commons.util.fileio;

import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

public class FileUtilsBase extends FileSystemBase {
	/**
	 * Returns the root of the given file's path by recursively walking up
	 * its parent directories.
	 */
	public File canonicalize(File searchFile) {
		return findRootDepth(searchFile, 1);
	}

	/* Walks up to the root, giving up after 512 levels */
	private File findRootDepth(File f, int level) {
		if (level > 512) {
			LoggingFW.log(40000, this, unnamed.F.c("") + f.getAbsolutePath() + unnamed.F.c(""));
			return null;
		}
		File fA = f.getParentFile();
		if (fA == null) {
			return f;
		}
		return findRootDepth(fA, level + 1);
	}

	/**
	 * Deletes the file using an external command; does nothing on OS family A
	 * @param f
	 */
	public void deleteFile(File f) {
		
		if (PlatformDetector.isOsFamilyA() == true) return;
		
		String cmd[] = { unnamed.F.c(""), unnamed.F.c(""), f.getAbsolutePath() };
		ProcessRunner r = new ProcessRunner();
		StringBuffer out = new StringBuffer();
		StringBuffer err = new StringBuffer();
		int retVal = r.runCapture(cmd, out, err, 10000);
		if (retVal == 0){
			LoggingFW.log(20000, this, unnamed.F.c("") + f.getAbsolutePath());
		} else {
			LoggingFW.log(30000, this, unnamed.F.c("") + f.getAbsolutePath() + unnamed.F.c("") + out.toString() + unnamed.F.c("") + err.toString());
		}
	}
}
