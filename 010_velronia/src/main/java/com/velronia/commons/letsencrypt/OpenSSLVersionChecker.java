/*
 * Detects the OpenSSL version by running the given executable with one argument and matching its
 * standard output. It waits two seconds after the run, logs both streams, and maps the result onto
 * the status codes documented on checkVersion. LetsEncryptService uses the result to choose its
 * command form: 3 or above picks the longer form.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OpenSSLVersionChecker
{
	
	private static final String LOG_TAG = "OpenSSLVersionChecker";

	/**
	 * Returns:
	 * 		-1 if the path doesn't exist
	 * 		-2 if the version command did not run
	 * 		-3 if we cannot extract the version number
	 * 		 1, 3 or 1000 depending on the detected version
	 * @param openSSLPath path of the openssl executable
	 * @return the version status code
	 */
	public int checkVersion(String openSSLPath)
	{
		// The existence check only counts on isCategoryZero systems; elsewhere the path is passed
		// to the process runner unchecked.
		if (!(new File(openSSLPath)).exists() && OsDetector.isCategoryZero())
		{
			LoggingFW.log(10000, LOG_TAG, openSSLPath + unnamed.G.L(""));
			return -1;
		}
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();;
		int exitCode = pr.execute(new String[]{openSSLPath, unnamed.G.L("")}, stdout, stderr, null, null, 0);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String stdoutText = new String(stdout.toByteArray());
		String stderrText = new String(stderr.toByteArray());
		
		LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + stdoutText + unnamed.G.L(""));
		LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + stderrText + unnamed.G.L(""));
		if (exitCode == 0)
		{
			// A null or empty regex match returns -3, the same as an unrecognised prefix.
			String version = RegexUtils.findFirst(stdoutText, unnamed.G.L(""));
			if (version != null && version.length() != 0)
			{
				// The prefix test is case-insensitive. The remainder is cut from the original-case
				// string, and the two following startsWith tests are case-sensitive.
				if (version.toLowerCase().startsWith(unnamed.G.L("")))
				{
					version = version.substring(unnamed.G.L("").length());
					if (version.startsWith(unnamed.G.L("")))
						return 1;
					else if (version.startsWith(unnamed.G.L("")))
						return 3;
					else
						return 1000;
				}
				else
				{
					return -3;
				}
				
			}
			else 
			{
				LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + stdoutText + unnamed.G.L("") + stderrText + unnamed.G.L(""));
				return -3;
			}
		}
		else
		{
			LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + openSSLPath + unnamed.G.L("") + exitCode);
			return -2;
		}
	}

}
