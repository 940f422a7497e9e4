/*
 * Opens a URL in a browser, first through java.awt.Desktop and, where that is unsupported, by
 * launching per-OS opener commands. A separate method launches a specific Windows browser
 * executable in private mode. Both paths launch through runCommand, which treats a process that is
 * still running right after start as success.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class DesktopApi {
    private static final String LOG_STR = "DesktopApi";

	/*
	 * Opens the URL with java.awt.Desktop when browsing is supported; otherwise tries
	 * the platform specific open commands.
	 **/
    public boolean openBrowser(String urlStr) {
       // When Desktop browsing is supported, a failure there returns false without trying the
       // command fallbacks below.
       if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(urlStr));
				return true;
			} catch (IOException e) {
		    	LoggingFW.log(40000, this, "Wanted to open web browser but an IOException occurred: " + e.getMessage() + ", URL: " + urlStr);
			} catch (URISyntaxException e) {
		    	LoggingFW.log(40000, this, "Wanted to open web browser but an URISyntaxException occurred: " + e.getMessage() + ", URL: " + urlStr);
			}
			return false;
       } else {
            LoggingFW.log(10000, LOG_STR, "Will attempt to open browser using runCommand");
            if (OSInfo.isLinux()) {
            	// Running as root only adds a log warning; the opener commands are still tried.
            	String userName = System.getProperty("user.name");
            	if (userName != null && userName.equals("root"))
            		LoggingFW.log(30000, this, "A web browser cannot be opened when running as root. Try opening the browser manually to " + urlStr);
            	// Commands are tried in order, and the first one counted as started wins. Later
            	// ones run only if earlier ones fail to start or exit at once.
            	if (runCommand("kde-open", urlStr)) 
            		return true;
            	if (runCommand("gnome-open", urlStr))
                	return true;
                if (runCommand("xdg-open", urlStr)) 
                    return true;
            }
            if (OSInfo.isMac() && runCommand("open", urlStr))
            	return true;
            if (OSInfo.isWindows() && runCommand("explorer", urlStr))
            	return true;
       }
       // Reached when no opener was counted as started, whether or not the OS was recognized.
       LoggingFW.log(10000, LOG_STR, "Could not find a matching OS to run openBrowser manually.");
       return false;
    }

    /**
     * Returns true only when all of these hold: the OS is Windows, the private-mode property is
     * unset or "true", ProgramFiles(x86) is defined, the executable exists under it, and
     * runCommand counts the launch as started.
     */
    public boolean openEdgeOnWindows(String urlStr) {
    	if (!OSInfo.isWindows()) return false;
    	
    	// Private mode can be turned off with a system property
    	if (!System.getProperty("use.msedge.private.mode", "true").equals("true"))
    		return false;
    	
    	try {
        	// "C:\Program Files (x86)\Microsoft\Edge\Application"
			String progFilesPath = System.getenv("ProgramFiles(x86)");
			if (progFilesPath == null) {
				// There is no ProgramFiles(x86) folder so bail
				return false;
			}
			File edgeFile = new File(progFilesPath + "\\Microsoft\\Edge\\Application\\msedge.exe");
			if (!edgeFile.exists())
				return false;
			List<String> command = new ArrayList<String>();
			command.add(edgeFile.getAbsolutePath());
			command.add("--inprivate");
			command.add(urlStr);
	        LoggingFW.log(10000, LOG_STR, "Attempting to run MSEdge " + urlStr);
			// The private flag and the URL go in as separate arguments. The Throwable catch turns
			// any failure, including runtime errors, into a false return.
			return runCommand("MSEdge", command);
    	} catch (Throwable t) {
    		LoggingFW.log(20000, this, "Unable to open MSEdge. Error: " + t.getMessage());
    	}
    	
    	return false;
    }

	/**
	 * Builds a two-element argument list, so the URL is passed as a single argument with no shell
	 * parsing.
	 */
	private boolean runCommand(String progName, String urlStr) {
	        List<String> command = new ArrayList<String>();
	        command.add(progName);
	        command.add(urlStr);
	        LoggingFW.log(10000, LOG_STR, "Attempting to run " + progName + " " + urlStr);
	        return runCommand(progName, command);
	 }

    
    private boolean runCommand(String progName, List<String> command) {
        ProcessBuilder pb = new ProcessBuilder(command);
        try {
                Process proc = pb.start();
                // exitValue is called right after start without waiting. If the process has
                // already ended, it returns a code, which is logged, and the method returns false
                // even for code 0. If the process is still running, it throws
                // IllegalThreadStateException, which counts as success.
                int code = proc.exitValue();
                LoggingFW.log(10000, LOG_STR, "Exit code: " + code);
        } catch (IOException e) {
                LoggingFW.log(10000, LOG_STR, "Unable to run " + progName + " due to " + e.getClass().getName() + ": " + e.getMessage());
        } catch (IllegalThreadStateException itse) {
                // The process is still running, so it was started
                LoggingFW.log(10000, LOG_STR, "Command appears to have run successfully");
                return true;
        }
        return false;
    }
}
