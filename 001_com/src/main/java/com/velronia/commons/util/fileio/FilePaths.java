package com.velronia.commons.util.fileio;

import com.velronia.commons.util.MultiCommandRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.OSInfo;
import unnamed.StringDecoder;

import java.io.File;

/**
 * Helpers for creating directories and walking up a path.
 */
public class FilePaths {

	/**
	 * Creates the given directory and its parents by running an external command.
	 * Does nothing when OSInfo.isWindows() returns true.
	 * 
	 * @param f
	 */
	public void createDirectories(File f) {
		if (OSInfo.isWindows()) {
			return;
		}
		// The command runner gets a 10 second timeout; its output and error output are logged on failure.
		String cmd[] = new String[] { StringDecoder.decode(""), StringDecoder.decode(""), f.getAbsolutePath() };
		MultiCommandRunner mcr = new MultiCommandRunner();
		StringBuffer outbuf = new StringBuffer();
		StringBuffer errbuf = new StringBuffer();
		int result = mcr.execute(cmd, outbuf, errbuf, 10000);
		if (result == 0) {
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).toString());
		} else {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).append(StringDecoder.decode("")).append(outbuf.toString()).append(StringDecoder.decode("")).append(errbuf.toString())
					.toString());
		}
	}
	
	public File resolveParent(File path) {
		return findRootDepth(path, 1);
	}
	
	/**
	 * Walks up to the top-most parent; gives up and returns null after 512 levels.
	 */
	private File findRootDepth(File path, int level) {
		if (level > 512) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(path.getAbsolutePath()).append(StringDecoder.decode("")).toString());
			return null;
		}
		File parent = path.getParentFile();
		if (parent == null) {
			return path;
		}
		return findRootDepth(parent, level + 1);
	}


}
