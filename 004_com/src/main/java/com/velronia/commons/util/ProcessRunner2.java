/*
 * Runs a command line that begins with an install directory path and copies its standard output
 * and error text into caller buffers. getInstance shares one lazily created object. isAvailable
 * returns false off a Mac; otherwise it resolves the directory on its first call and reports
 * whether the directory exists. execute builds its command line from that directory, so
 * isAvailable must be called first, as it is the only caller of resolveInstallDir.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;

import unnamed.StringDecoder;

public class ProcessRunner2 {
	private static ProcessRunner2 instance = null;
	private static final String emptyString = "";
	private File installDir = null;
	
	public boolean isAvailable() {
		if (!SystemProperties.isMac()) {
			return false;
		}
		if (installDir == null) {
			resolveInstallDir();
		}
		return (!installDir.exists()) ? false : true;
	}
	
	private ProcessRunner2() {
	}
	
	public static ProcessRunner2 getInstance() {
		if (instance == null) {
			instance = new ProcessRunner2();
		}
		return instance;
	}
	
	/** Locates the install directory, relative to an environment variable when it is set. */
	private void resolveInstallDir() {
		String envDir = System.getenv().get( StringDecoder.decode("") ); 
		if (envDir == null) {
			installDir = new File(StringDecoder.decode(""));
			return;
		}
		String path = envDir + StringDecoder.decode("");
		installDir = new File(path);
		return;
	}

	public int execute(String command, StringBuffer output, StringBuffer error, boolean needShell) {
		// A null or empty command appends a message to error and returns 0 without running
		// anything, so error must not be null.
		if (command == null || command.length() == 0) {
			error.append(StringDecoder.decode(""));
			return 0;
		}
		ProcessRunner runner = new ProcessRunner();
	
		String sh;
		if (needShell) {
			sh  = StringDecoder.decode("");
		} else {
			sh = emptyString;
		}
		String cmd = installDir.getAbsolutePath() + sh + StringDecoder.decode("") + command;
		String[] fields = new TokenHolder(cmd, emptyString).toArray(true);
		ByteArrayOutputStream out2 = new ByteArrayOutputStream();
		ByteArrayOutputStream err2 = new ByteArrayOutputStream();
		LoggingFW.log(10000, emptyString, StringDecoder.decode("") + command);
		runner.setCloseStdin();
		int exitStatus = runner.run4(fields, out2, err2, null);
		LoggingFW.log(10000, emptyString, StringDecoder.decode("") + command + StringDecoder.decode("") + exitStatus);
		// Output is gathered in memory and appended only after run4 returns its exit status.
		output.append(out2.toString());
		error.append(err2.toString());
		return exitStatus;
	}

}
