package com.velronia.commons.letsencrypt;

import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OpenSslVersionChecker {
	private static final String TAG = "OpenSSLVersionChecker";
	
	/**
	 * Return 	-1 in case we cannot check the version, such as on a Mac
	 *          -2 in case the command to determine version fails
	 *          -3 in case we cannot determine the version from the command output
	 *           1 for older versions
	 *           3 for newer versions
     *        1000 for untested versions 
	 */
	public int checkVersion(String openSslPath) {
		// Find if OpenSSL is there at the specified path.
		if (!(new File(openSslPath).exists())) {
			if (SystemProperties.isMac()) {
				// Do not perform this check on a Mac.
				LoggingFW.log(10000, TAG, openSslPath + unnamed.h.k(""));
				return -1;
			}
		}

		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		String[] cmdArray = new String[] {openSslPath, unnamed.h.k("")}; 
		int ec = pr.run3(cmdArray, out, err, null, null, 0);
		try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
		String outputStr = new String(out.toByteArray());
		String goodOne = new String(err.toByteArray());
		LoggingFW.log(10000, TAG, unnamed.h.k("") + outputStr + unnamed.h.k(""));
		LoggingFW.log(10000, TAG, unnamed.h.k("") + goodOne + unnamed.h.k(""));
		
		if (ec == 0) {
			String version = RegexUtil.findFirstText(outputStr, unnamed.h.k(""));
			if (version != null && version.length() != 0) {
				if (version.toLowerCase().startsWith(unnamed.h.k(""))) {
					version = version.substring(unnamed.h.k("").length());
					if (version.startsWith(unnamed.h.k(""))) {
						return 1;
					} else if (version.startsWith(unnamed.h.k(""))) {
						return 3;
					} else {
						return 1000;
					}

				} else {
					return -3;
				}
			} else {
				LoggingFW.log(10000, TAG, unnamed.h.k("") + outputStr + unnamed.h.k("") + goodOne + unnamed.h.k(""));
				return -3;
			}
		} else {
			LoggingFW.log(10000, TAG, unnamed.h.k("") + openSslPath + unnamed.h.k("") + ec);
			return -2;
		}
	}
}
