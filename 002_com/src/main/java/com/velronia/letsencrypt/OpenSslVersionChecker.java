/*
 * Runs the given executable with one argument, captures its output, and reduces the result to one
 * integer: a major version or a negative error code.
 */
package com.velronia.letsencrypt;

import com.velronia.text.regex.RegexUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Platform;
import com.velronia.util.ProcessRunner;
import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OpenSslVersionChecker {
    
    private static final String LOG_TAG = "OpenSSLVersionChecker";

    /**
     * Returns -1 only on Windows when the file is absent, and -2 on a non-zero exit. It returns -3
     * when stdout has no match or the match lacks the prefix. Otherwise it returns 1 or 3 for the
     * two recognised prefixes and 1000 for anything else.
     */
    public int checkVersion(String command) {
        if (!(new File(command)).exists()) {
            if (Platform.isWindows()) {
                LoggingFW.log(10000, LOG_TAG, command+StringDecoder.decode(""));
                return -1;
            }
        }
        
        ProcessRunner runner = new ProcessRunner();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        
        int res = runner.execute(new String[] { command, 
                                StringDecoder.decode(""), }, out, err, null, null, 0);
        
        try { Thread.sleep(2000); } catch (InterruptedException e) {e.printStackTrace();}
        
        String o1 = new String(out.toByteArray());
        String e1 = new String(err.toByteArray());
        
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+o1+StringDecoder.decode(""));
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+e1+StringDecoder.decode(""));
        
        if (res!=0) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+command+StringDecoder.decode("")+res);
            return -2;
        }
        
        // Only stdout is searched; stderr is logged but never parsed.
        String version = RegexUtils.firstMatch(o1, StringDecoder.decode(""));
        if (version==null||version.length()==0) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("")+o1+StringDecoder.decode("")+e1+StringDecoder.decode(""));
            return -3;
        }
        
        // The lower-cased match is checked for the prefix, which is then cut off by its length;
        // the first subprefix that matches decides the result.
        if (version.toLowerCase().startsWith(StringDecoder.decode(""))) {
            String v2 = version.substring(StringDecoder.decode("").length());
            if (v2.startsWith(StringDecoder.decode(""))) return 1;
            if (v2.startsWith(StringDecoder.decode(""))) return 3;
            return 1000;
        }
        
        return -3;
    }
}
