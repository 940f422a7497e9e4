package com.velronia.commons.letsencrypt;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import unnamed.StringDecoder;

public class OpenSSLVersionChecker {

    private static final String LOG_TAG = "OpenSSLVersionChecker";


    /**
     * 
     * @param path The executable to check
     * @return 1 or 3 for the recognized versions.
     * <br> 1000 for any other version.
     * <br> -1 if path is invalid
     * <br> -2 if running the command returned an error.
     * <br> -3 if the output could not be recognized.
     */
    public int checkVersion(String path) {
        if (!new File(path).exists()  && PlatformDetector.isOsFamilyA()) {
            LoggingFW.log(10000, LOG_TAG, path + StringDecoder.xorDecode(""));
            return (-1);
        }

        ProcessRunner pr = new ProcessRunner();
        ByteArrayOutputStream bErrOut = new ByteArrayOutputStream();
        ByteArrayOutputStream bStdOut = new ByteArrayOutputStream();
        int retCode = pr.execute(new String[]{path, StringDecoder.xorDecode("")}, 
                bStdOut, bErrOut, 
                null, null, 0);

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String stdOut = new String(bStdOut.toByteArray());
        String errOut = new String(bErrOut.toByteArray());
        
        LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + stdOut + StringDecoder.xorDecode(""));
        LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + errOut + StringDecoder.xorDecode(""));
        
        if (retCode != 0) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + path + StringDecoder.xorDecode("") + retCode);
            return (-2);
        } else {
            // The possibilities are: 1. command is not recognized and there is a junk output
            // 2. A new version that recognizes it.
            // Check the string to weed out the unrecognized command possibility
            
            String version = RegexUtil.findFirstText(stdOut, StringDecoder.xorDecode(""));
            
            if (version == null || version.length() == 0) {
                LoggingFW.log(10000, LOG_TAG, StringDecoder.xorDecode("") + stdOut + StringDecoder.xorDecode("") + errOut + StringDecoder.xorDecode(""));
            	return(-3);
            }

            if (version.toLowerCase().startsWith(StringDecoder.xorDecode(""))) {
            	version = version.substring( StringDecoder.xorDecode("").length());
            	if (version.startsWith(StringDecoder.xorDecode(""))) {
            		return(1);
            	} else if(version.startsWith(StringDecoder.xorDecode(""))) {
            		return(3);
            	} else {
            		return(1000);
            	}
            } else {
            	return(-3);
            }
        }
    }

}
