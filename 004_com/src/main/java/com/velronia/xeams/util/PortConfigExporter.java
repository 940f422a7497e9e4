/*
 * Writes the enabled listening ports to a text file under the configuration path and then runs an
 * external checker program. exportPortConfig reads each port value from StagingServerConfig and
 * AppConfig, skips values of zero or less, and joins one block per remaining port, each built by
 * buildPortEntry. It writes only when the target file already exists. Once the text is saved,
 * runPortCheck launches the checker through ProcessRunner and logs the checker's output, its error
 * text and its return code.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.stagingserver.StagingServerConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This class exports the configuration of ports to a text file so that an
 * external port checker can use it.
 * 
 */
public class PortConfigExporter {

    /**
     * Line separator from TGlob, placed after every line of an entry and once more after each
     * entry.
     */
    private static final String NEWLINE = TGlob.LINE_SEP;

    /**
     * Builds one port entry for the exported file.
     */
    private String buildPortEntry(String portName, String hostName, int portNum) {
        StringBuffer sb;

        // Each entry has six lines: a line with the port name, two lines with the host name, one
        // line that never changes, and two lines with the port number.
        sb = new StringBuffer();
        sb.append(StringDecoder.decode("")).append(portName).append(StringDecoder.decode("")).append(NEWLINE);
        sb.append(StringDecoder.decode("")).append(hostName).append("").append(NEWLINE);
        sb.append(StringDecoder.decode("")).append(hostName).append(StringDecoder.decode("")).append(NEWLINE);
        sb.append(StringDecoder.decode("")).append(NEWLINE);
        sb.append(StringDecoder.decode("")).append(portNum).append(StringDecoder.decode("")).append(NEWLINE);
        sb.append(StringDecoder.decode("")).append(portNum).append(StringDecoder.decode("")).append(NEWLINE);
        // The extra separator leaves an empty line after each entry, so consecutive entries in the
        // exported text are split by a blank line.
        sb.append(NEWLINE);
        return sb.toString();
    }

    /**
     * Export the port configuration to a text file and, if saved, run the port checker.
     * 
     */
    public boolean exportPortConfig() {
        StringBuffer sb;
        File file;

        try {
            file = new File (AppConfig.getConfigPath(), StringDecoder.decode(""));
            // The export only updates a file that is already present; if the file is absent,
            // nothing is built or written and the caller gets false.
            if (!file.exists()) {
                return false;
            }

            sb = new StringBuffer();

            // Every block below follows the same rule: a value of zero or less counts as disabled
            // and adds no entry. For example, a primary port of 25 and a secondary port of 0 give
            // a single entry.
            if (StagingServerConfig.getInstance().getPrimaryPort() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                    StagingServerConfig.getInstance().getPrimaryPort()));
            }

            if (StagingServerConfig.getInstance().getSecondaryPort() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                    StagingServerConfig.getInstance().getSecondaryPort()));
            }

            if (StagingServerConfig.getInstance().getRetryCount() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                    StagingServerConfig.getInstance().getRetryCount()));
            }

            if (AppConfig.getInstance().getWebServerPort() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                    AppConfig.getInstance().getWebServerPort()));
            }

            if (AppConfig.getInstance().getWebServerPort2() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                    AppConfig.getInstance().getWebServerPort2()));
            }

            if (AppConfig.getInstance().getSecureWebServerPort() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                    AppConfig.getInstance().getSecureWebServerPort()));
            }

            if (AppConfig.getInstance().getImapPort() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                    AppConfig.getInstance().getImapPort()));
            }

            if (AppConfig.getInstance().getImapSSLPort() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                        AppConfig.getInstance().getImapSSLPort()));
            }

            if (AppConfig.getInstance().getPop3Port() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                        AppConfig.getInstance().getPop3Port()));
            }

            if (AppConfig.getInstance().getPop3SSLPort() > 0) {
                sb.append(buildPortEntry( StringDecoder.decode(""),  StringDecoder.decode(""), 
                        AppConfig.getInstance().getPop3SSLPort()));
            }

            if (TGlob.saveToFile(file, sb.toString())) {
                // Only check the ports when the configuration file was saved
                runPortCheck();
            }

            // True is returned whenever no exception occurs, even when saveToFile reports that the
            // text was not saved.
            return true;
        } catch (Throwable e) {
            // Any Throwable, including one from the configuration getters, is logged at level
            // 40000 and makes the method return false.
            LoggingFW.log(40000,
                    this,
                    StringDecoder.decode("") + e.getMessage());
        }
        return false;
    }

    /**
     * Activates the port checker
     */
    private void runPortCheck() {
        ProcessRunner pr;
        StringBuffer out;
        StringBuffer err;
        String app;
        int retCode;

        pr = new ProcessRunner();
        out = new StringBuffer();
        err = new StringBuffer();
        app = StringDecoder.decode("");

        // If the checker program is not found, a level 30000 entry is logged and no process is
        // started.
        if (!new File(app).exists()) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + app + StringDecoder.decode(""));
            return;
        }

        // The command is the program path followed by three arguments, the middle one an empty
        // literal. Standard output and error are collected into out and err, and retCode holds the
        // value that runCapture returns.
        retCode = pr.runCapture(new String[] { app, StringDecoder.decode(""), "", StringDecoder.decode("") }, out, err);

        // Log the output
        LoggingFW.log(20000, this, StringDecoder.decode("") + out);
        LoggingFW.log(20000, this, StringDecoder.decode("") + err);
        // All three results are logged at level 20000, whatever return code the checker produced.
        LoggingFW.log(20000, this, StringDecoder.decode("") + retCode);
    }
}
