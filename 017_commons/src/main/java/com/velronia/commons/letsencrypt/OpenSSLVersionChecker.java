package com.velronia.commons.letsencrypt;

import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.ProcessStarter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OpenSSLVersionChecker 
{
	private static final String LOG_STR = "OpenSSLVersionChecker";

	/**
	 * This method returns the following values
	 * -1 == if the given OpenSSL binary does not exist (checked on Windows only)
	 * -2 == if running the binary to fetch its version failed
	 * -3 == if the output does not look like an openssl version
	 * 1 == if version 1.x is detected
	 * 3 == if version 3.x is detected
	 * 1000 == if version is something else
	 */
	public int checkVersion(String openSSLPath) 
	{
		File fp = new File(openSSLPath);
		if (!fp.exists() && OSInfo.isWindows()) 
		{
			LoggingFW.log(10000, LOG_STR, openSSLPath + " binary not found. Returning -1");
			return -1;
		}

		ProcessStarter ps = new ProcessStarter();
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();

		String[] cmdLine = new String[] {openSSLPath, "version"};
		int retCode = ps.spawnChild(cmdLine, stdout, stderr, null, null, 0);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String stdOutput = new String(stdout.toByteArray());
		String stdError = new String(stderr.toByteArray());

		LoggingFW.log(10000, LOG_STR, "Stdout: [" + stdOutput + "]");
		LoggingFW.log(10000, LOG_STR, "Stderr: [" + stdError + "]");
		
		if (retCode == 0)
		{
			// look for the "openssl X.Y." part of the version output

			String answer = MatchingEngine.extract(stdOutput, "openssl [\\d*]\\.[\\d*]\\.");
			if (answer == null || answer.length() == 0 )
			{
				LoggingFW.log(10000, LOG_STR, "OpenSSL -version did not return expected text. It returned: [" + stdOutput + "], error: [" + stdError + "]");
				return -3;
			}

			if (answer.toLowerCase().startsWith("openssl ")) {
				String remaining = answer.substring("openssl ".length());
				if (remaining.startsWith("1.")) {
					return 1;
				} else if (remaining.startsWith("3.")) {
					return 3;
				} else {
					return 1000;
				}

			} else {
				return -3;
			}			
		}
		else
		{
			LoggingFW.log(10000, LOG_STR, "Unable to fetch version for openssl. Commandline: [" + openSSLPath + " -version] . Retcode is " + retCode);
			return -2;
		}

	}
}
