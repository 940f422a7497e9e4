/*
 * Runs a command through one external executable and captures its output. A single shared instance
 * comes from getInstance. On first use, isAvailable resolves the executable path from an
 * environment variable or a default. execute puts that path in front of the command, splits the
 * line into arguments and hands them to MultiCommandRunner, then copies the captured stdout and
 * stderr into the caller's buffers.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;

import unnamed.StringTable;

public class ExecutableRunner {
	
	private static final String EMPTY_STRING = "";
	private static ExecutableRunner instance = null;
	
	private File executable = null;
	
	private ExecutableRunner() {
		/* 
		 * Do nothing by default.. 
		 */
	}
	
	public boolean isAvailable() {
		if (!OSInfo.isSupported()) {
			return false;
		}
		
		// The path is resolved only once; later calls reuse the cached File.
		if (executable == null) {
			resolveExecutable();
		}

		return executable.exists();
	}
	
	private void resolveExecutable() {
		String envDir = System.getenv().get(StringTable.decode(""));
		// Without the environment variable a fixed default path is used; with it, a fixed suffix
		// is appended to the variable's value.
		if (envDir == null) {
			executable = new File(StringTable.decode(""));
		} else {
			envDir = new StringBuilder(envDir).append(StringTable.decode("")).toString();
			executable = new File(envDir);
		}
	}
	
	public static ExecutableRunner getInstance() {
		if (instance == null) {
			instance = new ExecutableRunner();
		}
		
		return instance;
	}

	public int execute(String command, StringBuffer standardOut, StringBuffer standardErr, boolean quoteCommandLine) {
		// A null or empty command writes a message to standardErr and returns 0 without running
		// anything.
		if (command == null || command.length() == 0) {
			standardErr.append(StringTable.decode(""));
			return 0;
		}

		MultiCommandRunner m = new MultiCommandRunner();
		
		String path = quoteCommandLine ? StringTable.decode("") : EMPTY_STRING;
		// Only resolveExecutable sets executable, so isAvailable must have run before execute.
		String commandLine = new StringBuilder(executable.getAbsolutePath()).append(path).append(StringTable.decode("")).append(command)
				 .toString();

		TokenHolder parser = new TokenHolder(commandLine, EMPTY_STRING);
		String[] args = parser.parse(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();

		LoggingFW.log(10000, EMPTY_STRING, new StringBuilder(StringTable.decode("")).append(command).toString());
				
		// No working directory is passed (null), and output is collected in memory until the
		// runner returns.
		int returnCode = m.execute(args, out, err, (java.io.File) null);
		
		LoggingFW.log(10000, EMPTY_STRING, new StringBuilder(StringTable.decode("")).append(command).append(
				StringTable.decode("")).append(returnCode).toString());
		standardOut.append(out.toString());
		standardErr.append(err.toString());
		return returnCode;
	}
}
