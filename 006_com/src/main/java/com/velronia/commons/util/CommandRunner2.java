/*
 * Runs programs that live under a base directory, through one shared instance from getInstance.
 * isAvailable returns false unless PlatformDetector.isOsFamilyA() holds; otherwise it resolves
 * baseDir on first use, from an environment variable or a fixed fallback path, and reports whether
 * that directory exists. run builds a command line from the base path, an optional extra segment
 * and the command, executes it through CommandRunner, copies stdout and stderr into the caller's
 * buffers and returns the exit code. run reads baseDir without resolving it, so isAvailable must
 * have run first on a platform that passes the check.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;

import unnamed.StringDecoder;

/**
 * This class gives some basic methods that allow us to run programs
 * located in a base directory.
 */
public class CommandRunner2 {

		private static final String EMPTY = "";
		private static CommandRunner2 instance = null;
		private File baseDir = null;

		public boolean isAvailable() {
			if (!PlatformDetector.isOsFamilyA()) {
				return false;
			}
			// baseDir is resolved once; later calls reuse the cached File without reading the
			// environment again.
			if(baseDir == null){
				resolveBaseDir();
			}
			return baseDir.exists();
		}

		public static CommandRunner2 getInstance(){
			if(instance == null){
				instance = new CommandRunner2();
			}
			return instance;
		}

		private CommandRunner2(){
		}

		/**
		 *
		 * @param command
		 * @param out
		 * @param err
		 * @return exit code of the program
		 */
		public int run(String command, StringBuffer out, StringBuffer err, boolean extendedPathFlg){
			// A null or empty command writes a message to err and returns 0 without running
			// anything, so an exit code of 0 alone does not prove a program ran.
			if(command == null || command.length() == 0){
				err.append(StringDecoder.decode(""));
				return 0;
			}
			CommandRunner assistant = new CommandRunner();
			// When extendedPathFlg is set, an extra path segment goes between the base directory
			// and the command.
			String sPath = extendedPathFlg? StringDecoder.decode(""): "";
			String renamed = baseDir.getAbsolutePath()+sPath+StringDecoder.decode("")+command;
			// The whole string, base path included, is split into the argument array that execute
			// receives.
			String [] tokens = new Tokenizer(renamed, EMPTY).tokenize(true);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			ByteArrayOutputStream errStream = new ByteArrayOutputStream();

			LoggingFW.log(10000, EMPTY,StringDecoder.decode("") +  command);
			assistant.prepare();
			int exitCode = assistant.execute(tokens, outStream, errStream, null );
			LoggingFW.log(10000, EMPTY,StringDecoder.decode("") +  command + StringDecoder.decode("") + exitCode);
			// Output is collected in memory and appended only after execute returns.
			out.append(outStream.toString());
			err.append(errStream.toString());
			return exitCode;

		}

		private void resolveBaseDir() {
			String envValue = System.getenv().get(StringDecoder.decode(""));
			// With the variable unset, a fixed default path is used; otherwise a suffix is
			// appended to the variable's value.
			if(envValue == null){
				baseDir = new File(StringDecoder.decode(""));
			} else {
				String path = envValue + StringDecoder.decode("");
				baseDir = new File(path);
			}

		}
}
