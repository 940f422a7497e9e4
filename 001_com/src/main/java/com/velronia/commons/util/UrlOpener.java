/*
 * Opens a URL in the user's browser. openUrl first tries the java.awt.Desktop browse action. When
 * that action is unavailable it falls back to per-OS external commands, each run through
 * launchDetached, and stops at the first one reported as running. Outcomes and errors go to
 * LoggingFW at several numeric levels.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class UrlOpener {

  private static final String EMPTY_STRING = "";

  public boolean openUrl(String inUrl) {
    boolean rc = true;
    
    // If Desktop browse is supported but throws, the method returns false without trying any OS
    // command.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      try {
        Desktop.getDesktop().browse(new URI(inUrl));
        return true;
      } catch (IOException e) {
        LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + inUrl);
      } catch (URISyntaxException e) {
        LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + inUrl);
      }
      rc = false;
    } else {
      
      LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode(""));

      // These OS checks are separate ifs rather than else branches, so a system matching more than
      // one tries each block's commands in turn.
      if (OSInfo.isWindows()) {
        String lpCmdLineOrig = System.getProperty(StringDecoder.decode(""));
        // A warning is logged only when the property exists and is empty, and launching continues
        // either way.
        if (lpCmdLineOrig != null && lpCmdLineOrig.equals(EMPTY_STRING)) {
          LoggingFW.log(30000, this, StringDecoder.decode("") + inUrl);
        }

        String cmdToRun = StringDecoder.decode("");
        if (launchDetached(cmdToRun, inUrl)) {
          // rc is still true on this path, because only the Desktop branch sets it to false.
          return rc;
        }
        cmdToRun = StringDecoder.decode("");
        if (launchDetached(cmdToRun, inUrl)) {
          return rc;
        }
        cmdToRun = StringDecoder.decode("");
        if (launchDetached(cmdToRun, inUrl)) {
          return rc;
        }

      }

      if (OSInfo.isMac()) {
        String cmdToRun = StringDecoder.decode("");
        if (launchDetached(cmdToRun, inUrl)) {
          return rc;
        }
      }

      if (OSInfo.isUnix()) {
        String cmdToRun = StringDecoder.decode("");
        if (launchDetached(cmdToRun, inUrl)) {
          return rc;
        }
      }

      // Reached only after every applicable command has failed to stay running.
      LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode(""));
      return false;
    }
    return rc;
  }

  /**
   * Starts the command with the given parameter. Returns true only when the
   * process is still running right after start.
   */
  private boolean launchDetached(String cmdToRun, String param) {
    Process process;
    List<String> commands = new ArrayList<String>();
    commands.add(cmdToRun);
    commands.add(param);
    LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + cmdToRun + StringDecoder.decode("") + param);
    ProcessBuilder pb = new ProcessBuilder(commands);
    try {
      process = pb.start();
      // exitValue throws IllegalThreadStateException while the process is still alive. A process
      // that has already exited therefore counts as failure whatever its exit code, and one still
      // running counts as success.
      int a = process.exitValue();
      LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + a);
    } catch (IOException e) {
      LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("") + cmdToRun + StringDecoder.decode("")	+ e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
      return false;
    } catch (IllegalThreadStateException e) {
      LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode(""));
      return true;
    }
    return false;
  }

}
