package com.velronia.commons.letsencrypt;

import com.velronia.commons.util.MultiCommandRunner;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtils;
import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OpenSslVersionChecker {

    private static final String LOG_TAG = "OpenSSLVersionChecker";

    /**
     * Runs the given executable and classifies the version it reports.
     * @param clientExe path of the executable
     * @return 1 or 3 for a recognized version, 1000 for any other version with the expected prefix,
     *         -1 if the executable is missing, -2 if it fails and -3 if no version is recognized
     */
    public int checkOpenSslVersion(String clientExe) {

    	if (! new File(clientExe).exists()) {
    		if (OSInfo.isUnix()) {
        		LoggingFW.log(10000, LOG_TAG, clientExe +  StringDecoder.decode(""));
        		return -1;
    		}
    	}

		MultiCommandRunner cmd = new MultiCommandRunner();
		ByteArrayOutputStream stdoutBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream stderrBuffer = new ByteArrayOutputStream();

        int exitValue = cmd.run(new String[] {clientExe, StringDecoder.decode("")}, stdoutBuffer, stderrBuffer, null, null, 0);

        try {
        	Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

        String stdout = new String( stdoutBuffer.toByteArray() );
        String stderr = new String( stderrBuffer.toByteArray() );

        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + stdout + StringDecoder.decode(""));
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + stderr + StringDecoder.decode(""));

        if (exitValue == 0) {
        	String versionValue = RegexUtils.findMatch(stdout, StringDecoder.decode(""));

        	if (versionValue == null || versionValue.length() == 0)  {
        		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + stdout + StringDecoder.decode("") + stderr + StringDecoder.decode(""));
        		return -3;
        	}

        	if (versionValue.toLowerCase().startsWith( StringDecoder.decode("") )) {
        		versionValue = versionValue.substring(StringDecoder.decode("").length());
        		if (versionValue.startsWith(StringDecoder.decode(""))) {
        			return 1;
        		} else if (versionValue.startsWith(StringDecoder.decode(""))) {
        			return 3;
        		} else {
        			return 1000;
        		}
        	} else {
        		return -3;
        	}
        } else {
			// Anything other than zero indicates a problem
    		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + clientExe + StringDecoder.decode("") + exitValue);
        	return -2;
        }
    }
}
