/*
 * Reads a build number from an executable by running an external tool on it and parsing the tool's
 * output, then uses that number to decide whether to delete the executable. readBuildNumber
 * returns either a build number or one of the negative ERROR_ codes, and it keeps the tool's
 * stderr in lastError when the run fails with output. removeOldVersion relies on every error code
 * falling below its lower bound, so a failed read never causes a delete.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.sradef.util.ConfigFileLocator;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

public class ExecutableVersionReader {
    public static final int ERROR_NO_FILE = -1;
    public static final int ERROR_NO_TOOL = -2;
    public static final int ERROR_PROCESS_OUTPUT = -3;
    public static final int ERROR_PARSE = -4;

    /**
     * Set only on the ERROR_PROCESS_OUTPUT path and never cleared, so after a later successful
     * call it still describes an earlier failure.
     */
    private String lastError;

    public String getLastError() {
        return lastError;
    }

    public int readBuildNumber(File file) {
        if( file == null || file.exists() == false ) {
            return ERROR_NO_FILE;
        }

        File tool = ConfigFileLocator.locateConfigFile();
        if( tool == null ) {
            return ERROR_NO_TOOL;
        }

        try {
            StringBuffer stdout = new StringBuffer();
            StringBuffer stderr = new StringBuffer();
            ProcessRunner p = new ProcessRunner();
            String line;

            String list[] = { tool.getAbsolutePath(),
                    unnamed.F.c(""),
                    file.getAbsolutePath(),
                    unnamed.F.c(""),
                    ""};

            int status = p.execute(list, stdout, stderr, 30000);

            // A nonzero status with empty stderr does not fail here; the stdout is still parsed
            // below.
            if( status >= 1 ) {
                if( stderr.length() > 0 ) {
                    lastError = stderr.toString();
                    return ERROR_PROCESS_OUTPUT;
                }
            }

            line = stdout.toString().trim();

            // Check if the value is an integer, if it is just return the value.
            if( CommonUtil.isNumeric(line) ) {
                return Integer.parseInt(line);
            }

            // Reached only when the output is not a plain number
            if( status != 100 ) {
                // Output that is not a plain number, with a status other than 100, is logged as a
                // warning, but parsing continues either way.
                LoggingFW.log(30000, this, unnamed.F.c("") + file + unnamed.F.c("") + status);
            }

            // Fallback when the whole output is not a number: a group is pulled out of the text
            // with a configured pattern.
            String regexBuild = RegexUtil.extractGroup(line, unnamed.F.c(""), 1, 2);

            if(regexBuild == null || regexBuild.isEmpty() ){
                return ERROR_PARSE;
            }

            // Just to be sure
            if( CommonUtil.isNumeric(regexBuild) == false ) {
                return ERROR_PARSE;
            }

            return Integer.parseInt(regexBuild);

        } catch ( Throwable ex ) {
            // Any exception or error ends here and yields ERROR_PARSE, including the
            // NumberFormatException from parseInt on a digit string too large for an int.
            LoggingFW.log(40000, this, unnamed.F.c("") + ex.getMessage());
        }

        return ERROR_PARSE;
    }

    public void removeOldVersion(String applicationExe) {
        File fileExe = new File(applicationExe);
        if( fileExe.exists() == false ) {
            LoggingFW.log(30000, this, applicationExe + unnamed.F.c(""));
            return;
        }

        // If this is a new version, remove the older version
        int buildNb = readBuildNumber(fileExe);
        // The lower bound of 100 also excludes every negative error code. For example, with the
        // running build at 1500, a file reporting 1400 is deleted, while 1500 or 1600 is only
        // logged.
        if( buildNb  > 100 && buildNb < VersionManager.getInstance().getBuildNumber() ) {
            if( fileExe.delete() ) {
                LoggingFW.log(20000, this, unnamed.F.c("") + buildNb);
            } else {
                LoggingFW.log(40000, this, unnamed.F.c("") + buildNb);
            }
        }

        else if ( buildNb == VersionManager.getInstance().getBuildNumber() ) {
            LoggingFW.log(20000, this, unnamed.F.c(""));
        }

        else if ( buildNb > VersionManager.getInstance().getBuildNumber() ) {
            LoggingFW.log(20000, this, unnamed.F.c("") + buildNb);
        }
    }


}
