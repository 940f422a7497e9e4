package com.velronia.commons.letsencrypt;

import com.velronia.commons.util.CommandRunner;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OpenSslVersionChecker {

	private static final String LOGGER_NAME = "OpenSSLVersionChecker";

	/**
	 * Returns 1 or 3 for the recognized versions, 1000 for other versions,
	 * -1 if the executable is missing on Windows, -2 if it could not be run
	 * and -3 if the version could not be read.
	 */
	public int checkVersion(final String opensslPath) {
		if (!new File(opensslPath).exists()) {
			// If we are on a LINUX system, openssl may be installed. We won't know until we try to run it.
			if (PlatformDetector.isOsFamilyA()) {
				LoggingFW.log(10000, LOGGER_NAME, 
						opensslPath 
						+ unnamed.I.d("") );
				return -1;
			}
		}

		CommandRunner commandRunner = new CommandRunner();
		ByteArrayOutputStream stdOutOut = new ByteArrayOutputStream();
		ByteArrayOutputStream stdErrOut = new ByteArrayOutputStream();
		int returnCode = commandRunner.execute(
			new String[] { 
					opensslPath, 
					unnamed.I.d("") 
			}, 
			stdOutOut, 
			stdErrOut, 
			null, 
			null, 
			0
		);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		String stdOut = new String(stdOutOut.toByteArray());
		String stdErr = new String(stdErrOut.toByteArray());
		
		LoggingFW.log(10000, LOGGER_NAME, unnamed.I.d("") + stdOut + unnamed.I.d(""));
		LoggingFW.log(10000, LOGGER_NAME, unnamed.I.d("") + stdErr + unnamed.I.d(""));
		
		if (returnCode == 0) {
			String optionVersion = RegexMatcher.find(stdOut, unnamed.I.d(""));
			if (optionVersion == null || optionVersion.length() == 0) {
				LoggingFW.log(10000, LOGGER_NAME, 
						unnamed.I.d("")
						+ stdOut 
						+ unnamed.I.d("")
						+ stdErr
						+ unnamed.I.d("") );
				return -3;
			}
			
			// Check the version
			if (optionVersion.toLowerCase().startsWith(unnamed.I.d(""))) {
				String nu = optionVersion.substring(unnamed.I.d("").length());
				if (nu.startsWith(unnamed.I.d(""))) {
					return 1;
				}
				if (nu.startsWith(unnamed.I.d(""))) {
					return 3;
				}
				return 1000;
			} else {
				return -3;
			}
			
		}
		
		LoggingFW.log(10000, LOGGER_NAME, 
				unnamed.I.d("")
				+ opensslPath 
				+ unnamed.I.d("")
				+ returnCode);
		return -2;
	}
}
